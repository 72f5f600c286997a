package ru.vellevan.bfm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

import ru.vellevan.bfm.adapter.interfaces.ZoomUpdater;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.details.DetailFragment;
import ru.vellevan.bfm.fragment.details.DocumentDetailFragment;
import ru.vellevan.bfm.model.Document;

/**
 * Base pager adapter for document detail pages. Pages 0..documents.size()-1 show documents; when
 * dynamicLoadMore is set, one extra trailing page triggers loading more documents.
 */
public abstract class DetailsAdapter<T extends DetailFragment> extends FragmentPagerAdapter implements ZoomUpdater {
    protected static final String TAG = "[BFM] DetailsAdapter";

    private FragmentManager fm;

    /**
     * Список документов, используемый адаптером.
     */
    protected List<Document> documents;
    /**
     * Является флагом включения/отключением виртуальной страницы(не позицию, а страницу),
     * отвечающей за динамическую подгрузку документов.
     */
    private final boolean dynamicLoadMore;

    /**
     * По нему DocumentDetailFragment понимает,
     * какую команду ему дать на дополнительную подгрузку документов.
     */
    protected DocumentDAO.DocumentParentType documentParentType;
    /**
     * The load-more page created by getItem; notifyDataSetChanged hands it the document that
     * arrives at its position, then clears this field.
     */
    protected DocumentDetailFragment boundaryEmptyItem;
    protected int boundaryEmptyItemPosition;

    /**
     * Контейнер, хранящий все ранее созданные нами объекты фрагментов,
     * чтобы их можно было освобождать в методе {@link DetailsAdapter#destroyItem(android.view.ViewGroup, int, Object)}
     */
    protected SparseArray<T> map;

    public DetailsAdapter(FragmentManager fm, List<Document> data, boolean dynamicLoadMore, DocumentDAO.DocumentParentType documentParentType) {
        super(fm);
        this.fm = fm;
        Log.d(TAG, "[adapter] Adapter was created, hash: " + this.hashCode());
        this.documents = data;
        this.dynamicLoadMore = dynamicLoadMore;
        this.documentParentType = documentParentType;
        this.map = new SparseArray<>();
    }

    /**
     * В обязанности менеджера входит получение/создание Fragment'ов по позиции.
     * В описании процесса получения Fragment'а,
     * есть метод {@link android.support.v4.app.FragmentPagerAdapter#instantiateItem(android.view.ViewGroup, int)},
     * который кеширует Fragment'ы при создании.
     * <p/>
     * instantiateItem имеет приоритет над getItem:
     * изначально вызывается instantiate,
     * если там результат не получен, диспатчится в getItem,
     * получение номера активной вкладки и получение экземпляра фрагмента по ней.
     * <p/>
     * Мы переопределяем родительский метод instantiateItem, чтобы в дальнейшем иметь к нему доступ через {@link #map}.
     */
    public InstantiateListnener instantiateListnener;

    public void setInstantiateListnener(InstantiateListnener listener) {
        this.instantiateListnener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast is unchecked: it holds only if subclasses return T from getItem and
        // getMoreItem.
        T instaneatedFragment = (T) super.instantiateItem(container, position);
        // Кешируем фрагмент
        map.put(position, instaneatedFragment);

        // The listener fires only for document pages, never for the trailing load-more page.
        if (position < documents.size() && instantiateListnener != null) {
            instantiateListnener.onInstantiate(position);
        }
        Log.d(TAG, "[fragment] DetailsAdapter(" + this.hashCode() + "): instantiateItem (" + instaneatedFragment.hashCode() + ")" + position);
        return instaneatedFragment;
    }

