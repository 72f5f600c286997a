/*
 * A document DAO for BestFocusDocument rows, built on the DAO that the shared RmiDBHelper
 * singleton provides.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.BestFocusDocument;

public class BestFocusDocumentDAO extends DocumentDAO<BestFocusDocument> {

	private static final String TAG = BestFocusDocumentDAO.class.getSimpleName();

	public BestFocusDocumentDAO() {
		super(RmiDBHelper.getInstance().getRMIBestFocusDocumentDao());
	}

}
