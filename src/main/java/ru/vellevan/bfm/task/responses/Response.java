package ru.vellevan.bfm.task.responses;

import ru.vellevan.bfm.model.ErrorApi;

/**
 * Base of the API answers: {"result": ..., "error": null | {"code", "message"}}; subclasses
 * declare the result.
 */
public abstract class Response {
	public ErrorApi error;

	/**
	 * Failure is decided by error alone, never by a null result.
	 */
	public boolean hasError() {
		return error != null;
	}
}
