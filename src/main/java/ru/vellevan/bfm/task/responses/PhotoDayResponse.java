package ru.vellevan.bfm.task.responses;

import java.util.List;

import ru.vellevan.bfm.model.PhotoDay;

/**
 * Answer holding a page of photo days.
 */
public class PhotoDayResponse extends Response {
	/**
	 * Read only when hasError is false; one page of days, newest first.
	 */
	public List<PhotoDay> result;
}
