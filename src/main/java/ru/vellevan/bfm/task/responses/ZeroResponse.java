package ru.vellevan.bfm.task.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer without a result (its "result" is null and skipped); only the error tells whether the
 * call worked.
 */
@JsonIgnoreProperties("result")
public class ZeroResponse extends Response {
}
