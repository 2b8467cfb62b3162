/*
 * Link-styled text view drawn from a JSON config. It shows "value" as plain text in "color", with
 * an optional background image and colour, alignment, Roboto Light, the "fontSize" size, and an
 * arrow drawable at the right end. Unlike the label, the background image loads first and the text
 * is not translated.
 */
package it.telsanor.androidbase.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import it.telsanor.androidbase.R;
import it.telsanor.androidbase.images.BGImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UnaLinkView extends TextView implements UnaView {

	public UnaLinkView(Context context) {
		super(context);
	}

	public UnaLinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnaLinkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void draw(JSONObject config) {
		try {

			// BG IMAGE
			if (config.has("bgimage") && config.getString("bgimage").length() > 0) {
				BGImageLoader imageLoaderBG = new BGImageLoader(getContext());
				// The image path is always prefixed with the site base, with no check for an
				// absolute URL.
				imageLoaderBG.DisplayImage(getContext().getString(R.string.basesiteurl) + config.getString("bgimage"), this);
			}

			final float scale = getResources().getDisplayMetrics().density;
			this.setPadding((int) (10 * scale), 0, (int) (10 * scale), 0);

			this.setText(config.getString("value"));
			// "color" is required here. If it is missing, control jumps to the catch and skips the
			// background colour, alignment, font, size and arrow.
			this.setTextColor(Color.parseColor(config.getString("color")));
			// With no usable "bgcolor" the background is set to 0, which is transparent.
			if (config.has("bgcolor") && !config.isNull("bgcolor") && config.getString("bgcolor").length() > 0) this.setBackgroundColor(Color.parseColor(config.getString("bgcolor")));
			else this.setBackgroundColor(0);

			int gravity = Gravity.TOP;
			int gravityHorizontal = Gravity.LEFT;
			if (config.has("verticalAlign") && config.getString("verticalAlign").equals("middle")) gravity = Gravity.CENTER_VERTICAL;
			if (config.has("textAlign") && config.getString("textAlign").equals("center")) gravityHorizontal = Gravity.CENTER_HORIZONTAL;
			this.setGravity(gravity | gravityHorizontal);

			Typeface typeNormal = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
			this.setTypeface(typeNormal);

			Integer fontSize = Integer.valueOf(config.getString("fontSize"));
			this.setTextSize(fontSize);

			// The resource id fills only the right slot; the zeros leave the left, top and bottom
			// empty. Intrinsic bounds size the arrow from the drawable itself.
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_next_item, 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
