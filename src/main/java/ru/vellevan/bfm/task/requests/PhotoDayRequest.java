package ru.vellevan.bfm.task.requests;

/**
 * Asks for the first page of photo days, newest first.
 */
public class PhotoDayRequest extends Request {
	/**
	 * Page size of ten; offset 0 starts at the newest day.
	 */
	public int limit = 10;
	public int offset = 0;

	public PhotoDayRequest() {
		super("getPhotoDay");
	}
}
