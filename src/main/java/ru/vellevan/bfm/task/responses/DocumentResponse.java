package ru.vellevan.bfm.task.responses;

import ru.vellevan.bfm.model.Document;

/**
 * Answer holding one document.
 */
public class DocumentResponse extends Response {
	/**
	 * A single object, not a list; read it only when hasError is false.
	 */
	public Document result;
}
