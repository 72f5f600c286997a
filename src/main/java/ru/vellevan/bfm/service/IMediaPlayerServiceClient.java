package ru.vellevan.bfm.service;

/**
 * The one client MediaPlayerService reports to: start and end of player preparation, and errors.
 * The client id tells the radio (1) from the podcast (2).
 */
public interface IMediaPlayerServiceClient {
    void onInitializePlayerStart(String message);

    void onInitializePlayerSuccess();

    void onError();

    int getClientId();
}
