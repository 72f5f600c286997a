/*
 * Receives navigation list events: the tapped row position, and a request to fetch more documents.
 */
package ru.vellevan.bfm.view.interfaces;

public interface NavigationListener {

	void moveToPosition(int position);
	void loadNextDocuments();
}
