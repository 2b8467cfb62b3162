/*
 * Fetches an image with Picasso into an anonymous Target. On success it posts a BitmapDrawable of
 * the image as the view's background. On success or failure it clears the view's tag, which
 * releases the target.
 */
package it.telsanor.androidbase.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Loads an image and sets it as a view's background.
 */
public class BGImageLoader {

	Context mContext;

	public BGImageLoader(Context mContext) {
		this.mContext = mContext;
	}

	@SuppressWarnings("deprecation")
	public void DisplayImage(String url, final View view) {
		Target target = new Target() {

			@Override
			public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
				// Posted, because the views set their background colour after asking for the image,
				// and an image from memory comes at once.
				view.post(new Runnable() {
					public void run() {
						view.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
					}
				});
				// Clearing the tag drops the view's hold on the target once the image has arrived,
				// so it can be collected.
				view.setTag(null);
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				view.setTag(null);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		// Picasso holds its targets weakly, so the view keeps this one until the image has come.
		view.setTag(target);
		Picasso.with(mContext).load(url).into(target);
	}
}
