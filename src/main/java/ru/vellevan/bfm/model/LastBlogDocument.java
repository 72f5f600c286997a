package ru.vellevan.bfm.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Представляет собой элемент новости
 */
@DatabaseTable(tableName = "LastBlogDocument")
public class LastBlogDocument extends Document {

}
