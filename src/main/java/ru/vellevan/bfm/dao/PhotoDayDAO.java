/*
 * Tells whether the stored PhotoDay data is stale by reading the newest publicationTime with a raw
 * query. The iterator is closed quietly on every return path.
 */
package ru.vellevan.bfm.dao;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.model.PhotoDay;

public class PhotoDayDAO extends BaseDAO<PhotoDay> {

	public PhotoDayDAO() {
		super(RmiDBHelper.getInstance().getPhotoDayDao());
	}

	public boolean isOutdated() {

		GenericRawResults<Object[]> rawResults = queryRaw(
				"select max(publicationTime) from PhotoDay",
				new DataType[] { DataType.DATE_STRING });

		CloseableIterator<Object[]> iterator = rawResults.closeableIterator();

		if (iterator.hasNext()) {
			Object[] strings = iterator.next();
			if (strings.length != 0 && strings[0] != null) {
				long value = ((Date) strings[0]).getTime();
				long now = System.currentTimeMillis();
				// Data counts as outdated when the newest row is more than 24 hours older than
				// now; for example, a row published 25 hours ago gives true.
				long lastDayDate = now - TimeUnit.DAYS.toMillis(1);
				iterator.closeQuietly();
				return value < lastDayDate;
			}
		}

		// SQL max over an empty table yields a null value, which also counts as outdated.
		iterator.closeQuietly();
		return true;
	}

}
