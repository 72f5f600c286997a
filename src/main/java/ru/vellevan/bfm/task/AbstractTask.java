/*
 * Base for the app's AsyncTask subclasses that adds an execution status, which starts as OK and
 * stays so until a caller sets another value.
 */
package ru.vellevan.bfm.task;

import android.os.AsyncTask;

public abstract class AbstractTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public enum ExecutionStatus {
    	OK,
    	ConnectionFailure
    }
    
    private ExecutionStatus executionStatus = ExecutionStatus.OK;

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(ExecutionStatus executionStatus) {
        this.executionStatus = executionStatus;
    }
}
