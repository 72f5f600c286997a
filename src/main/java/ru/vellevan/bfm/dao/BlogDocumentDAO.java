/*
 * A document DAO typed to RubricDocument, backed by the rubric document DAO of RmiDBHelper.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.RubricDocument;

public class BlogDocumentDAO extends DocumentDAO<RubricDocument> {

	public BlogDocumentDAO() {
		super(RmiDBHelper.getInstance().getRMIRubricDocumentDao());
	}

}
