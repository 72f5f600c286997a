/*
 * Feeds a document list into list rows, each row a DocumentCellView filled by a DocumentHolder
 * kept in the view's tag, so a recycled view reuses its holder. The adapter keeps the same list
 * object it hands to ArrayAdapter, so safeAddAll, sortData, clearFromPosition and updateDocuments
 * change what the list shows. None of them calls notifyDataSetChanged, so callers must notify
 * afterwards. Every holder created is remembered so release can detach them all.
 */
package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.view.DocumentCellView;

public class DocumentListAdapter extends ArrayAdapter<Document> {

    private Context context;
    private ImageCache imageCache;
    private DocumentDAO.DocumentParentType documentType;
    private List<Document> data;
    /**
     * Grows by one for each new row view that getView builds, not for each bind, so its size
     * tracks the number of distinct row views.
     */
    private HashSet<DocumentHolder> holdersSet;

    public List<Document> getData() {
        return data;
    }

    /**
     * Appends straight to the shared list; once release has set data to null it does nothing.
     */
    public void safeAddAll(List<Document> additionalData) {
        if (data != null) {
            data.addAll(additionalData);
        }
    }

    /**
     * Orders by Document's natural ordering; does nothing after release.
     */
    public void sortData() {
        if (data != null) {
            Collections.sort(data);
        }
    }

    public DocumentListAdapter(Context context, List<Document> data, ImageCache imageCache, DocumentDAO.DocumentParentType documentType) {
        super(context, R.layout.document_cell_view, data);
        this.context = context;
        this.data = data;
        this.imageCache = imageCache;
        this.documentType = documentType;
        this.holdersSet = new HashSet<>();
    }

    private DocumentHolder.OnSearchedFavoriteClickListener onSearchedFavoriteClickListener;

    public void setOnSearchedFavoriteClickListener(DocumentHolder.OnSearchedFavoriteClickListener onSearchedFavoriteClickListener) {
        this.onSearchedFavoriteClickListener = onSearchedFavoriteClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocumentHolder documentHolder;

        // Проверяем существование тэга на входящей вьюхе, по нему
        // должны ссылаться на DocumentHolder по контракту
        if (convertView != null && convertView.getTag() != null) {
            // Only views built below carry a tag, and that tag is always a DocumentHolder.
            documentHolder = (DocumentHolder) convertView.getTag();
        } else {
            // Covers both a missing view and a recycled view without a tag; either way a fresh
            // cell and holder are built.
            convertView = new DocumentCellView(context);
            documentHolder = new DocumentHolder(context, (DocumentCellView) convertView, imageCache, Settings.getInstance(), documentType);
            // Запоминаем холдер, чтобы освободить его в release()
            holdersSet.add(documentHolder);
            convertView.setTag(documentHolder);
        }

        final Document doc = getItem(position);

        documentHolder.setDocument(doc);
        // The holder's click handler reads this listener when clicked, so setting it after
        // setDocument still takes effect on the first tap.
        documentHolder.setOnSearchedFavoriteClickListener(this.onSearchedFavoriteClickListener);

        return convertView;
    }

    /**
     * Данный метод не использует привязку к дате, всё делается на прямую,
     * за счет позиции устарелых документов в массиве.
     *
     * @param pos указывает на позицию, начиная с которой мы выгрызаем массив.
     */
    public void clearFromPosition(int pos) {
        int removed = 0;
        // Removes every element from index pos to the end; pos of 0 or less removes nothing, so
        // the first element is always kept. Example: size 10, pos 7 removes indices 7, 8, 9
        // (removed = 3).
        if (pos > 0) {
            while (data.size() > pos) {
                removed++;
                data.remove(pos);
            }
        }

        Log.d("adapter", "[update] clearByDateBorder (" + pos + ") -> removed " + removed + " from index " + pos);
    }

    public void updateDocuments(List<Document> updated) {
        // A null or empty update list is logged and ignored.
        if (updated == null || updated.size() == 0) {
            Log.d("tag", "[update] DocumentListAdapter:updateDocuments failed - updated array is NULL or empty");
            return;
        }

        if (data != null) {
            Log.d("tag", "[update] DocumentListAdapter:updateDocuments (" + updated.size() + ")");
            // For each update, the first list entry with the same documentID receives its fields
            // via copyTo, so list objects keep their identity; updates with no match are dropped,
            // not added.
            for (Document document : updated) {
                for (Document d : data) {
                    if (d.documentID == document.documentID) {
                        Log.d("tag", "[update] DocumentListAdapter:updateDocuments: updating document in list, id: " + d.documentID);
                        document.copyTo(d);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Метод освобождения от пристегнутых объектов к узлам адаптера
     * в данном случае DocumentHolder отпускаем
     */
    public void release() {
        context = null;
        data = null;
        imageCache = null;
        documentType = null;
        // Each holder's release also clears its cell's favorites click listener.
        if (holdersSet != null) {
            for (DocumentHolder h : holdersSet) {
                h.release();
            }
            holdersSet.clear();
        }
        holdersSet = null;
    }
}
