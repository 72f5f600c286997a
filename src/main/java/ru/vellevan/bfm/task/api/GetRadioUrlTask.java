/*
 * Requests the radio stream information and parses the reply into a RadioResponse. Callbacks are
 * left to subclasses.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.RadioRequest;
import ru.vellevan.bfm.task.responses.RadioResponse;

public abstract class GetRadioUrlTask extends ApiTask<RadioRequest, RadioResponse> {

	@Override
	protected RadioResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(parser, RadioResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, RadioRequest request) throws JSONException {
	}

}
