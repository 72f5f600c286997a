package ru.vellevan.bfm.task.responses;

import java.util.List;

import ru.vellevan.bfm.model.Blog;

/**
 * Answer holding the blog list.
 */
public class BlogResponse extends Response {
	/**
	 * Check hasError before reading; the list may be null then.
	 */
	public List<Blog> result;
}
