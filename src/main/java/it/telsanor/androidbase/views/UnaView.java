/*
 * Views that configure and render themselves from one JSON object.
 */
package it.telsanor.androidbase.views;

import org.json.JSONObject;

public interface UnaView {

	public void draw(JSONObject config);
}
