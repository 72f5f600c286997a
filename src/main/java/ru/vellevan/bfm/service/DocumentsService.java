package ru.vellevan.bfm.service;

/**
 * The phone's name for the documents service: the same work as PadDocumentsService, plus the
 * fixed last-update date that Document uses in place of the stored ones when test mode is on.
 */
public class DocumentsService extends PadDocumentsService {

    public static final boolean TEST_DATE_MODE = false;
    public static final String TEST_DATE = "2014-03-05T09:07";

}
