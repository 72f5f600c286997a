package ru.vellevan.bfm.fragment.interfaces;

/**
 * Implemented by fragments that handle the back button themselves.
 */
public interface IBackFragment {

    /** Выполняет действие при нажатии кнопки назад */
    void onBack();

}
