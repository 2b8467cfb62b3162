package it.telsanor.androidbase.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import it.telsanor.androidbase.R;
import it.telsanor.androidbase.adapters.PageLoader;
import it.telsanor.androidbase.adapters.PhotoAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ViewPager that advances on its own through the comma-separated image paths in "src".
 */
public class UnaSlideView extends ViewPager implements UnaView, PageLoader {
	JSONObject config;
	PhotoAdapter adapter;
	// No pages until draw reads "src", nor when it has none.
	List<String> images = Arrays.asList();
	// Each slide show takes a view id of its own, from 99999 on.
	static int nextId = 99999;
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch stops auto-advance for good, because a cancelled Timer cannot schedule again.
		timer.cancel();
		return super.onTouchEvent(event);
	}

public UnaSlideView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public UnaSlideView(Context context) {
			super(context);
		}
		
		Timer timer = new Timer();
		
		@Override
		public void draw(JSONObject config) {
			this.config = config;
			// A fragment-backed pager needs a view id, and its fragments go to the view of that id.
			setId(nextId++);
			adapter = new PhotoAdapter(((FragmentActivity)getContext()).getSupportFragmentManager(), this);
			try {
				// For example, "a.jpg,b.jpg" gives two pages, each relative to basesiteurl.
				images = Arrays.asList(config.getString("src").split(","));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setAdapter(adapter);
			setOnPageChangeListener(adapter);
			// The first advance comes after 2s and then every 4s. Calling draw again adds another
			// task to the same timer.
			timer.schedule(new UpdateTimeTask(), 2000, 4000);
		}
		
		
		@Override
		protected void onDetachedFromWindow() {
			// Off the screen for good: the timer stops, so it no longer holds the view.
			timer.cancel();
			super.onDetachedFromWindow();
		}

		@Override
		public void loadPage(Integer index, View view) {
			ImageView i = (ImageView) view.findViewById(R.id.id_preview_photo_image);
			String path = getContext().getString(R.string.basesiteurl) + images.get(index);
			try {
				if (config.has("bgsize") && config.getString("bgsize").equals("contain"))
				{
					i.setScaleType(ImageView.ScaleType.FIT_CENTER);
					i.setAdjustViewBounds(true);
					Picasso.with(getContext()).load(path).into(i);
				}
				else
				{
					Picasso.with(getContext()).load(path).into(i);
				}
			} catch (JSONException e) {
				
			}
		}

		@Override
		public int getItemsCount() {
			return images.size();
		}

		@Override
		public void disallowParentIntercept() {
			// Stops the parent from intercepting touches, so swipes stay with the pager.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		// Advances to the next image, wrapping around to the first one
		class UpdateTimeTask extends TimerTask {
		    public void run() {

		        // TimerTask runs on the timer thread, so the page change is posted to the UI
		        // thread.
		        UnaSlideView.this.post(new Runnable() {
		            public void run() {
		                // Wraps around: with 3 images the order is 0, 1, 2, 0.
		                if(getCurrentItem() < getItemsCount()-1)
		                {
		                	setCurrentItem(getCurrentItem() + 1, true);
		                }
		                else
		                {
		                	setCurrentItem(0, true);
		                }
		            }
		        });
		    }
		}
}
