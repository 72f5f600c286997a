/*
 * Binds the generic BaseDAO to the Rubric DAO cached in the shared database helper.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.Rubric;

public class RubricDAO extends BaseDAO<Rubric> {
    public RubricDAO() {
        super(RmiDBHelper.getInstance().getRMIRubricDao());
    }
}
