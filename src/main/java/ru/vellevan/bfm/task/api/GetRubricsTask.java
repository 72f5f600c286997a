/*
 * Requests the rubric list with a per-rubric document limit and parses the reply into a
 * RubricsResponse. UpdateRubricsTask extends it to replace the stored rubrics.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.RubricsRequest;
import ru.vellevan.bfm.task.responses.RubricsResponse;

public abstract class GetRubricsTask extends ApiTask<RubricsRequest, RubricsResponse> {

	@Override
	protected RubricsResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(parser, RubricsResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, RubricsRequest request) throws JSONException {
		// DocumentsLimit is the only parameter sent apart from Sig.
		params.put("DocumentsLimit", request.documentsLimit);
		
	}

}
