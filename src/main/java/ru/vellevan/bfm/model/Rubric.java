/*
 * News rubric stored in table rubric and read from JSON, plus factory methods that build entries
 * in memory. The int constants are rubric ids; the negative ones are written into id by divider
 * and search, and into both id and rubricID by createRubric, to mark special entries. isSearch and
 * isDevider test id, while getRubricTitle switches on rubricID and turns the ids it knows into
 * localized string resources.
 */
package ru.vellevan.bfm.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.vellevan.bfm.R;

/**
 * Рубрика
 *
 */

@DatabaseTable(tableName = "rubric")
public class Rubric {
    public static final int RUSSIA_RUBRIC_ID = 5128;
    public static final int SOCIETY_RUBRIC_ID = 4646;

    public static final int RUBRIC_POLITICS_ID = 4864;
    public static final int RUBRIC_LAW_ID = 4889;
    public static final int FINANCES_RUBRIC_ID = 28;
    public static final int BUSINESS_RUBRIC_ID = 6996;
    public static final int RUBRIC_COMPANIES_ID = 6998;
    public static final int RUBRIC_AUTO_ID = 16002;
    public static final int RUBRIC_TECHNOLOGY = 16003;
    public static final int RUBRIC_REALTY_ID = 16004;
    public static final int LIFE_STYLE_RUBRIC_ID = 13810;
    public static final int WORLD_RUBRIC_ID = 7015;
    /**
     * These negative values sit apart from the positive rubric ids above, so special entries can
     * reuse the id and rubricID fields.
     */
    public static final int FAVORITES_RUBRIC_ID = -100;
    public static final int FOCUS_RUBRIC_ID = -99;
    public static final int BLOGS_RUBRIC_ID = -98;
    public static final int PHOTO_OF_THE_DAY = -97;
    public static final int SETTINGS = -96;
    public static final int DEBUG = -95;
    public static final int SEARCH = -91;
    public static final int SEPARATOR = -101;

    /**
     * Generated on insert and skipped in JSON; the factory methods set it directly to a constant.
     */
    @DatabaseField(generatedId = true)
    @JsonIgnore
    public int id;

    /**
     * Required column; getRubricTitle keys on this field, not on id.
     */
    @DatabaseField(canBeNull = false)
    @JsonProperty("RubricID")
    public int rubricID;

    /**
     * Plain int, so it stays 0 when the JSON has no ParentID.
     */
    @DatabaseField
    @JsonProperty("ParentID")
    public int parentID;

    @DatabaseField(canBeNull = true)
    @JsonProperty("Name")
    public String name;

    @DatabaseField(canBeNull = true)
    @JsonProperty("Title")
    public String title;

    /**
     * Only id is set, to SEPARATOR; rubricID stays 0 and title null, and isDevider recognises the
     * result.
     */
    public static Rubric divider() {
        Rubric r = new Rubric();
        r.id = SEPARATOR;
        return r;
    }

    /**
     * Resolves the title from a string resource and puts the same number in id and rubricID, so
     * both the id checks and getRubricTitle see it; for example BLOGS_RUBRIC_ID gives id =
     * rubricID = -98.
     */
    public static Rubric createRubric(int rubricTitle, int rubricId, Context ctx) {
        Rubric result = new Rubric();
        result.title = ctx.getString(rubricTitle);
        result.id = rubricId;
        result.rubricID = rubricId;
        return result;

    }

    public static Rubric createRubric(String title, int id) {
        Rubric result = new Rubric();
        result.title = title;
        result.id = id;
        result.rubricID = id;
        return result;
    }

    /**
     * Like divider: only id is set, to SEARCH, which isSearch tests.
     */
    public static Rubric search() {
        Rubric r = new Rubric();
        r.id = SEARCH;
        return r;
    }

    @Override
    public String toString() {
        return "Rubric{" +
                "id=" + id +
                ", rubricID=" + rubricID +
                ", parentID=" + parentID +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRubricID() {
        return rubricID;
    }

    public void setRubricID(int rubricID) {
        this.rubricID = rubricID;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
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

    public boolean isSearch() {
        return id == SEARCH;
    }

    public boolean isDevider() {
        return id == SEPARATOR;
    }

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Ignores the stored title and picks a string resource by r.rubricID; Document.MAIN_FILTER_ID
     * maps to the general news title.
     */
    public static String getRubricTitle(Rubric r, Context ctx) {
        switch (r.rubricID) {
            // общая лента новостей
            case Document.MAIN_FILTER_ID:
                return ctx.getString(R.string.menu_news);
            case Rubric.FOCUS_RUBRIC_ID:
                return ctx.getString(R.string.menu_actual);
            case Rubric.SOCIETY_RUBRIC_ID:
                return ctx.getString(R.string.menu_society);
            case Rubric.FINANCES_RUBRIC_ID:
                return ctx.getString(R.string.finances);
            case Rubric.RUBRIC_POLITICS_ID:
                return ctx.getString(R.string.menu_politics);
            case Rubric.RUBRIC_LAW_ID:
                return ctx.getString(R.string.menu_law);
            case Rubric.RUBRIC_COMPANIES_ID:
                return ctx.getString(R.string.menu_company);
            case Rubric.RUBRIC_AUTO_ID:
                return ctx.getString(R.string.menu_auto);
            case Rubric.RUBRIC_TECHNOLOGY:
                return ctx.getString(R.string.menu_technology);
            case Rubric.RUBRIC_REALTY_ID:
                return ctx.getString(R.string.menu_reality);
            case Rubric.LIFE_STYLE_RUBRIC_ID:
                return ctx.getString(R.string.menu_life_style);
            case Rubric.BLOGS_RUBRIC_ID:
                return ctx.getString(R.string.menu_blogs);
            case Rubric.PHOTO_OF_THE_DAY:
                return ctx.getString(R.string.menu_photos);
            case Rubric.FAVORITES_RUBRIC_ID:
                return ctx.getString(R.string.menu_favorites);

        }
        // Any rubricID without a matching case ends here with null, so callers need their own
        // fallback title.
        return null;
    }

}
