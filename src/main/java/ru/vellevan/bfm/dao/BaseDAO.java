/*
 * A base for ORMLite DAOs keyed by Integer IDs. It wraps a checked Dao so callers get unchecked
 * exceptions, and it adds a delete of every row in the table.
 */
package ru.vellevan.bfm.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

public abstract class BaseDAO<T> extends RuntimeExceptionDao<T,Integer> {

	protected BaseDAO(Dao<T, Integer> dao) {
		super(dao);
	}

	public void clearAllData() {
		try {
			// The delete has no where clause, so every row is removed. Any SQLException is
			// rethrown wrapped in a RuntimeException.
			DeleteBuilder<T, Integer> db = deleteBuilder();
			db.delete();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
