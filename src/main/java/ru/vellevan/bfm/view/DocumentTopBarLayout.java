/*
 * Builds the top bar shown above a document and wires its buttons to the document, a ZoomUpdater
 * and the fragment manager. The attribute constructor picks a tablet or phone layout and inflates
 * it into this view. init then finds the buttons and sets their handlers. Font-size buttons step
 * the ZoomUpdater and grey themselves out at its limits. The favorites button is coloured by
 * whether the favorites DAO finds the document. release clears the listeners set in init and drops
 * the document and zoom references.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.interfaces.ZoomUpdater;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.FavoritesDocumentDAO;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.fragment.base.RadioFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.view.interfaces.OnDoubleAvoidClickListener;

/**
 * Top bar shown above a document: font size, favorites, share, and on phones back and radio. Call
 * setDocument, setZoomUpdater and setDocumentParentType before init, which reads all three.
 */
public class DocumentTopBarLayout extends RelativeLayout {

    /**
     * Looked up in init, but it gets a click handler only on phones, where it opens the radio
     * screen.
     */
    public View radioButton;
    private static final String TAG = "DocumentTopBarFragment";
    public Button increaseFontSizeButton;
    public Button decreaseFontSizeButton;
    public Button favoritesButton;
    public Button shareButton;
    public Button backButton;
    /**
     * Found in the constructor rather than in init, so setOnCloseClickListener can be used before
     * init has run.
     */
    public View closeButton;

    /**
     * Set from R.bool.is_tablet in the attribute constructor. It picks the layout and decides
     * whether init wires back and radio.
     */
    private boolean isPad;

    private Document document;
    private DocumentDAO.DocumentParentType documentParentType;
    private ZoomUpdater zoomUpdater;

    public DocumentTopBarLayout(Context context) {
        super(context);
    }

    public DocumentTopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // A boolean resource can differ by device configuration, so the same class serves both the
        // tablet and the phone layout.
        isPad = context.getResources().getBoolean(R.bool.is_tablet);
        int layoutID = isPad ? R.layout.pad_document_top_bar : R.layout.document_top_bar_fr;

        // Passing this as root attaches the inflated children here, which is what lets the
        // findViewById calls below and in init see them.
        inflate(context, layoutID, this);

        closeButton = findViewById(R.id.top_bar_close_button);
    }

    public void init(Context context) {
        increaseFontSizeButton = (Button) findViewById(R.id.increaseFontSizeBtn);
        decreaseFontSizeButton = (Button) findViewById(R.id.decreaseFontSizeBtn);
        favoritesButton = (Button) findViewById(R.id.favoritesBtn);
        shareButton = (Button) findViewById(R.id.shareBtn);
        backButton = (Button) findViewById(R.id.backBtn);
        radioButton = findViewById(R.id.top_bar_radio_button);

        // On tablets, back and radio get no handler here; callers can still set the back handler
        // through setOnBackClickListener.
        if (!isPad){
            // Pops the activity's fragment back stack at once; the cast requires the view's
            // context to be a FragmentActivity.
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FragmentActivity)getContext()).getSupportFragmentManager().popBackStackImmediate();
                }
            });
            radioButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // add rather than replace keeps the current fragment under the radio screen.
                    // addToBackStack lets the back button remove it again.
                    ft.add(R.id.mainFrame, new RadioFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }

        shareButton.setOnClickListener(new OnDoubleAvoidClickListener(new OnShareClickListener()));

        FavoritesDocumentDAO favoritesDocumentDAO = new FavoritesDocumentDAO();
        // Reads document.documentID, so setDocument must come first. A found record gives pink, a
        // null result gives black.
        favoritesButton.setTextColor(getContext().getResources().getColor(favoritesDocumentDAO.findByDocumentID(document.documentID) != null ? R.color.pink : R.color.black));
        favoritesButton.setOnClickListener(new DocumentDetailListFragment.OnFavoriteClickListener(document, favoritesButton, getContext(), documentParentType));

        increaseFontSizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After one step up, a step down is always possible again, so the decrease button
                // is re-enabled whatever the limit check says.
                zoomUpdater.increaseFontSize();
                if (!zoomUpdater.canIncreaseFontSize()) {
                    disableIncreaseFontButton();
                }
                decreaseFontSizeButton.setClickable(true);
                decreaseFontSizeButton.setTextColor(Color.BLACK);
            }
        });

        decreaseFontSizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the increase handler: step down, grey this button at the lower limit,
                // re-enable increase.
                zoomUpdater.decreaseFontSize();
                if (!zoomUpdater.canDecreaseFontSize()) {
                    disableDecreaseFontButton();
                }
                increaseFontSizeButton.setClickable(true);
                increaseFontSizeButton.setTextColor(Color.BLACK);
            }
        });

        // These checks come after the listeners are set because setOnClickListener makes a view
        // clickable again. Run earlier, a document opened at a size limit would leave its greyed
        // button still clickable.
        if (!zoomUpdater.canIncreaseFontSize()) {
            disableIncreaseFontButton();
        }
        if (!zoomUpdater.canDecreaseFontSize()) {
            disableDecreaseFontButton();
        }
    }

    /**
     * Greys the text with the text_gray resource and stops clicks. The click handlers undo this
     * with Color.BLACK and setClickable(true).
     */
    public void disableIncreaseFontButton() {
        increaseFontSizeButton.setTextColor(getResources().getColor(R.color.text_gray));
        increaseFontSizeButton.setClickable(false);
    }

    public void disableDecreaseFontButton() {
        decreaseFontSizeButton.setTextColor(getResources().getColor(R.color.text_gray));
        decreaseFontSizeButton.setClickable(false);
    }

    /**
     * Replaces the back handler that init sets on phones. backButton is assigned only in init, so
     * this must be called after it.
     */
    public void setOnBackClickListener(OnClickListener l){
        backButton.setOnClickListener(l);
    }

    public void setOnCloseClickListener(OnClickListener l){
        closeButton.setOnClickListener(l);
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setZoomUpdater(ZoomUpdater zoomUpdater) {
        this.zoomUpdater = zoomUpdater;
    }

    public void setDocumentParentType(DocumentDAO.DocumentParentType documentParentType) {
        this.documentParentType = documentParentType;
    }

    public String getTagValue() {
        return TAG;
    }

    /**
     * Checks both the context and document because release sets document to null. A click that
     * arrives after release then does nothing.
     */
    private class OnShareClickListener implements OnClickListener {


        @Override
        public void onClick(View v) {
            if (getContext() != null && document != null) {
                MainHelper.shareDocument(document, getContext());
            }
        }
    }

    /**
     * The null checks let this run even if init never ran. To reuse the bar afterwards, the
     * setters and init must be called again.
     */
    public void release(){
        if (increaseFontSizeButton != null){
            increaseFontSizeButton.setOnClickListener(null);
        }
        if (decreaseFontSizeButton != null){
            decreaseFontSizeButton.setOnClickListener(null);
        }
        if (favoritesButton != null){
            favoritesButton.setOnClickListener(null);
        }
        if (shareButton != null){
            shareButton.setOnClickListener(null);
        }
        if (backButton != null){
            backButton.setOnClickListener(null);
        }
        if (radioButton != null){
            radioButton.setOnClickListener(null);
        }

        document = null;
        zoomUpdater = null;
    }

}
