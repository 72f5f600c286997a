/*
 * Checks the request rules and the stored-document queries directly, without the UI. SentTask runs
 * a GetDocumentsListTask synchronously and keeps the JSON params once prepareJson has filled them,
 * so tests can compare the sent keys and Sig and read the parsed answer. send also asserts that
 * the server returned no error. store builds RubricDocument rows and writes them through
 * DocumentDAO, so the queries can be checked against known IDs, statuses, times and rubrics.
 */
package ru.vellevan.bfm;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.JsonNode;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.RubricDocument;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules the jobs rest on: what ApiTask sends, how a server time is read, and the stored
 * documents' queries.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {

    /** Keeps the params ApiTask sent (with their Sig) and the answer. */
    private static class SentTask extends GetDocumentsListTask {
        /**
         * Set in prepareJson during the request; holds the params as sent.
         */
        JSONObject params;
        DocumentsResponse response;

        SentTask(DocumentsRequest request) {
            // The request runs in the constructor, so both fields are filled once construction
            // returns.
            response = executeSync(request);
        }

        @Override
        protected void prepareJson(JSONObject params, DocumentsRequest request) throws JSONException {
            // super fills the params, Sig included, before they are kept.
            super.prepareJson(params, request);
            this.params = params;
        }
    }

    private static SentTask send(DocumentsRequest request) {
        SentTask task = new SentTask(request);
        // The server checks the Sig by its own code and answers an error when it differs.
        assertNull(task.response.error);
        return task;
    }

    private static List<String> keys(JSONObject params) {
        List<String> keys = new ArrayList<String>();
        params.keys().forEachRemaining(keys::add);
        // Sorted key names, so the check does not depend on JSONObject's iteration order.
        keys.sort(null);
        return keys;
    }

    @Test
    public void documentsRequestsSendTheirKeysWithTheSig() throws Exception {
        // A continuous request for rubric 28 from document 1007 sends Rubric [28] and
        // ExtremeDocumentID 1007, with neither DocumentID nor Query among its keys.
        JSONObject older = send(new DocumentsRequest.Builder().continuous(1007, 28, DocumentDAO.DocumentParentType.Rubric).build()).params;
        assertEquals(Arrays.asList("AnnounceText", "ExtremeDocumentID", "FullText", "Images", "Limit", "Rubric", "Sig", "Story"), keys(older));
        assertEquals("[28]", older.get("Rubric").toString());
        assertEquals(1007, older.getInt("ExtremeDocumentID"));

        JSONObject range = send(new DocumentsRequest.Builder().range(new TreeSet<Integer>(Arrays.asList(1001, 1002))).build()).params;
        assertEquals("[1001,1002]", range.get("DocumentID").toString());
        // A range sends its IDs as DocumentID and its size as Limit: two IDs give Limit 2.
        assertEquals(2, range.getInt("Limit"));

        JSONObject search = send(new DocumentsRequest.Builder().search("курс рубля").build()).params;
        // The signed string is the method name, a colon, then every param except Sig as key=value
        // in key order joined by &, with lists comma-joined. Its MD5, written as 32 lowercase hex
        // digits with leading zeros kept, must equal the sent Sig.
        String signed = "getDocuments:AnnounceText=true&FullText=true&Images=TypeBn,TypeMn&Limit=40&Query=курс рубля&Story=true";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), search.getString("Sig"));
    }

    @Test
    public void aServerTimeIsReadAsMoscowWallTime() {
        JsonNode sent = server.documents.get(0);
        Document read = send(new DocumentsRequest.Builder().range(new TreeSet<Integer>(Arrays.asList(sent.get("DocumentID").asInt()))).build())
                .response.result.get(0);
        LocalDateTime wall = LocalDateTime.parse(sent.get("PublicationTime").asText());
        // The server's PublicationTime carries no zone; the read Date must be that wall time in
        // Europe/Moscow.
        assertEquals(Date.from(wall.atZone(ZoneId.of("Europe/Moscow")).toInstant()), read.publicationTime);
    }

    @Test
    public void storedDocumentsArePublishedOnlyNewestFirstByRubric() {
        DocumentDAO dao = DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Rubric);
        // Arguments are ID, status, time in seconds and rubrics. Documents 1 and 2 are published
        // in rubric 1, 3 is in rubric 1 but deleted, and 4 and 5 lie in rubrics 12 and 5. Rubric 1
        // must therefore give 2 (time 300) and then 1 (time 100).
        store(dao, 1, "published", 100, 1);
        store(dao, 2, "published", 300, 1, 5);
        store(dao, 3, "delete", 400, 1);
        store(dao, 4, "published", 500, 12);
        store(dao, 5, "published", 200, 5);
        List<Integer> ids = new ArrayList<Integer>();
        for (Object d : dao.getDocumentsByFilterIDAndType(1, null, true)) {
            ids.add(((Document) d).documentID);
        }
        assertEquals(Arrays.asList(2, 1), ids);
        // Rubric documents must not count among the favorites.
        assertEquals(0, DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Favorites).countOf());
    }

    @Test
    public void aRubricCountsClearsAndGivesItsLastByTheWholeId() {
        DocumentDAO dao = DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Rubric);
        // Rubric 12 contains the digit 1. Counting, last and clearing for rubric 1 must still
        // touch only document 1, leaving document 2 alone in the table.
        store(dao, 1, "published", 100, 1);
        store(dao, 2, "published", 200, 12);
        assertEquals(1, dao.getCountByFilterIDAndDocumentType(1, null));
        assertEquals(1, dao.last(1).documentID);
        dao.clearDataByFilterIDAndDocumentType(1, null);
        assertEquals(2, ((Document) dao.queryForAll().get(0)).documentID);
        assertEquals(1, dao.countOf());
    }

    @SuppressWarnings("unchecked")
    private static void store(DocumentDAO dao, int id, String status, long time, int... rubrics) {
        RubricDocument d = new RubricDocument();
        d.documentID = id;
        d.documentStatus = status;
        // Converts seconds to the milliseconds Date takes.
        d.publicationTime = new Date(time * 1000);
        d.rubrics = rubrics;
        d.syncWithDatabase();
        dao.create(d);
    }
}
