/*
 * Forms the base of every remote API call. A request becomes a body of the form {method,
 * params:[{…, Sig}], id}, which is POSTed with up to three attempts. The reply is handed to the
 * subclass's asyncProcess as a Jackson parser already placed on its first token. Subclasses supply
 * the parameter fields, the parsing and the callbacks, and onPostExecute chooses between onSuccess
 * and onError. Any network or parse failure makes the result null, which reaches onError(null).
 * executeSync runs the same pipeline on the caller's thread without any callbacks.
 */
package ru.vellevan.bfm.task.api;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.AbstractTask;
import ru.vellevan.bfm.task.requests.Request;
import ru.vellevan.bfm.task.responses.Response;
import ru.vellevan.bfm.util.RestClient;
import ru.vellevan.bfm.util.SigGeneratorUtil;

public abstract class ApiTask<Rt extends Request, Re extends Response> extends AbstractTask<Rt, Void, Re> {

	private static final String TAG = "[BFM] ApiTask";
	/**
	 * Total number of attempts, not retries after the first one.
	 */
	private static final int REPEAT_LIMIT = 3;
	
	@Override
	protected Re doInBackground(Rt... params) {
		// Only the first request argument is used. Building the JSON happens outside the try, so
		// exceptions it throws are not turned into a null result.
		JSONObject requestJson = getJsonParams(params[0]);
		RestClient rc = new RestClient();
		int tryCount=0;
		try {
			InputStream response = null;
			// tryCount goes 0→1 on the first attempt; after three null responses it is 3 and the
			// loop stops. There is no delay between attempts.
			do {
				Log.d(TAG, "[update] try getting responce ("+tryCount+")");
				tryCount++;
				rc.execute(RestClient.RequestMethod.POST, "http", "www.radio.example", "/api/iphone/1.0", requestJson.toString());
				response = rc.getResponse();
			} while (response == null && tryCount < REPEAT_LIMIT);
			// A still-null stream is only logged here. The reader constructor below then throws
			// NullPointerException, which the catch list handles, so the result is null.
			if (response == null) {
				Log.d(TAG, "[update] bad responce");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));

	        JsonFactory f = new JsonFactory();
	        ObjectMapper mapper = new ObjectMapper();
	        JsonParser jp = f.createJsonParser(reader);
	        // Advances the parser onto the first token so that readValue in asyncProcess starts at
	        // the top-level value.
	        jp.nextToken();
	        return asyncProcess(jp, mapper);
			
		} catch (MalformedURLException e) {
			Log.e(TAG, "Can't init http client", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Can't init http client", e);
		} catch (UnknownHostException e) {
			Log.e(TAG, "Can't init http client", e);
		} catch (URISyntaxException e) {
			Log.e(TAG, "Can't init http client", e);
		} catch (JsonParseException e) {
			Log.e(TAG, "Can't init http client", e);
		} catch (IOException e) {
			Log.e(TAG, "Can't init http client", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "Can't init http client", e);
		}
		// Reached after any caught exception; JsonMappingException falls under the IOException
		// catch.
		return null;
	}

	@Override
	protected void onPostExecute(Re result) {
		// Success requires a parsed response without an error flag. Only then does
		// saveLastUpdateDate run, after onSuccess.
		if (result != null && !result.hasError()){
			onSuccess(result);
			saveLastUpdateDate();
		} else if (result != null){
			onError(result.error);
		} else {
			onError(null);
		}

	}

	/**
	 * No-op hook that subclasses override to record an update time. It is called only after a
	 * successful dispatch.
	 */
	protected void saveLastUpdateDate() {
	}
	
	/**
	 * Builds the request envelope. The params object goes into the array first and is filled
	 * afterwards, so the array sees the later puts.
	 */
	private JSONObject getJsonParams(Rt request) {
		String methodName = request.method;
		JSONArray paramsArray = new JSONArray();

		JSONObject params = new JSONObject();
		JSONObject requestJson = new JSONObject();
		paramsArray.put(params);
		try {
            // A JSONException here is only logged, and the request is still sent with whatever
            // fields were set.
            prepareJson(params, request);
		} catch (JSONException e) {
			Log.e(TAG, "Error in prepareJson", e);
		}

		try {
			// Sig is computed over the params after prepareJson has filled them and before Sig
			// itself is added.
			params.put("Sig", SigGeneratorUtil.getSig(methodName, params));
			requestJson.put("method", methodName);
			requestJson.put("params", paramsArray);
			requestJson.put("id", request.id);

		} catch (JSONException e) {
			Log.e(TAG, "Can't add Sig to request", e);
		}
		Log.d(TAG, " -> JSON: "+ requestJson);
		return requestJson;
	}

    /**
     * Blocks the calling thread and returns the parsed response or null, without onPostExecute,
     * callbacks or saveLastUpdateDate.
     */
    public Re executeSync(Rt request) {
        return doInBackground(request);
    }

	protected abstract Re asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException;
	protected abstract void prepareJson(JSONObject params, Rt request) throws JSONException;
	protected abstract void onSuccess(Re response);
	protected abstract void onError(ErrorApi error);
	
}
