package ru.vellevan.bfm.task.requests;

import ru.vellevan.bfm.model.Author;

/**
 * Adds a comment to a document; commentPID 0 makes it top level, else it answers that comment.
 * The user's userID holds the signed-in session id.
 */
public class AddDocumentCommentRequest extends Request {
	public int documentID;
	public int commentPID;
	public Author user;
	public String text;

	public AddDocumentCommentRequest(int documentID, int commentPID, Author user, String text) {
		super("addComment");
		this.documentID = documentID;
		this.commentPID = commentPID;
		this.user = user;
		this.text = text;
	}
}
