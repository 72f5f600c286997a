/*
 * Stores a focus with its id, name, title and the ids of its documents, which are kept in the
 * table as JSON array text in documents. On the JSON side the same ids arrive as the documentIds
 * array. syncWithDatabase parses the text into the array, keeping at most two ids, and
 * syncWithJson writes the array back as text. compareTo orders focuses by the publication time of
 * each one's first document, looked up through BestFocusDocumentDAO.
 */
package ru.vellevan.bfm.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

import ru.vellevan.bfm.dao.BestFocusDocumentDAO;

/**
 * Фокус
 */
@DatabaseTable(tableName = "focus")
public class Focus implements Comparable<Focus>, Serializable {
    private static final String TAG = "Focus";

    // id в этой базе данных
    @JsonIgnore
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    @JsonProperty("FocusID") public int focusID; // ID фокуса

    @JsonProperty("Name")
    @DatabaseField(canBeNull = true)
    public String name; // Название фокуса

    @JsonProperty("Title")
    @DatabaseField(canBeNull = true)
    public String title; // Заголовок

    /**
     * Holds JSON array text such as "[10,20]", written by syncWithJson and read by
     * syncWithDatabase.
     */
    @DatabaseField(canBeNull = true)
    public String documents; // Сюда поочереди будем складывать ids тех документов, которые пришли к нам в json

    // Два объекта от Фокуса
    @JsonProperty("Documents")
    public int[] documentIds;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFocusID() {
        return focusID;
    }

    public void setFocusID(int focusID) {
        this.focusID = focusID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDocuments() {
        return documents;
    }

    public void setDocuments(String documents) {
        this.documents = documents;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Focus{");
        sb.append("id=").append(id);
        sb.append(", rubricID=").append(focusID);
        sb.append(", name='").append(name).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", documents='").append(documents).append('\'');

        sb.append('}');
        return sb.toString();
    }

    // Разбираем json-строку documents в массив documentIds
    public void syncWithDatabase() {
        try {
            // Keeps at most the first two ids, e.g. "[10,20,30]" gives {10, 20}, and one id is
            // kept after logging an error. Malformed text or an empty array makes the JSON calls
            // throw JSONException, which is rethrown unchecked.
            JSONArray documentIDsJsonArray = new JSONArray(documents);
            if (documentIDsJsonArray.length() < 2) {
                Log.e(TAG, "The number of document attached to focus with id: " + focusID + " must be 2 at least");
                documentIds = new int[]{documentIDsJsonArray.getInt(0)};
            } else {
            documentIds = new int[]{documentIDsJsonArray.getInt(0), documentIDsJsonArray.getInt(1)};
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Конвертируем массив documentIds в json-строку documents
    public void syncWithJson() {
        // Writes every id in documentIds, not just two, and needs documentIds to be non-null.
        JSONArray documentIDsJsonArray = new JSONArray();
        for (int i : documentIds) {
            documentIDsJsonArray.put(i);
        }
        documents = documentIDsJsonArray.toString();
    }
    @Override
    public int compareTo(Focus another) {

        // A focus with document ids sorts before one without. When both have ids, their first
        // documents are looked up: a found one sorts before a missing one, both found puts the
        // newer first, and neither found gives 0. With no ids on either side, titles are compared
        // case-insensitively in reverse order. Each comparison creates a DAO and runs two queries.
        int result = 0;
        BestFocusDocumentDAO bestFocus = new BestFocusDocumentDAO();
        if (this.documentIds != null && this.documentIds.length > 0) {
            if (another.documentIds != null && another.documentIds.length > 0) {
                BestFocusDocument doc1 = bestFocus.findByDocumentID(this.documentIds[0]);
                BestFocusDocument doc2 = bestFocus.findByDocumentID(another.documentIds[0]);
                if (doc1 != null || doc2 != null) {
                    if (doc1 == null) result = 1;
                    else if (doc2 == null) result = -1;
                    else
                        result = doc2.publicationTime.compareTo(doc1.publicationTime);
                }
            } else {
                result = -1;
            }
        } else {
            if (another.documentIds != null && another.documentIds.length > 0) {
                result = 1;
            } else {
                result = another.title.toLowerCase().compareTo(this.title.toLowerCase());
            }

        }

        return result;
    }
}
