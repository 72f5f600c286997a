/*
 * Supplies the date, title and read state that one navigation list row shows.
 */
package ru.vellevan.bfm.view.interfaces;

public interface INavigationItem {

	String getNavigationDate();
	String getNavigationTitle();
	boolean isReaded();
}
