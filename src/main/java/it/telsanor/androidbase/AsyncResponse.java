/*
 * Carries the outcome of an HTTP call. A null status means success, and the raw body text is kept
 * as a string that can be parsed on demand into a JSON array or object.
 */
package it.telsanor.androidbase;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncResponse {
	
	private Integer status;

	private String statusMessage;
	
	
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Parses the stored text again on each call. It returns null, after printing the stack trace,
	 * when the text is null or is not a JSON array.
	 */
	public JSONArray getArrayData() {

		try {

			return new JSONArray(getStringData());

		} catch (Exception e) {

			e.printStackTrace();

		}

		return null;

	}



	public JSONObject getObjectData() {

		try {

			return new JSONObject(getStringData());

		} catch (Exception e) {

			e.printStackTrace();

		}

		return null;

	}

	private String stringData;

	public String getStringData() {

		return stringData;

	}



	public void setStringData(String stringData) {

		this.stringData = stringData;

	}



	/**

	 * Indica se status è null, e quindi indica l'avvenuta correttezza

	 * 

	 * @param response

	 */

	public static boolean isOk(AsyncResponse response) {

		// Only status decides: a response with an error status is not ok even if it has body text,
		// and a null response is never ok.
		if (response != null && response.getStatus() == null)

			return true;

		else

			return false;

	}
}
