/*
 * Serializable value holder: clearAllOldData defaults to false, needRemove to 0 and deleteBorder
 * to -1.
 */
package ru.vellevan.bfm.service.utils;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean clearAllOldData = false;
    public int needRemove = 0;
    public int deleteBorder = -1;

}
