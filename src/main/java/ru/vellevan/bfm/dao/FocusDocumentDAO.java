/*
 * A document DAO for FocusDocument rows, backed by the focus document DAO of RmiDBHelper.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.FocusDocument;

public class FocusDocumentDAO extends DocumentDAO<FocusDocument>{

	public FocusDocumentDAO() {
		super(RmiDBHelper.getInstance().getRMIFocusDocumentDao());
	}

}
