/*
 * Requests a page of photo days using a limit and an offset, and parses the reply into a
 * PhotoDayResponse. UpdatePhotoDayTask extends it to store the result.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.PhotoDayRequest;
import ru.vellevan.bfm.task.responses.PhotoDayResponse;

public abstract class GetPhotoDayListTask extends ApiTask<PhotoDayRequest, PhotoDayResponse> {

	@Override
	protected PhotoDayResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(parser, PhotoDayResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, PhotoDayRequest request) throws JSONException {
		// Limit and Offset are always sent, including when they are zero.
		params.put("Limit", request.limit);
		params.put("Offset", request.offset);
	}

}
