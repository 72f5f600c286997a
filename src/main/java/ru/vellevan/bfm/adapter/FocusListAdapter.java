/*
 * Shows each Focus as a row with a title and up to two document cells. A row is inflated once with
 * its two DocumentCellViews, separators and DocumentHolders, and the holder object is kept in the
 * tag for recycling. Each bind looks the documents up by ID through BestFocusDocumentDAO, hides
 * cells that get no document, and sets clicks: the title opens the focus document list and a cell
 * opens the detail pager at that document. The context must be an Activity that implements
 * FragmentNavigation, since it is cast to both.
 */
package ru.vellevan.bfm.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.BestFocusDocumentDAO;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.view.DocumentCellView;

public class FocusListAdapter extends ArrayAdapter<Focus> {

    private final List<Focus> data;
    private final int layoutID;
    private final ImageCache imageCache;
    private final Fragment parentFragment;

    /**
     * The two document rows are the same view objects that the two DocumentHolders fill, so hiding
     * a row hides that holder's content.
     */
    private static class FocusHolder {
        public TextView focusTitleTextView;
        public LinearLayout focusTitleLayout;
        public DocumentHolder firstDocumentHolder;
        public DocumentHolder secondDocumentHolder;
        public View firstDocumentRow;
        public View secondDocumentRow;
    }

    private static final String TAG = "[BFM] FocusListAdapter";

    public FocusListAdapter(Context context, List<Focus> data, Fragment parentFragment, ImageCache imageCache) {
        super(context, R.layout.focus_row, data);
        this.data = data;
        this.parentFragment = parentFragment;
        this.layoutID = R.layout.focus_row;
        this.imageCache = imageCache;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        FocusHolder holder;
        LinearLayout focusTileLayout;

        // Создаем строку фокуса с двумя ячейками документов
        if (row == null) {
            // The cast means the constructor's context must be an Activity.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(layoutID, parent, false);

            // The container gets separator, cell, separator, cell in that order, so each cell sits
            // below a 1-pixel line.
            focusTileLayout = (LinearLayout) row.findViewById(R.id.focusItem);
            DocumentCellView firstDocumentRow = new DocumentCellView(getContext());
            DocumentCellView secondDocumentRow = new DocumentCellView(getContext());

            // Разделители необходимы для того, чтобы поделить пополам сближенные документы
            focusTileLayout.addView(createSeparator());
            focusTileLayout.addView(firstDocumentRow);
            focusTileLayout.addView(createSeparator());
            focusTileLayout.addView(secondDocumentRow);
            holder = new FocusHolder();

            holder.focusTitleTextView = (TextView) row.findViewById(R.id.focusTitleTxt);
            holder.focusTitleLayout = (LinearLayout) row.findViewById(R.id.focusTitleLayout);

            holder.firstDocumentRow = firstDocumentRow;
            holder.secondDocumentRow = secondDocumentRow;

            holder.firstDocumentHolder = new DocumentHolder(getContext(), firstDocumentRow, imageCache, Settings.getInstance(), DocumentDAO.DocumentParentType.Focus);
            holder.secondDocumentHolder = new DocumentHolder(getContext(), secondDocumentRow, imageCache, Settings.getInstance(), DocumentDAO.DocumentParentType.Focus);
            row.setTag(holder);
        } else {
            holder = (FocusHolder) row.getTag();
        }

        // Fails with a ClassCastException when the context does not implement FragmentNavigation.
        final FragmentNavigation navigation = (FragmentNavigation) getContext();
        final Focus focusItem = data.get(position);

        holder.focusTitleTextView.setText(focusItem.title);
        // Set again on every bind so a recycled row opens the focus it currently shows.
        holder.focusTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigation.showFocusDocumentListByFilterID(focusItem.focusID, parentFragment, focusItem.title, true);
            }
        });

        // Наполняем Focus данными
        BestFocusDocumentDAO bfdDAO = new BestFocusDocumentDAO();
        // documentIds[0] is read unconditionally, so each focus needs at least one ID; the second
        // ID is read only when the array holds exactly two, so a length of 1 or 3 or more leaves
        // the second cell hidden.
        Document bestDocument1 = bfdDAO.findByDocumentID(focusItem.documentIds[0]);
        Document bestDocument2 = null;

        if (focusItem.documentIds.length == 2) {
            bestDocument2 = bfdDAO.findByDocumentID(focusItem.documentIds[1]);
        }

        // A document that is not found hides its cell, so a recycled row shows no document from
        // another focus.
        holder.firstDocumentRow.setVisibility(bestDocument1 != null ? View.VISIBLE : View.GONE);
        holder.secondDocumentRow.setVisibility(bestDocument2 != null ? View.VISIBLE : View.GONE);
        // Only a found document gets a fresh click listener; a hidden cell keeps its old one, but
        // as GONE it cannot be tapped.
        if (bestDocument1 != null) {
            // Устанавливаем на вьюху событие по нажатию, осуществляющее переход к документу
            initDocumentRow(holder.firstDocumentRow, bestDocument1, focusItem);
            holder.firstDocumentHolder.setDocument(bestDocument1);
        }

        if (bestDocument2 != null) {
            initDocumentRow(holder.secondDocumentRow, bestDocument2, focusItem);
            holder.secondDocumentHolder.setDocument(bestDocument2);
        }

        return row;
    }

    /**
     * Creates a new view each call, so it belongs only in row creation; calling it per bind would
     * add more lines to a reused row.
     */
    private View createSeparator() {
        View separator = new View(getContext());
        // The height of 1 is in raw pixels, not dp.
        separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        separator.setBackgroundColor(getContext().getResources().getColor(R.color.menu_separator));
        return separator;
    }

    /**
     * Устанавливает внешний вид блока документной ячейки
     */
    private void initDocumentRow(View documentRow, final Document d, final Focus focusItem) {
        final FragmentNavigation navigation = (FragmentNavigation) getContext();

        // The selector drawable gives the cell its pressed feedback.
        documentRow.setBackgroundResource(R.drawable.document_selector);
        documentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the focus's documents in the detail pager starting at the clicked
                // document, replacing the screen from parentFragment.
                DocumentDetailListFragment fragment = new DocumentDetailListFragment
                        .Builder(focusItem.focusID, DocumentDAO.DocumentParentType.Focus)
                        .setInitDocumentId(d.documentID)
                        .build();
                navigation.showDetailDocument(parentFragment, fragment);
            }
        });
    }
}
