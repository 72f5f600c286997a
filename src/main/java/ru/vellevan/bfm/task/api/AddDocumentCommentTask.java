/*
 * Sends a new comment for a document, with an optional parent comment ID, and parses the reply
 * into a ZeroResponse. Success and error handling are left to subclasses through the ApiTask
 * callbacks.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.AddDocumentCommentRequest;
import ru.vellevan.bfm.task.responses.ZeroResponse;

public abstract class AddDocumentCommentTask extends ApiTask<AddDocumentCommentRequest, ZeroResponse> {

	@Override
	protected ZeroResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(parser, ZeroResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, AddDocumentCommentRequest request) throws JSONException {
		// Each put becomes a named field of the signed params object that ApiTask builds.
		params.put("DocumentID", request.documentID);
		params.put("CommentPID", request.commentPID);
		// The login field is read from request.user.userID, so the request must carry a non-null
		// user.
		params.put("UserLogin", request.user.userID);
		params.put("Text", request.text);
	}

}
