/*
 * Extends the blog-list fetch so that, after parsing, the stored blogs are replaced by the new
 * list and the documents those blogs reference are downloaded into the last-blog-document store.
 * The document download runs synchronously on the same background thread, and the blog response is
 * returned unchanged.
 */
package ru.vellevan.bfm.task;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.vellevan.bfm.dao.BlogDAO;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.LastBlogDocumentDAO;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.task.api.GetBlogListTask;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.BlogResponse;
import ru.vellevan.bfm.task.responses.DocumentsResponse;

public abstract class UpdateBlogTask extends GetBlogListTask {
	private static final String TAG = "[BFM] UpdateBlogTask";

    @Override
    protected BlogResponse asyncProcess(JsonParser jp, ObjectMapper mapper) throws IOException {
        final BlogResponse response = super.asyncProcess(jp, mapper);
        // With no result the stored blogs are left untouched.
        if (response.result == null) return response;
        final BlogDAO blogDAO = new BlogDAO();
        final Set<Integer> documentIDsSet = new HashSet<Integer>();
        blogDAO.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Log.d(TAG, "Delete pevious blogs count: " + blogDAO.countOf());
                // The old blogs are cleared and the new ones inserted in a single callBatchTasks
                // call.
                blogDAO.clearAllData();
                Log.d(TAG, "after count: " + blogDAO.countOf());

                for (Blog b : response.result) {
                    // Blogs without document IDs are neither stored nor counted.
                    if( b.documentIds != null && b.documentIds.length > 0 ) {
                        b.syncWithJson();
                        blogDAO.create( b );

                        // documents ids
                        for(int id : b.documentIds) {
                            // The set merges IDs shared by several blogs, so each document is
                            // requested only once.
                            documentIDsSet.add(id);
                        }
                    }
                }
                return null;
            }
        });

        Log.e(TAG, "documentIDsSet: "+ documentIDsSet);

        // load documents
        GetDocumentsListTask task = new GetDocumentsListTask();
        // This call blocks until the documents arrive. A null response or result keeps the old
        // stored documents.
        final DocumentsResponse documentsResponse = task.executeSync(new DocumentsRequest.Builder().range(documentIDsSet).build());
        if( documentsResponse != null && documentsResponse.result != null ) {
            final DocumentDAO documentDAO = new LastBlogDocumentDAO();
            blogDAO.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The stored document list is replaced completely, not merged.
                    documentDAO.clearAllData();
                    for (Document d : documentsResponse.result) {
                        d.syncWithDatabase();
                        documentDAO.create(d);
                    }
                    return null;
                }
            });
        }
        return response;
    }
}
