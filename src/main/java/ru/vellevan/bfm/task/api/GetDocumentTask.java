/*
 * Fetches one document with the parts selected by the request flags. When the reply contains a
 * document, it calls syncWithDatabase on it before returning.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.task.requests.DocumentRequest;
import ru.vellevan.bfm.task.responses.DocumentResponse;

public abstract class GetDocumentTask extends ApiTask<DocumentRequest, DocumentResponse>{

	@Override
	protected DocumentResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws IOException {
		DocumentResponse result = mapper.readValue(parser, DocumentResponse.class);
		// A reply without a document is returned as is, so callbacks can receive a response whose
		// result is null.
		if (result.result != null){
			result.result.syncWithDatabase();
		}
		return result;
	}

	@Override
	protected void prepareJson(JSONObject params, DocumentRequest request) throws JSONException {
		params.put("DocumentID", request.documentID);
		params.put("AnnounceText", request.announceText);
		params.put("Video", request.video);
		params.put("FullText", request.fullText);
		params.put("Story", request.story);
		// The image types list always holds the single entry "TypeBn".
		JSONArray imagesArray = new JSONArray();
		imagesArray.put("TypeBn");
		params.put("Images", imagesArray);
	}

}
