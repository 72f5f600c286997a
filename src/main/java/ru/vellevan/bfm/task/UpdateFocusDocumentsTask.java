/*
 * Extends the focus-list request so that, once the response is parsed on the background thread,
 * the stored focus items are replaced by the received ones, and the documents they reference are
 * fetched and stored too. The focus write runs as one batch: it clears the table, then syncs and
 * inserts each item and collects every referenced document ID. That ID set becomes the range of a
 * second, blocking documents request. Only a non-null documents result replaces the stored
 * documents. The focus response is returned unchanged, so the usual success or error dispatch
 * still follows.
 */
package ru.vellevan.bfm.task;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.vellevan.bfm.dao.BestFocusDocumentDAO;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.FocusDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.api.GetFocusListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.task.responses.FocusResponse;

public abstract class UpdateFocusDocumentsTask extends GetFocusListTask{
    private static final String TAG = "[BFM] UpdateFocusDocumentsTask";

	@Override
	protected FocusResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
		
		// The superclass parses the JSON into a FocusResponse; when its result list is null
		// nothing is cleared or stored.
		FocusResponse response = super.asyncProcess(parser, mapper);
		if (response.result != null){
			final FocusDAO focusDAO = new FocusDAO();
			// A set drops duplicate IDs across focus items, e.g. items listing 5,7 and 7,9 give
			// {5,7,9}, so each document is requested once.
			final Set<Integer> documentIDsSet = new HashSet<Integer>();
			focusDAO.callBatchTasks(new Callable<Object>() {

				@Override
				public Object call() throws Exception {
					focusDAO.clearAllData();
					for (Focus f : response.result) {
                        Log.d(TAG, "f.documents: "+f.documents);
						// syncWithJson runs before create and before documentIds is read, so the
						// stored row and the collected IDs both come from the synced item.
						f.syncWithJson();
						focusDAO.create(f);
						for (int i: f.documentIds) {
							documentIDsSet.add(i);
						}
					}
					return null;
				}
				
			});
			GetDocumentsListTask task = new GetDocumentsListTask();
			// executeSync runs the request on this thread and skips onPostExecute, so none of that
			// task's callbacks or saveLastUpdateDate run.
			DocumentsResponse documentsResponse = task.executeSync(new DocumentsRequest.Builder()
					.range(documentIDsSet)
					.build());
			// A null here means the documents request or its parsing failed; the previously stored
			// documents are then left untouched.
			if (documentsResponse != null && documentsResponse.result != null) {
				final DocumentDAO documentDAO = new BestFocusDocumentDAO();
				documentDAO.callBatchTasks(new Callable() {

					@Override
					public Object call() throws Exception {
						documentDAO.clearAllData();
						for (Document d : documentsResponse.result){
							d.syncWithDatabase();
							documentDAO.create(d);
						}
						return null;
					}
					
				});
			}
		}
		
		return response;
	}
	
}
