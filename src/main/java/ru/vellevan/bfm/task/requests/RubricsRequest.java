package ru.vellevan.bfm.task.requests;

/**
 * Asks for the rubric list only; no documents of the rubrics are wanted.
 */
public class RubricsRequest extends Request {
	/**
	 * A limit of 0 is sent so that no documents come with the rubrics.
	 */
	public int documentsLimit = 0;

	public RubricsRequest() {
		super("getRubrics");
	}
}
