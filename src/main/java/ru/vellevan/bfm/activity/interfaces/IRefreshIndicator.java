package ru.vellevan.bfm.activity.interfaces;

/**
 * Управление простым прогрессом обновления в заголовке фрагмента
 */
public interface IRefreshIndicator {

    /**
     * Обновление началось
     * Показать бегунок
     * @param menuItemId ID итема в меню, из которого надо убрать кнопку.
     */
    public void onRefreshStart(int menuItemId);

    /**
     * Обновление завершено
     * Скрыть бегунок
     * @param menuItemId ID итема в меню, в которое надо вернуть кнопку = положение до вызова onRefreshStart
     */
    public void onRefreshFinished(int menuItemId);

}
