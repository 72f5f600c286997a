/*
 * Requests the focus list with a document count and sort order, and parses the reply into a
 * FocusResponse. UpdateFocusDocumentsTask extends this class to store the result.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.FocusRequest;
import ru.vellevan.bfm.task.responses.FocusResponse;

public abstract class GetFocusListTask extends ApiTask<FocusRequest, FocusResponse> {

	@Override
	protected FocusResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		// Plain parsing with no post-processing; a subclass can call this and then work on the
		// returned response.
		return mapper.readValue(parser, FocusResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, FocusRequest request) throws JSONException {
		params.put("DocumentsLimit", request.documentsLimit);
		params.put("Documents", request.documents);
		params.put("DocumentsSortBy", request.documentsSortBy);
	}

}
