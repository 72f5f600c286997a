/*
 * A story record, stored in table stories and read from JSON, that keeps its publication time as
 * the raw server string. getPublicationDate parses that string on every call with formatIn,
 * getPublicationTime turns the result into a short day.month label, and compareTo uses it to order
 * stories newest first. The three formats are static, so every Story shares the same instances.
 */
package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.vellevan.bfm.util.Log;

@DatabaseTable(tableName = "stories")
public class Story implements Serializable, Comparable<Story> {

    private final static String TAG = "Story";
    private static SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    private static SimpleDateFormat formatOut = new SimpleDateFormat("dd.MM", Locale.ENGLISH);
    private static SimpleDateFormat formatOutWithYear = new SimpleDateFormat("dd.MM.yy", Locale.ENGLISH);

    /**
     * Each constant is both a column name and a JSON key, so changing one renames both.
     */
    public static final String DOCUMENT_ID = "DocumentID";
    public static final String PARENT_DOCUMENT_ID = "ParentDocumentID";
    public static final String DOCUMENT_STATUS = "DocumentStatus";
    public static final String PUBLICATION_TIME = "PublicationTime";
    public static final String TITLE = "Title";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false,columnName = DOCUMENT_ID)
    @JsonProperty(DOCUMENT_ID)
    public int documentID;

    @DatabaseField(canBeNull = false,columnName = PARENT_DOCUMENT_ID)
    public int parentDocumentID;

    @JsonProperty(DOCUMENT_STATUS)
    @DatabaseField(columnName = DOCUMENT_STATUS)
    public  String documentStatus;

    @DatabaseField(columnName = PUBLICATION_TIME)
    @JsonProperty(PUBLICATION_TIME)
    public String publicationTime;

    @DatabaseField(columnName = TITLE)
    @JsonProperty(TITLE)
    public String title;

    public Story() {
    }

    @Override
    public String toString() {
        return "Story{" +
                "documentID='" + documentID + '\'' +
                ", documentStatus='" + documentStatus + '\'' +
                ", title='" + title + '\'' +
                ", publicationTime='" + publicationTime + '\'' +
                '}';
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPublicationTime() {
        if (getPublicationDate()==null)
            return "";
        // Day and month alone for the current year, with a two-digit year added otherwise.
        SimpleDateFormat out = isCurrentYear()?formatOut: formatOutWithYear;
        return out.format(getPublicationDate());
    }

    public int getDocumentID() {
        return documentID;
    }

    public Date getPublicationDate(){
        Date result = null;
        if (publicationTime == null) {
            result = null;
        } else {
            try {
                // formatIn expects year-month-day, a literal T, then hours, minutes and seconds.
                result = formatIn.parse(publicationTime);
            }catch (Exception e){
                // A string that does not parse is logged and left as null, so the story counts as
                // undated.
                Log.e(TAG, "Can't parse string \"" + publicationTime + "\" to date", e);
            }
        }
        return result;
    }

    @Override
    public int compareTo(Story another) {
        int result;
        Date date = getPublicationDate();
        Date anotherDate = another.getPublicationDate();
        if (date==null && anotherDate==null){
            result  = 0;
        }else if (date==null ){
            result  = 1;
        }else if (anotherDate==null){
            result  = -1;
        }else {
            // Negated so a later date sorts first: if this story is newer, compareTo gives 1 and
            // the result is -1.
            result = -date.compareTo(anotherDate);
            if (result==0){
                // The arguments are swapped, so stories with the same time go in reverse title
                // order: B before A.
                result = another.getTitle().compareTo(getTitle());
            }
        }
        return result;

    }

    /**
     * Compares the current year with the publication year in the default time zone;
     * getPublicationDate must be non-null here, which getPublicationTime checks first.
     */
    private boolean isCurrentYear(){
        Calendar c1 = Calendar.getInstance();
        int y1 = c1.get(Calendar.YEAR);
        c1.setTime(getPublicationDate());
        int y2 = c1.get(Calendar.YEAR);
        return y1==y2;
    }
}
