/*
 * A document DAO for LastBlogDocument rows, built on the DAO that the shared RmiDBHelper singleton
 * provides.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.LastBlogDocument;

public class LastBlogDocumentDAO extends DocumentDAO<LastBlogDocument> {

	private static final String TAG = LastBlogDocumentDAO.class.getSimpleName();

	public LastBlogDocumentDAO() {
		super(RmiDBHelper.getInstance().getRMILastBlogDocumentDao());
	}

}
