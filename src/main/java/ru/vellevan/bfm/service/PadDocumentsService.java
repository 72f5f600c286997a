/*
 * Handles each request on IntentService's worker thread, one intent at a time: it downloads pages
 * of documents for a document type and filter, merges them into the database in one batch and
 * announces the result by local broadcast. retreveDocuments pages back through the server until it
 * reaches the stored marker document or the loading limit. The batch inserts unknown documents,
 * updates known ones matched by documentID, and wipes stored data first when the limit was
 * reached. The broadcast carries the new-document count, the new and changed IDs and the marker's
 * ID.
 */
package ru.vellevan.bfm.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.ArrayUtils;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.StoryDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.util.DateUtil;

public class PadDocumentsService extends IntentService {

    private static final String TAG = "[BFM] DocumentsService";

    /**
     * Extra keys shared by the request intent and the result broadcast.
     */
    public static final String DOCUMENTS_COUNT = "DOCUMENTS_COUNT";
    public static final String DOCUMENTS_IDS = "DOCUMENTS_IDS";
    public static final String DOCUMENTS_UPDATED_IDS = "DOCUMENTS_UPDATED_IDS";
    public static final String DOCUMENT_TYPE = "DOCUMENT_TYPE";
    public static final String FILTER_ID = "FILTER_ID";
    public static final String BROADCAST_FILTER = "BROADCAST_FILTER";
    public static final String DOCUMENT_ID_LAST = "DOCUMENT_ID_LAST";

    /**
     * Cap on documents gathered in one run; reaching it also wipes stored documents of this type
     * and all stories before saving.
     */
    private static final int DOCUMENTS_LOADING_LIMIT = 100;

    /**
     * Default result action, used when the request has no BROADCAST_FILTER.
     */
    public static final String BROADCAST = "ru.bfm.service.documents_broadcast";
    public static final String BROADCAST_BLOG = "ru.bfm.service.blog_documents_broadcast";

    public PadDocumentsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final DocumentDAO.DocumentParentType documentType = (DocumentDAO.DocumentParentType)intent.getSerializableExtra(DOCUMENT_TYPE);
        // Without a FILTER_ID extra the filter is -1.
        final int filterID = intent.getIntExtra(FILTER_ID, -1);
        final String broadcast = intent.getStringExtra(BROADCAST_FILTER);

        DocumentsRequest request = new DocumentsRequest.Builder()
                .full(filterID, documentType)
                .build();

        Log.d(TAG, "[update] DocumentsService: onHandleIntent, filterId: " + filterID);

        final DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(documentType);
        // Stored document whose publication time stops the paging; when none exists only the first
        // page is fetched.
        final Document last =  documentDAO.last(filterID);
        final ArrayList<Document> documents = new ArrayList<Document>();
        retreveDocuments(request, documents, last);

        final List<Integer> documentIds = new ArrayList<Integer>();
        final List<Integer> documentUpdatedIds = new ArrayList<Integer>();
        // Returns only the count of newly inserted documents; updated ones are collected in
        // documentUpdatedIds instead.
        int documentsCount = documentDAO.callBatchTasks(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                if (documents.size() >= DOCUMENTS_LOADING_LIMIT) {
                    Log.d(TAG, "[update] onHandleIntent: docs limit was overflow -> clear data for type: " + documentType);
                    documentDAO.clearAllData();
                    new StoryDAO().clearAllData();
                }

                int newDocumentCounter = 0;
                Log.d(TAG, "COUNT BEFORE = " + documentDAO.countOf());
                for (Document document : documents) {
                    // Matching is by the server's documentID, not the database row id.
                    Document oldDocument = documentDAO.findByDocumentID(document.documentID);

                    if (oldDocument == null) {
                        document.syncWithDatabase();
                        documentDAO.create(document);
                        document.saveStories();
                        newDocumentCounter++;
                        documentIds.add(document.documentID);
                    } else {
                        // Copying the row id makes update overwrite the existing row instead of
                        // adding another.
                        document.id = oldDocument.id;
                        document.syncWithDatabase();
                        documentDAO.update(document);
                        if (document.isUpdated(oldDocument)) {
                            documentUpdatedIds.add(document.documentID);
                        }
                        document.updateStories();
                    }
                }
                Log.d(TAG, "COUNT AFTER = " + documentDAO.countOf());
                return newDocumentCounter;
            }
        });

        Intent broadcastIntent;
        if (broadcast == null) {
            broadcastIntent = new Intent(BROADCAST);
        } else {
            broadcastIntent = new Intent(broadcast);
        }

        broadcastIntent.putExtra(FILTER_ID, filterID);
        broadcastIntent.putExtra(DOCUMENTS_COUNT, documentsCount);
        // ArrayUtils.toPrimitive turns the boxed lists into int arrays for the extras; empty lists
        // give empty arrays.
        broadcastIntent.putExtra(DOCUMENTS_IDS, ArrayUtils.toPrimitive(documentIds.toArray(new Integer[documentIds.size()])));
        broadcastIntent.putExtra(DOCUMENTS_UPDATED_IDS, ArrayUtils.toPrimitive(documentUpdatedIds.toArray(new Integer[documentUpdatedIds.size()])));
        if (last != null) {
            broadcastIntent.putExtra(DOCUMENT_ID_LAST, last.documentID);
        }
        // The last update date is saved even when nothing was fetched.
        Document.saveLastUpdateDate(filterID, documentType);

        Log.d(TAG, "[update] DocumentsService: onHandleIntent, filterId: " + filterID + " -> send broadcast");

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Appends to documents and increments request.page on the caller's object; recursion ends on
     * an empty or missing response, when last is null, or when a document is not later than last.
     * The limit is checked before each fetch, so a page can overshoot it: with pages of 40, calls
     * at 0, 40 and 80 reach 120, and the next call returns.
     */
    private void retreveDocuments(DocumentsRequest request,
                                  List<Document> documents,
                                  Document last) {
        boolean needMore = true;

        Log.d(TAG, "[update] retreveDocuments: " + documents.size() + " | " + last);
        if (documents.size() < DOCUMENTS_LOADING_LIMIT) {
            GetDocumentsListTask task = new GetDocumentsListTask();
            DocumentsResponse response = task.executeSync(request);

            if (response != null && response.result != null && !response.result.isEmpty()) {
                Log.d(TAG, "[update] retreveDocuments -> received " + response.result.size());
                for (Document document : response.result) {
                    if (document != null) {
                        documents.add(document);
                        if (last != null && !DateUtil.more(document.publicationTime, last.publicationTime)) {
                            needMore = false;
                        }
                    }
                }
                if (needMore && last != null) {
                    request.page++;
                    retreveDocuments(request, documents, last);
                }
            }
        } else {
            Log.d(TAG, "[update] retreveDocuments: document size is greater then " + DOCUMENTS_LOADING_LIMIT + " - > return");
        }
    }
}
