package ru.vellevan.bfm.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Represent document's list
 *
 */
@DatabaseTable(tableName = "RubricDocument")
public class RubricDocument extends Document {

}
