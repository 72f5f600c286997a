package ru.vellevan.bfm.task.responses;

import java.util.List;

import ru.vellevan.bfm.model.Document;

/**
 * Answer holding a list of documents.
 */
public class DocumentsResponse extends Response {
	/**
	 * Read only when hasError is false; the list may be empty.
	 */
	public List<Document> result;
}
