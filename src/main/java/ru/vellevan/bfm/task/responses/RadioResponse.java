package ru.vellevan.bfm.task.responses;

import ru.vellevan.bfm.model.Radio;

/**
 * Answer holding the radio stream urls.
 */
public class RadioResponse extends Response {
	/**
	 * One object holding the stream urls, not a list; check hasError first.
	 */
	public Radio result;
}
