/*
 * A base DAO for Blog rows, using the Blog DAO from the RmiDBHelper singleton.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.Blog;

public class BlogDAO extends BaseDAO<Blog> {

	public BlogDAO() {
		super(RmiDBHelper.getInstance().getRMIBlogDao());
	}

}
