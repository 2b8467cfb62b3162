/*
 * Body text view drawn from a JSON config. It applies optional uniform padding and translated text
 * in which e-mail addresses and web URLs become links. It then adds an optional background image,
 * colours, alignment, a Roboto font picked by the bold and italic flags, and a size from
 * "fontSize". Unlike the label, it has no fixed side padding and falls back to a white background.
 */
package it.telsanor.androidbase.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import it.telsanor.androidbase.PageActivity;
import it.telsanor.androidbase.R;
import it.telsanor.androidbase.images.BGImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UnaTextView extends TextView implements UnaView {

	public UnaTextView(Context context) {
		super(context);
	}

	public UnaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void draw(JSONObject config) {
		try {
			final float scale = getResources().getDisplayMetrics().density;

			if (config.has("textPadding")){
			// "textPadding" is in dp and is applied to all four sides. For example, "8" at density
			// 1.5 gives 12 px on each side.
			int paddingDp = Integer.valueOf(config.getString("textPadding"));
	        		int paddingPixel = (int) (paddingDp * scale);
	        		this.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
			}
			// The link mask applies to text set afterwards, so it must come before setText.
			this.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS );
			this.setText(PageActivity.getTestoTradotto(config.getJSONObject("text"), getContext()));

			// BG IMAGE
			if (config.has("bgimage") && config.getString("bgimage").length() > 0) {
				BGImageLoader imageLoaderBG = new BGImageLoader(getContext());
				imageLoaderBG.DisplayImage(getContext().getString(R.string.basesiteurl) + config.getString("bgimage"), this);
			}

			// TEXT COLOR
			if (config.has("color") && !config.isNull("color") && config.getString("color").length() > 0) this.setTextColor(Color.parseColor(config.getString("color")));
			// With no usable "bgcolor" the background is opaque white rather than transparent.
			if (config.has("bgcolor") && !config.isNull("bgcolor") && config.getString("bgcolor").length() > 0) this.setBackgroundColor(Color.parseColor(config.getString("bgcolor")));
			else this.setBackgroundColor(Color.WHITE);

			int gravity = Gravity.TOP;
			int gravityHorizontal = Gravity.LEFT;
			if (config.has("verticalAlign") && config.getString("verticalAlign").equals("middle")) gravity = Gravity.CENTER_VERTICAL;
			if (config.has("textAlign") && config.getString("textAlign").equals("center")) gravityHorizontal = Gravity.CENTER_HORIZONTAL;
			// The vertical and horizontal flags are ORed together. Only "middle" and "center"
			// change the defaults of top and left.
			this.setGravity(gravity | gravityHorizontal);

			String fontName = "fonts/Roboto-Light";
			if (config.has("textBold") && config.getString("textBold").equals("bold")) fontName = "fonts/Roboto-Bold";
			// "Italic" is appended to the chosen base, so bold plus italic loads
			// "fonts/Roboto-BoldItalic.ttf", which must exist in assets.
			if (config.has("textItalic") && config.getString("textItalic").equals("italic")) fontName += "Italic";
			Typeface typeNormal = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
			this.setTypeface(typeNormal);

			Integer fontSize = Integer.valueOf(config.getString("fontSize"));
			this.setTextSize(fontSize);
		} catch (JSONException e) {
			// A missing "text" or "fontSize" key ends draw here. Padding, link mask and any other
			// step already done stay applied.
			e.printStackTrace();
		}
	}
}
