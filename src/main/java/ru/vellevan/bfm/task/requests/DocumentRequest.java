package ru.vellevan.bfm.task.requests;

/**
 * Asks for one document with everything its page shows.
 */
public class DocumentRequest extends Request {
	public int documentID;
	public boolean announceText = true;
	public boolean video = true;
	public boolean fullText = true;
	public boolean story = true;

	public DocumentRequest(int documentID) {
		super("getDocument");
		this.documentID = documentID;
	}
}
