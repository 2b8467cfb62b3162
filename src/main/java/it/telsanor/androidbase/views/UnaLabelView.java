/*
 * Text label drawn from a JSON config. It applies side padding, translated text from the "text"
 * object, an optional background image, text and background colours, alignment, a Roboto font
 * picked by the bold and italic flags, and a size taken from "fontSize". Keys are read in that
 * order, so a missing required key stops every later step.
 */
package it.telsanor.androidbase.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import it.telsanor.androidbase.PageActivity;
import it.telsanor.androidbase.R;
import it.telsanor.androidbase.images.BGImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UnaLabelView extends TextView implements UnaView {

	public UnaLabelView(Context context) {
		super(context);
	}

	public UnaLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnaLabelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void draw(JSONObject config) {
		try {

			final float scale = getResources().getDisplayMetrics().density;
			// The padding is 10 dp converted to pixels with the screen density. At density 2.0
			// that gives 20 px on the left and right and none on the top or bottom.
			this.setPadding((int) (10 * scale), 0, (int) (10 * scale), 0);

			this.setText(PageActivity.getTestoTradotto(config.getJSONObject("text"), getContext()));

			// BG IMAGE
			if (config.has("bgimage") && config.getString("bgimage").length() > 0) {
				BGImageLoader imageLoaderBG = new BGImageLoader(getContext());
				imageLoaderBG.DisplayImage(getContext().getString(R.string.basesiteurl) + config.getString("bgimage"), this);
			}

			// TEXT COLOR
			if (config.has("color") && !config.isNull("color") && config.getString("color").length() > 0) this.setTextColor(Color.parseColor(config.getString("color")));
			// An absent, null or empty "bgcolor" sets colour 0, which is fully transparent.
			if (config.has("bgcolor") && !config.isNull("bgcolor") && config.getString("bgcolor").length() > 0) this.setBackgroundColor(Color.parseColor(config.getString("bgcolor")));
			else this.setBackgroundColor(0);

			// Bordi
			if (config.has("borderColor") && !config.isNull("borderColor") && config.getString("borderColor").length() > 0) {
				config.getString("borderColor");
			}

			int gravity = Gravity.TOP;
			int gravityHorizontal = Gravity.LEFT;
			if (config.has("verticalAlign") && config.getString("verticalAlign").equals("middle")) gravity = Gravity.CENTER_VERTICAL;
			if (config.has("textAlign") && config.getString("textAlign").equals("center")) gravityHorizontal = Gravity.CENTER_HORIZONTAL;
			// The vertical and horizontal flags are ORed together. Only "middle" and "center"
			// change the defaults of top and left.
			this.setGravity(gravity | gravityHorizontal);

			String fontName = "fonts/Roboto-Light";
			if (config.has("textBold") && config.getString("textBold").equals("bold")) fontName = "fonts/Roboto-Bold";
			// "Italic" is appended to whichever base was chosen, giving "fonts/Roboto-LightItalic"
			// or "fonts/Roboto-BoldItalic". The matching ".ttf" file must exist in assets.
			if (config.has("textItalic") && config.getString("textItalic").equals("italic")) fontName += "Italic";
			Typeface typeNormal = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
			this.setTypeface(typeNormal);

			Integer fontSize = Integer.valueOf(config.getString("fontSize"));
			// The one-argument setTextSize uses scaled pixels, so a "fontSize" of "14" gives 14sp.
			this.setTextSize(fontSize);
		} catch (JSONException e) {
			// A missing "text" or "fontSize" key lands here. Every step done before the failing
			// key keeps its effect.
			e.printStackTrace();
		}
	}
}
