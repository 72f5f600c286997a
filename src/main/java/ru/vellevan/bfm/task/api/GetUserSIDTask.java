package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.GetUserSIDRequest;
import ru.vellevan.bfm.task.responses.SIDResponse;

/**
 * Signs in with login and password and gives the session id.
 */
public abstract class GetUserSIDTask extends ApiTask<GetUserSIDRequest, SIDResponse> {

	@Override
	protected SIDResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws IOException {
		return mapper.readValue(parser, SIDResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, GetUserSIDRequest request) throws JSONException {
		params.put("Login", request.login);
		params.put("Password", request.password);
	}

}
