package ru.vellevan.bfm.task.requests;

/**
 * Asks for the radio stream urls; it has no params.
 */
public class RadioRequest extends Request {

	public RadioRequest() {
		// Sends only the method name and the inherited id of 1.
		super("getRadio");
	}
}
