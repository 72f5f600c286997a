package ru.vellevan.bfm.task.responses;

/**
 * Sign in answer: {"result": {"sid": "..."}}.
 */
public class SIDResponse extends Response {
	/**
	 * On an error, result may be null; check hasError before reading sid.
	 */
	public Result result;

	public static class Result {
		public String sid;
	}
}