    public interface InstantiateListnener {
        void onInstantiate(int position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TAG, "[fragment] destroyItem pos: " + position);
        // Only fragments cached by instantiateItem are released here; the entry is removed so
        // release() will not release it a second time.
        T item = map.get(position);
        if (item != null) {
            item.release();
            map.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * Метод, отзывающийся на {@link android.support.v4.view.PagerAdapter#notifyDataSetChanged()}.
     *
     * @return PagerAdapter.POSITION_NONE
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on each
        // notifyDataSetChanged, so the load-more page is rebuilt once documents grow.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment item;
        // Если позиция страницы все еще в пределах документов, то берем уже созданный фрагмент
        if (position < documents.size()) {
            // Returns whatever instantiateItem cached, which may be null for a position not yet
            // instantiated.
            item = map.get(position);
        } else {
            // В противном случае мы создаем Fragment, отвечающий за обработку подгрузки документов.
            boundaryEmptyItemPosition = position;
            item = getMoreItem();
        }
        return item;
    }

    protected abstract T getMoreItem();

    /**
     * Возвращает количество страниц, присутствующих в ViewPager
     */
    @Override
    public int getCount() {
        // A null list counts as zero pages, but getItem and instantiateItem call documents.size()
        // directly and need a non-null list.
        int count = documents != null ? documents.size() : 0;
        if (dynamicLoadMore) {
            // если отсутствует возможность подгружать документы,
            // значит нет смысла добавлять ещё одну страницу
            count += 1;
        }
        return count;
    }

    /**
     * Возобновляет работу фрагмента, если это потребуется
     */
    public void resumeCurrentPage(int position) {
        // Positions the pager has not instantiated, or has destroyed, are skipped.
        if (map.get(position) != null) {
            map.get(position).onResume();
        }
    }

    /**
     * Возвращает список данных, используемых адаптером.
     */
    public List<Document> getData() {
        return this.documents;
    }

    /**
     * Если на месте страницы подгрузки теперь есть документ,
     * передаем его этой странице перед обновлением.
     */
    @Override
    public void notifyDataSetChanged() {
        // Example: with 10 documents the load-more page sits at position 10; once 20 are loaded,
        // 10 < 20, so it receives documents.get(10) before the refresh.
        if (this.boundaryEmptyItem != null && this.boundaryEmptyItemPosition < documents.size()) {
            this.boundaryEmptyItem.setDocument(this.documents.get(this.boundaryEmptyItemPosition));
            this.boundaryEmptyItem = null;
        }
        super.notifyDataSetChanged();
    }

    public void release() {
        Log.d(TAG, "[fragment] [BFM] DetailsAdapter(" + this.hashCode() + "): release()");
        // Every cached fragment is released. Afterwards map and documents are null, so any further
        // adapter call would throw.
        for (int i = 0; i < map.size(); i++) {
            Log.d(TAG, "[fragment] adapter: release position " + map.keyAt(i));
            map.get(map.keyAt(i)).release();
        }
        map.clear();
        map = null;
        documents = null;
        documentParentType = null;
        instantiateListnener = null;
    }

    @Override
    public void decreaseFontSize() {
        if (!canDecreaseFontSize()) return;
        // The scale moves in steps of 0.1, and every live fragment is told to apply the change.
        DetailFragment.saveFontScale(DetailFragment.getFontScale() - 0.1F);
        for (int i = 0; i < map.size(); i++) {
            map.get(map.keyAt(i)).decreaseFontSize();
        }
    }

    @Override
    public void increaseFontSize() {
        if (!canIncreaseFontSize()) return;
        DetailFragment.saveFontScale(DetailFragment.getFontScale() + 0.1F);
        for (int i = 0; i < map.size(); i++) {
            map.get(map.keyAt(i)).increaseFontSize();
        }
    }

    @Override
    public boolean canDecreaseFontSize() {
        // The check runs before the step, so a scale of 0.5 can still go down to 0.4. The increase
        // bound lets 1.5 go up to 1.6 the same way.
        return DetailFragment.getFontScale() >= 0.5F;
    }

    @Override
    public boolean canIncreaseFontSize() {
        return DetailFragment.getFontScale() <= 1.5F;
    }
}
