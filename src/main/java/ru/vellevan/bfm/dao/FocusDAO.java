/*
 * A base DAO for Focus rows, using the Focus DAO of the RmiDBHelper singleton.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.Focus;

public class FocusDAO extends BaseDAO<Focus>{

	public FocusDAO() {
		super(RmiDBHelper.getInstance().getRMIFocusDao());
	}

}
