package ru.vellevan.bfm.task.requests;

/**
 * Asks for all comments of one document.
 */
public class CommentsRequest extends Request {
	public int documentID;
	public String sortOrder = "desc";

	public CommentsRequest(int documentID) {
		super("getComments");
		this.documentID = documentID;
	}
}
