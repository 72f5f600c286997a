/*
 * Fetches the comments of one document in the requested sort order. It returns the result of
 * buildTree on the parsed response rather than the raw parsed object.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.CommentsRequest;
import ru.vellevan.bfm.task.responses.CommentsResponse;

public abstract class GetDocumentCommentsTask extends ApiTask<CommentsRequest, CommentsResponse> {

	@Override
	protected CommentsResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		// Callers receive whatever buildTree returns, so any arrangement it performs happens on
		// the background thread before dispatch.
		return mapper.readValue(parser, CommentsResponse.class).buildTree();
	}

	@Override
	protected void prepareJson(JSONObject params, CommentsRequest request) throws JSONException {
		params.put("DocumentID", request.documentID);
		params.put("SortOrder", request.sortOrder);
	}

}
