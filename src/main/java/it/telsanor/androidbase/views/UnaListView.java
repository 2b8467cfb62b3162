package it.telsanor.androidbase.views;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.telsanor.androidbase.PageActivity;
import it.telsanor.androidbase.TelsaNorService;
import it.telsanor.androidbase.adapters.NewsAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class UnaListView extends ListView implements UnaView {

	public UnaListView(Context context) {
		super(context);
	}

	public UnaListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnaListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(JSONObject config) {
		setAdapter(initMyAdapter(config));
	}
	NewsAdapter r;
	
	/**
	 * Returns an empty adapter at once and fills it when the loader finishes. The context must be
	 * an Activity. The loading dialog is shown here and dismissed in onPostExecute.
	 */
	private ListAdapter initMyAdapter(JSONObject config) {
		r = new NewsAdapter(getContext());
		((Activity) getContext()).showDialog(PageActivity.DIALOG_LOADING);
	
		new UnaListViewLoader().execute(config);
		return r;
	}
	
	
	
	class UnaListViewLoader extends AsyncTask<JSONObject, String, JSONObject> {

		/**
		 * getting url from the config file and loads that resource 
		 * */
		@Override
		protected JSONObject doInBackground(JSONObject... params) {

			JSONObject json = params[0];
			try {
				String url = json.getString("value");
				
				// "value" is the URL to fetch, and it is fetched off the main thread.
				String jsonString = TelsaNorService.getInstance(getContext()).getData(url);
				if (jsonString != null) {
					json = new JSONObject(jsonString);
				}
				else
				{
					// A null response or a parse failure both yield null, which onPostExecute
					// treats as nothing to show.
					json = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject h) {
			super.onPostExecute(h);
			try
			{
				((Activity) getContext()).dismissDialog(PageActivity.DIALOG_LOADING);
			}
			catch (Exception e)
			{
				
			}
			// nothing to show when loading failed
			if (h == null) {
				return;
			}
			try {
				// The response must contain a "data" array of news objects.
				r.setListOption(h.getJSONArray("data"));
				r.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
