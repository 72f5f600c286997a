/*
 * Fetches a list of documents. Unlike its siblings it is concrete with empty callbacks, so it can
 * run through executeSync on another task's thread. prepareJson adds optional filters only when
 * they differ from their defaults. It also records the filter ID and type in fields, which
 * saveLastUpdateDate later uses after a successful asynchronous run. Parse failures are swallowed
 * and return null, which ApiTask treats as a failed request.
 */
package ru.vellevan.bfm.task.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;

public class GetDocumentsListTask extends ApiTask<DocumentsRequest, DocumentsResponse> {

	/**
	 * Copied from the last request in prepareJson; read only by saveLastUpdateDate.
	 */
	private int filterId;
	private DocumentDAO.DocumentParentType type;
	
	
	@Override
	protected DocumentsResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		DocumentsResponse result = null;
		try {
			// Any exception while mapping is printed and yields null, so ApiTask reports
			// onError(null) instead of seeing an exception.
			result = mapper.readValue(parser, DocumentsResponse.class);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void prepareJson(JSONObject params, DocumentsRequest request) throws JSONException {
		params.put("AnnounceText", request.announceText);
        // Video is sent only when true, and ExtremeDocumentID only when positive.
        if(request.video == true) {
            params.put("Video", request.video);
        }
        if(request.extremeDocumentID > 0) {
            params.put("ExtremeDocumentID", request.extremeDocumentID);
        }
        // The filter is sent under the enum constant's name as a one-element array. For example,
        // filterID 12 with type X gives "X":[12]. The main filter or a null type sends no filter
        // at all.
        if (request.filterID != Document.MAIN_FILTER_ID && request.documentType != null) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(request.filterID);
            params.put(request.documentType.name(), jsonArray);
        }
		if (request.includeImages) {
			JSONArray imagesArray = new JSONArray();
			imagesArray.put("TypeBn");
			imagesArray.put("TypeMn");
			params.put("Images", imagesArray);
		}
		// query must be non-null; an empty query is left out.
		if (!request.query.isEmpty()) {
            params.put("Query", request.query);
        }
        // Page 1 is left out.
        if (request.page != 1) {
            params.put("Page", request.page);
        }
		params.put("Story", request.story);
		params.put("Limit", request.limit);
		params.put("FullText", request.fullText);
		filterId = request.filterID;
		type = request.documentType;
		String lastUpdateDateFor;
		// The stored last update date for this filter is sent only when the request asks for it
		// and one exists.
		if(request.putLastUpdateDate){
			lastUpdateDateFor=Document.getLastUpdateDateFor(request.filterID);
		}else {
			lastUpdateDateFor=null;
		}
		if (lastUpdateDateFor!=null){
			params.put("LimitUpdateDatetime", lastUpdateDateFor);
		}
		// The document ID collection is sent as a JSON array only when it holds at least one ID.
		if(request.documentIDs != null && !request.documentIDs.isEmpty()){
			JSONArray documentIDsJsonArray = new JSONArray(request.documentIDs);
			params.put("DocumentID", documentIDsJsonArray);
		}


	}
	
	@Override
	protected void saveLastUpdateDate() {
		// Records the update time for the filter and type captured in prepareJson.
		Document.saveLastUpdateDate(filterId, type);
	}

    @Override
    protected void onSuccess(DocumentsResponse response) {
    }

	@Override
	protected void onError(ErrorApi error) {
	}
}
