package ru.vellevan.bfm.model;

/*
    Модель для проблемы на стороне api.
 */
public class ErrorApi {

    /**
     * Error code as the api returns it.
     */
    public int code;
    public String message;

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
