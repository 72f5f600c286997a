/*
 * Document subtype that OrmLite persists in a separate BlogDocument table.
 */
package ru.vellevan.bfm.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "BlogDocument")
public class BlogDocument extends Document {
}
