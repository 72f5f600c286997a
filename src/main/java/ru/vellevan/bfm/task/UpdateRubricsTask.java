/*
 * Extends the rubrics request so that a successful parse replaces all stored rubrics with the
 * received list, and then returns the response unchanged. The clearing and the inserts run inside
 * one batch call on the rubric DAO, so they form a single unit of work. A null response or a null
 * result list leaves the stored rubrics as they were.
 */
package ru.vellevan.bfm.task;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import ru.vellevan.bfm.dao.RubricDAO;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.task.api.GetRubricsTask;
import ru.vellevan.bfm.task.responses.RubricsResponse;

public abstract class UpdateRubricsTask extends GetRubricsTask {

    private static final String TAG = UpdateRubricsTask.class.getSimpleName();

    @Override
    protected RubricsResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
        RubricsResponse result = super.asyncProcess(parser, mapper);
        // The response itself can be null, and a response can arrive without a result list; in
        // both cases nothing is written.
        if (result != null && result.result != null) {
            final RubricDAO rubricDAO = new RubricDAO();
            // The list is copied into a final local so that the anonymous Callable can read it.
            final List<Rubric> rubricList = result.result;
            rubricDAO.callBatchTasks(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    // The table is cleared first, so rubrics missing from this response do not
                    // stay in storage.
                    rubricDAO.clearAllData();
                    for (Rubric r : rubricList) {
                        rubricDAO.create(r);
                    }
                    return null;
                }
            });
        }

        return result;
    }
}
