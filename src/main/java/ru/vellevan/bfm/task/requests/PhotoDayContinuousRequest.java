package ru.vellevan.bfm.task.requests;

/**
 * Asks for the next page of photo days, those older than the given one.
 */
public class PhotoDayContinuousRequest extends Request {
	public String documentId;
	/**
	 * Offset stays 0, since the document id marks where the page starts.
	 */
	public int offset = 0;

	public PhotoDayContinuousRequest(String documentId) {
		super("getPhotoDay");
		this.documentId = documentId;
	}
}
