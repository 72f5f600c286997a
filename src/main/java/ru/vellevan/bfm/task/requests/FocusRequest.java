package ru.vellevan.bfm.task.requests;

/**
 * Asks for the focuses with the ids of their two newest documents (Focus keeps at most two).
 */
public class FocusRequest extends Request {
	/**
	 * Sorting by publication time makes the limit of two keep the newest documents.
	 */
	public boolean documents = true;
	public int documentsLimit = 2;
	public String documentsSortBy = "PublicationTime";

	public FocusRequest() {
		super("getFocus");
	}
}
