/*
 * Document subtype that OrmLite stores in its own BestFocusDocument table.
 */
package ru.vellevan.bfm.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "BestFocusDocument")
public class BestFocusDocument extends Document {
}
