/*
 * Requests a blog list and parses the reply into a BlogResponse. The request carries the document
 * count and sort order, and callbacks are left to subclasses.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.BlogRequest;
import ru.vellevan.bfm.task.responses.BlogResponse;

public abstract class GetBlogListTask extends ApiTask<BlogRequest, BlogResponse>{

	@Override
	protected BlogResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws IOException {
		return mapper.readValue(parser, BlogResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, BlogRequest request) throws JSONException {
		// These three request fields are sent under fixed key names inside the signed params
		// object.
		params.put("Documents", request.documents);
		params.put("DocumentsLimit", request.documentsLimit);
		params.put("DocumentsSortBy", request.documentsSortBy);
	}

}
