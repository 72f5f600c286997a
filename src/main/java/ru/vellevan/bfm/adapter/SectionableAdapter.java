package ru.vellevan.bfm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List of grid rows over sectioned data. Each section's items are laid out in rows of as many items
 * as the row layout's item holder has children; the section's first row shows its header.
 * Subclasses fill their data in their constructor and then set {@link #sectionsCount}; this class
 * asks them nothing before that.
 */
public abstract class SectionableAdapter extends BaseAdapter {

    private static final String TAG = "[BFM] SectionableAdapter";

    /**
     * Number of sections the rows are built from, set by the subclass whenever its data changes.
     */
    protected int sectionsCount;

    private final LayoutInflater inflater;
    private final int rowLayout;
    private final int headerId;
    private final int itemHolderId;
    private final int itemsInRow;

    /**
     * @param rowLayout    layout of one row, holding the header text view and the item holder
     * @param headerId     id of the section header TextView in the row
     * @param itemHolderId id of the ViewGroup whose children are the row's item views
     * @param mode         row mode; the app uses only 0, a fixed number of items in every row
     */
    public SectionableAdapter(LayoutInflater inflater, int rowLayout, int headerId, int itemHolderId, int mode) {
        this.inflater = inflater;
        this.rowLayout = rowLayout;
        this.headerId = headerId;
        this.itemHolderId = itemHolderId;
        itemsInRow = ((ViewGroup) inflater.inflate(rowLayout, null).findViewById(itemHolderId)).getChildCount();
    }

    protected abstract int getDataCount();

    protected abstract int getSectionsCount();

    protected abstract int getCountInSection(int section);

    /**
     * @return the section of the item at this index of all the data
     */
    protected abstract int getTypeFor(int position);

    protected abstract String getHeaderForSection(int section);

    /**
     * Binds one item view of a row to the item at this index of all the data.
     */
    protected abstract void bindView(View item, int position);

    /**
     * Called for every row after its items are bound.
     */
    protected void customizeRow(int row, View rowView) {
    }

    private int getRowsInSection(int section) {
        return (getCountInSection(section) + itemsInRow - 1) / itemsInRow;
    }

    @Override
    public int getCount() {
        int rows = 0;
        for (int i = 0; i < sectionsCount; i++) {
            rows += getRowsInSection(i);
        }
        return rows;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);

        // Finds the row's section, its row within that section and the index of its first item.
        int section = 0;
        int rowInSection = position;
        int firstItem = 0;
        while (rowInSection >= getRowsInSection(section)) {
            rowInSection -= getRowsInSection(section);
            firstItem += getCountInSection(section);
            section++;
        }
        firstItem += rowInSection * itemsInRow;

        TextView header = (TextView) row.findViewById(headerId);
        header.setText(getHeaderForSection(section));
        header.setVisibility(rowInSection == 0 ? View.VISIBLE : View.GONE);

        // Places left over in a section's last row stay empty but keep the grid aligned.
        ViewGroup holder = (ViewGroup) row.findViewById(itemHolderId);
        for (int i = 0; i < itemsInRow; i++) {
            View item = holder.getChildAt(i);
            int index = firstItem + i;
            if (index < getDataCount() && getTypeFor(index) == section) {
                item.setVisibility(View.VISIBLE);
                bindView(item, index);
            } else {
                item.setVisibility(View.INVISIBLE);
            }
        }

        customizeRow(position, row);
        return row;
    }
}
