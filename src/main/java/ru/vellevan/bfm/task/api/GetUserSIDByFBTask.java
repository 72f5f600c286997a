package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.GetUserSIDByFacebookRequest;
import ru.vellevan.bfm.task.responses.SIDResponse;

/**
 * Signs in with a Facebook user name and access token and gives the session id.
 */
public abstract class GetUserSIDByFBTask extends ApiTask<GetUserSIDByFacebookRequest, SIDResponse> {

	@Override
	protected SIDResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws IOException {
		return mapper.readValue(parser, SIDResponse.class);
	}

	@Override
	protected void prepareJson(JSONObject params, GetUserSIDByFacebookRequest request) throws JSONException {
		params.put("UserName", request.userName);
		params.put("AccessToken", request.token);
	}

}
