package ru.vellevan.bfm.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Документ фокуса
 */
@DatabaseTable(tableName = "FocusDocument")
public class FocusDocument extends Document {

}
