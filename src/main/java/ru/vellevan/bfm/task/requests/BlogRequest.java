package ru.vellevan.bfm.task.requests;

/**
 * Asks for the blogs with the ids of their two newest documents (Blog keeps at most two).
 */
public class BlogRequest extends Request {
	public boolean documents = true;
	public int documentsLimit = 2;
	public String documentsSortBy = "PublicationTime";

	public BlogRequest() {
		super("getBlogs");
	}
}
