package ru.vellevan.bfm.task.requests;

/**
 * Base of the API requests: the method name and the call id that ApiTask puts around the params.
 */
public abstract class Request {
	public String method;
	/**
	 * Every call sends id 1 unless a caller changes this public field.
	 */
	public int id = 1;

	protected Request(String method) {
		this.method = method;
	}
}
