/*
 * A list cell for one document: title, publication time, progress view, favourites icon with a
 * separate click area, and a thumbnail in a right-hand container. The constructors inflate the
 * layout and look up the children. Callers then fill them through the getters and switch between
 * the greyed look of blur and the look restored by normal. defaultState resets the thumbnail area.
 * The right container is visible only when the thumbnail or the progress view is.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.vellevan.bfm.R;

public class DocumentCellView extends RelativeLayout {

    private TextView title;
    private TextView time;
    private View progress;
    private TextView favoritesIcon;
    private View favoritesClickArea;
    private ImageView thumbnail;
    private LayoutInflater inflater;
    private View root;
    private View right;

    public DocumentCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public DocumentCellView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public DocumentCellView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context c) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.document_cell_view, this, true);

        title = (TextView) findViewById(R.id.document_cell_title);
        time = (TextView) findViewById(R.id.document_cell_publication_time);
        progress = findViewById(R.id.document_cell_progress);
        favoritesIcon = (TextView) findViewById(R.id.document_cell_favorites_icon);
        favoritesClickArea = findViewById(R.id.document_cell_favorites_click_area);
        thumbnail = (ImageView) findViewById(R.id.document_cell_thumbnail);
        root = findViewById(R.id.document_cell_root);
        right = findViewById(R.id.document_cell_right_place);
    }

    /**
     * No blur is applied: the text turns grey and the thumbnail becomes greyscale through a
     * saturation of 0.
     */
    public void blur() {
        int gray = getResources().getColor(R.color.gray);
        title.setTextColor(gray);
        time.setTextColor(gray);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        thumbnail.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * Undoes blur by putting back the selector color state lists and removing the thumbnail's
     * color filter.
     */
    public void normal() {
        title.setTextColor(getResources().getColorStateList(R.drawable.text_dark_selector));
        time.setTextColor(getResources().getColorStateList(R.drawable.text_pink_selector));
        thumbnail.clearColorFilter();
    }

    /**
     * Hides both the thumbnail and the progress view, which also hides the right container. The
     * background color and the non-clickable thumbnail apply once the area is shown again.
     */
    public void defaultState() {
        right.setBackgroundColor(getResources().getColor(R.color.image_progress_background));
        thumbnail.setClickable(false);
        setShowImageAndProgress(false, false);
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getTime() {
        return time;
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    public View getProgress() {
        return progress;
    }

    public TextView getFavoritesIcon() {
        return favoritesIcon;
    }

    /**
     * Trace: (false, true) shows only the progress view, and the right container stays visible.
     * (false, false) hides the container as well.
     */
    public void setShowImageAndProgress(boolean showImage, boolean showProgress) {
        thumbnail.setVisibility(showImage ? VISIBLE : GONE);
        progress.setVisibility(showProgress ? VISIBLE : GONE);
        right.setVisibility(showImage || showProgress ? VISIBLE : GONE);
    }

    /**
     * The listener goes on the click area view, not on the icon returned by getFavoritesIcon.
     */
    public void setFavoritesOnClickListener(OnClickListener listener) {
        favoritesClickArea.setOnClickListener(listener);
    }
}
