package ru.vellevan.bfm.task.responses;

import java.util.List;

import ru.vellevan.bfm.model.Focus;

/**
 * Answer holding the focus list.
 */
public class FocusResponse extends Response {
	/**
	 * Each focus carries at most the two documents FocusRequest asks for.
	 */
	public List<Focus> result;
}
