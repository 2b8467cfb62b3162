/*
 * Binds a JSON array of news items to list rows. Each row shows the item's "title" and "subtitle",
 * plus an image that Picasso loads from the item's "image" URL, and tapping the row opens
 * WebViewActivity. The array is supplied after construction through setListOption, and until then
 * the list has no rows.
 */
package it.telsanor.androidbase.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.telsanor.androidbase.R;
import it.telsanor.androidbase.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {
	Context mContext;
	JSONArray listOption;

	public NewsAdapter(Context mContext) {
		super();
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so the adapter can be attached to a list before any
		// data has been set.
		return ((getListOption() != null) ? getListOption().length() : 0);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and the convertView passed in is replaced.
		convertView = View.inflate(mContext, R.layout.adapter_news_row, null);
		try {
			// The item is final so the click listener below can read the same object when the row
			// is tapped.
			final JSONObject news = getListOption().getJSONObject(pos);
			TextView t = (TextView) convertView
					.findViewById(R.id.news_title_preview);
			t.setText(news.getString("title"));

			t = (TextView) convertView.findViewById(R.id.news_text_preview);
			t.setText(news.getString("subtitle"));

			ImageView i = (ImageView) convertView
					.findViewById(R.id.news_image_preview);
			Picasso.with(mContext).load(news.getString("image")).into(i);
			
			// The item's "link" is passed as "url", with its "title" alongside; an item with no link
			// opens nothing.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,WebViewActivity.class);
					try {
						intent.putExtra("url", news.getString("link"));
						intent.putExtra("title", news.getString("title"));
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					mContext.startActivity(intent);
				}
			});

		} catch (Exception e) {
			// A missing "title", "subtitle" or "image" key, or a position past the array's end,
			// ends filling here. Fields set before the failure keep their values, no click
			// listener is attached, and the partly filled row is still returned.
			e.printStackTrace();
		}
		return convertView;
	}

	public JSONArray getListOption() {
		return listOption;
	}

	/**
	 * Setting the array does not redraw the list; the caller must call notifyDataSetChanged
	 * afterwards for the new rows to appear.
	 */
	public void setListOption(JSONArray listOption) {
		this.listOption = listOption;
	}

}
