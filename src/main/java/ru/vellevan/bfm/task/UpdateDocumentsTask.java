/*
 * Extends the documents fetch to save each returned document: a new documentID is inserted with
 * its stories, and a known one overwrites the stored row. The DAO is chosen by the document type
 * captured in prepareJson, so that method must have run for this task before asyncProcess.
 */
package ru.vellevan.bfm.task;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;

public class UpdateDocumentsTask extends GetDocumentsListTask {
    private int filterID;
    private DocumentDAO.DocumentParentType documentParentType;

    @Override
    protected DocumentsResponse asyncProcess(JsonParser jp, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
        final DocumentsResponse response = super.asyncProcess(jp, mapper);
        if( response.result != null ) {
            // put data to database
            final DocumentDAO dao = DocumentDAO.getInstanceByDocumentType(documentParentType);

            dao.callBatchTasks(new Callable() {
                @Override
                public Object call() throws Exception {
                    for (Document document : response.result) {
                        document.syncWithDatabase();

                        // Lookup is by the server documentID, not by the local primary key.
                        Document old = dao.findByDocumentID(document.documentID);
                        if (old == null) {
                            dao.create(document);
                            document.saveStories();
                        } else {
                            // The stored row's local id is copied onto the new object, so the
                            // update overwrites that row instead of adding one.
                            document.id = old.id;
                            dao.update(document);
                            document.updateStories();
                        }
                    }
                    return null;
                }
            });

        }

        return response;
    }

    @Override
    protected void prepareJson(JSONObject json, DocumentsRequest dr) throws JSONException {
        super.prepareJson(json, dr);
        this.filterID =  dr.filterID;
        this.documentParentType = dr.documentType;
    }
}
