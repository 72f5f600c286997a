/*
 * Binds DocumentDAO to the RubricDocument DAO cached in the shared database helper.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.RubricDocument;

public class RubricDocumentDAO extends DocumentDAO<RubricDocument> {
    public RubricDocumentDAO() {
        super(RmiDBHelper.getInstance().getRMIRubricDocumentDao());
    }
}
