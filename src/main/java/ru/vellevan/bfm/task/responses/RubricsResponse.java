package ru.vellevan.bfm.task.responses;

import java.util.List;

import ru.vellevan.bfm.model.Rubric;

/**
 * Answer holding the rubric list.
 */
public class RubricsResponse extends Response {
	/**
	 * The rubrics come without documents, because RubricsRequest sends a limit of 0.
	 */
	public List<Rubric> result;
}
