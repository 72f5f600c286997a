package ru.vellevan.bfm.fragment.interfaces;

import ru.vellevan.bfm.fragment.pad.RubricPagerAdapter;

/**
 * Lets the section pager refresh a fragment, switch its periodic update on and off, and read its
 * refresh state.
 */
public interface IDocumentsUpdate {

    /** Обновляет данные фрагмента */
    void updateList();

    /** Включает регулярное обновление фрагмента (Сетки или списка). */
    void initRegularUpdate();

    /** Отключает регулярное обновление фрагмента (Сетки или списка). */
    void stopRegularUpdate();

    /**
     * Идет ли сейчас обновление данных, переданное в RubricPagerItemInfo с помощью
     * {@link #setPagerItemInfo(RubricPagerAdapter.RubricPagerItemInfo)}
     */
    boolean isBeingRefresh();

    /**
     * Установка элемента ({@link RubricPagerAdapter.RubricPagerItemInfo}) из пэйджера разделов, через который
     * передается статус обновления фрагмента
     *
     * @param itemInfo элемент из разделов
     */
    void setPagerItemInfo(RubricPagerAdapter.RubricPagerItemInfo itemInfo);

    /**
     * Returns the rubric this fragment shows; blog and focus fragments return the service values
     * -98 and -99.
     */
    int getRubricId();
}
