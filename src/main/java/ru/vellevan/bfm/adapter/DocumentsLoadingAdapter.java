/*
 * Shows exactly one progress row whatever the data: getCount is fixed at 1 over an empty backing
 * list, and getView inflates a fresh row on every call instead of reusing convertView.
 */
package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collections;

import ru.vellevan.bfm.R;

/**
 * Адаптер с единственной строкой прогресса, показываемый при подгрузке данных.
 * Разметка строки - res/layout/progress_row.xml.
 */
public class DocumentsLoadingAdapter extends ArrayAdapter {
    private static final String TAG = DocumentsLoadingAdapter.class.getSimpleName();

    private final Context context;

    public DocumentsLoadingAdapter(Context context) {
        super(context, R.layout.progress_row, Collections.emptyList());
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count does not depend on the empty backing list, so only getView should be relied
        // on, not getItem.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.e(TAG, "getView" + convertView);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent supplies its layout params; attachToRoot is false because the list view
        // adds the row itself.
        return inflater.inflate(R.layout.progress_row, parent, false);
    }
}
