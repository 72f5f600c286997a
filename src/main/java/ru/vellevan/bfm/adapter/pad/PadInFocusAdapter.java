/*
 * Feeds a ViewPager with one page per focus, showing its title and one or two document tiles
 * looked up by id through BestFocusDocumentDAO. Pages take a third of the pager width in portrait
 * and a quarter in landscape. Tapping a tile opens the focus's document details at that tile's
 * index, and a long press shows a popup anchored on the tile's title view. Each page is inflated
 * fresh and removed in destroyItem.
 */
package ru.vellevan.bfm.adapter.pad;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.BestFocusDocumentDAO;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.model.pad.ColumnItem;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.pad.PopupHelper;
import ru.vellevan.bfm.view.pad.ColumnViewItem;

public class PadInFocusAdapter extends PagerAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "[BFM] PadInFocusAdapter";
	
    private final List<Focus> focuses;
    private final Context context;
    private final boolean isPortrait;
    /**
     * Pages per screen width; for example, 4 in landscape gives each page 0.25 of the width.
     */
    private final float amountPerPage;

    public PadInFocusAdapter(Context context, List<Focus> focuses, boolean isPortrait) {
        this.focuses = focuses;
        this.context = context;
        this.isPortrait = isPortrait;
        if (isPortrait) {
            amountPerPage = 3;
        } else {
            amountPerPage = 4;
        }
    }

    @Override
    public int getCount() {
        return focuses.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final View view = View.inflate(context, R.layout.pad_focus_info, null);
        final Focus focus = this.focuses.get(position);

        final TextView title = (TextView) view
                .findViewById(R.id.pad_focus_info_title);

        final ViewGroup documentFrame = (ViewGroup) view
                .findViewById(R.id.pad_focus_info_document_frame);

        final ViewGroup documentFrameSecond = (ViewGroup) view.findViewById(R.id.pad_focus_info_document_frame_1);

        title.setText(focus.title);

        BestFocusDocumentDAO focusManager = new BestFocusDocumentDAO();

        // Index 0 is read without a length check, so each focus must have at least one document
        // id.
        handleDocument(focusManager, focus, focus.documentIds[0], documentFrame,
                0);
        
        // The second tile needs both the second frame in the inflated layout and exactly two ids.
        if (documentFrameSecond != null && focus.documentIds.length == 2) {
            handleDocument(focusManager, focus, focus.documentIds[1], documentFrameSecond,
                    1);
        }

        // Unlike the blog adapter, the page is attached only after its tiles are filled in.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        return 1f / amountPerPage;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) private void handleDocument(final BestFocusDocumentDAO focusManager, 
    		final Focus focus, int documentId, final ViewGroup documentFrame,
            final int pos) {
        // When the lookup finds no document, the frame stays empty and the tile gets no listeners.
        final Document document = focusManager.findByDocumentID(documentId);

        if (document != null) {
            final ColumnViewItem columnViewItem = new ColumnViewItem(context, new ColumnItem(document, 0));
            documentFrame.addView(columnViewItem);
            columnViewItem.loadImage();

            columnViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pos is the tile's index within the focus (0 or 1), sent with the focus id
                    // and the Focus parent type.
                    MainHelper.openDocumentDetailsPadFragment(context, focus, pos, focus.focusID, DocumentDAO.DocumentParentType.Focus);
                }
            });

            columnViewItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // The popup is anchored on the tile's docTitle view rather than on the whole
                    // tile, and returning true keeps a click from following the long press.
                    PopupHelper.showOnLongClickPopup(context, columnViewItem.docTitle, document, DocumentDAO.DocumentParentType.Focus);
                    return true;
                }
            });
        }
    }    

}
