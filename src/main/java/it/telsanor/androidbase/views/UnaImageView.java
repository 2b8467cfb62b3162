/*
 * Image view that draws itself from a JSON config by loading the "src" image with Picasso. A
 * "bgsize" of "contain" fits the whole image and lets the view bounds follow its aspect ratio; any
 * other value crops the image to fill the view.
 */
package it.telsanor.androidbase.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import it.telsanor.androidbase.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UnaImageView extends ImageView implements UnaView {

	public UnaImageView(Context context) {
		super(context);
	}

	public UnaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnaImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(JSONObject config) {
		try {
			String path = config.getString("src");
			if (!path.startsWith("http")) {
				path = getContext().getString(R.string.basesiteurl) + path;
			}
			
			if (config.has("bgsize") && config.getString("bgsize").equals("contain"))
			{
				this.setScaleType(ScaleType.FIT_CENTER);
				this.setAdjustViewBounds(true);
				Picasso.with(getContext()).load(path).into(this);
			}
			else
			{
				this.setScaleType(ScaleType.CENTER_CROP);
				Picasso.with(getContext()).load(path).into(this);
			}
		} catch (JSONException e) {
			// A config with no "src" ends here and leaves the current image as it was.
			e.printStackTrace();
		}
	}
}
