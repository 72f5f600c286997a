package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.view.DocumentCellView;

/**
 * Адаптер избранных документов с использованием паттерна ViewHolder
 */
public class FavoriteDocumentListAdapter extends ArrayAdapter<Document> {

    private static final String TAG = "[BFM] FavoriteDocumentListAdapter";

    private final List<Document> data;
    private final ImageCache imageCache;

    public FavoriteDocumentListAdapter(Context context, List<Document> data, ImageCache imageCache) {
        super(context, R.layout.document_cell_view, data);
        this.data = data;
        this.imageCache = imageCache;
    }

    public List<Document> getData() {
        return this.data;
    }

    @Override
    public int getCount() {
        // При пустом списке показываем одну строку с оповещением
        return this.data.isEmpty() ? 1 : data.size();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View view;

        // Если список избранных пуст, выводим нотификационное оповещение
        if (data.isEmpty()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.text_notification_row, parent, false);
        } else {
            // Если список избранных не пуст, то обрабатываем его по стандартному сценарию
            DocumentHolder holder;

            // A null row builds a holder, and so does a recycled notification row, which has no
            // tag.
            if (row == null || row.getTag() == null) {
                row = new DocumentCellView(getContext());
                holder = new DocumentHolder(getContext(), (DocumentCellView) row, imageCache, Settings.getInstance(), DocumentDAO.DocumentParentType.Favorites);
                row.setTag(holder);
            } else {
                holder = (DocumentHolder) row.getTag();
            }

            final Document doc = getItem(position);
            holder.setDocument(doc);
            view = row;
        }
        return view;
    }
}
