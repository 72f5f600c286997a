/*
 * Settings screen with account sign-in and sign-out rows, image-loading toggles kept in
 * `Settings`, a hide-already-read preference, cache clearing, feedback and about. Every click
 * reaches `onClick` and every toggle change reaches `onCheckedChanged`, and both branch on the
 * view id. Cache clearing runs on a background thread and sets `needUpdatePreviousFragment` on
 * success. That flag makes the next `onBack` ask navigation to click the previous menu position
 * instead of popping the back stack. The host activity must implement `FragmentNavigation`, which
 * `onAttach` enforces.
 */
package ru.vellevan.bfm.fragment.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.facebook.Session;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.BlogDAO;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.LastBlogDocumentDAO;
import ru.vellevan.bfm.dao.PhotoDayDAO;
import ru.vellevan.bfm.dao.PhotoGalleryItemDAO;
import ru.vellevan.bfm.dao.StoryDAO;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.fragment.interfaces.IBackFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.AccountUtil;
import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.util.UiUtil;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, IBackFragment {
    /**
     * These result codes are passed from the background clearing step to `onPostExecute` to pick
     * the message.
     */
    private static final int CLEAR_CACHE_SUCCESS_CODE = 0;
    private static final int CLEAR_CACHE_ERROR_CODE = -1;
    /**
     * The preferences key is read by the static `getHideRead`, so callers can check it without an
     * instance.
     */
    private static final String HIDE_ALREADY_READ_KEY = "HIDE_ALREADY_READ_KEY";
    public static final String TAG = "[BFM] SettingsFragment";

    private CheckedTextView signOut;
    private View feedBack;
    private View about;
    private View signOutGroup;
    private View signOutFBGroup;
    private View signInFrame;
    private View signIn;
    private ToggleButton loadImages;
    private ToggleButton loadImagesVia3G;
    private ToggleButton hideAlreadyRead;
    private FragmentNavigation fragmentNavigation;
    private View clearCache;
    private ProgressDialog inProgress;
    /**
     * Set after a successful cache clear and consumed once by `onBack`.
     */
    private boolean needUpdatePreviousFragment = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        initTopBar(view);
        // In popup mode the back button shows a close icon.
        if (isPopupMode()) {
            baseTopBarLayout.backButton.setImageResource(R.drawable.bbi_close);
        }

        signOut = (CheckedTextView) view.findViewById(R.id.sign_out);
        signOutGroup = view.findViewById(R.id.sign_out_group);
        signOutFBGroup = view.findViewById(R.id.sign_out_facebook_group);
        signInFrame = view.findViewById(R.id.sign_in_frame);
        signIn = view.findViewById(R.id.sign_in);
        loadImages = (ToggleButton) view.findViewById(R.id.load_images);
        loadImagesVia3G = (ToggleButton) view.findViewById(R.id.load_via_3G);
        clearCache = view.findViewById(R.id.clear_cache);

        clearCache.setOnClickListener(this);
        signOutGroup.setOnClickListener(this);
        signOutFBGroup.setOnClickListener(this);
        signIn.setOnClickListener(this);

        feedBack = view.findViewById(R.id.feedback);
        feedBack.setOnClickListener(this);

        about = view.findViewById(R.id.about);
        about.setOnClickListener(this);

        loadImages.setOnCheckedChangeListener(this);
        loadImagesVia3G.setOnCheckedChangeListener(this);

        // The toggle listeners are already attached here. If `setChecked` changes a state,
        // `onCheckedChanged` runs and writes the stored value back to `Settings`.
        updateSignFields();
        updateToggleButtons();

        hideAlreadyRead = (ToggleButton) view.findViewById(R.id.hide_already_read);
        // This listener is attached only after the initial `setChecked`, so loading the stored
        // value does not write the preference again.
        hideAlreadyRead.setChecked(getHideRead());
        hideAlreadyRead.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than at the first navigation call.
        if (!(activity instanceof FragmentNavigation)) {
            throw new IllegalStateException("Activity must implement FragmentNavigation");
        } else {
            fragmentNavigation = (FragmentNavigation) activity;
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.settings;
    }

    /**
     * Closes an open Facebook session and clears its token, then clears the account's Facebook
     * state.
     */
    private void logoutFacebook() {
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        AccountUtil.signOutFromFaceBook();
    }

    @Override
    protected void initTopBar(View view) {
        super.initTopBar(view);
        // The top bar's back action goes through `onBack` below.
        baseTopBarLayout.setOnBackListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_cache:
                showClearCacheDialog();
                break;
            case R.id.feedback:
                UiUtil.sendEmail(getActivity(), "feedback@app.example");
                break;
            case R.id.about:
                fragmentNavigation.showAboutFragment(this);
                break;
            case R.id.sign_out_group : {
                // The app sign-out also drops the Facebook login, so both rows are hidden before
                // `updateSignFields` recalculates them.
                AccountUtil.signOut();
                AccountUtil.signOutFromFaceBook();
                signOutGroup.setVisibility(View.GONE);
                signOutFBGroup.setVisibility(View.GONE);
                updateSignFields();
                break;
            }
            case R.id.sign_out_facebook_group:
                logoutFacebook();
                signOutFBGroup.setVisibility(View.GONE);
                updateSignFields();
                break;
            case R.id.sign_in:
                fragmentNavigation.showSignIn(this);
                break;
        }
    }

    private void showClearCacheDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.settings_clear_cache_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCache();
                    }
                }).create().show();
    }

    private void clearCache() {
        // The progress dialog cannot be cancelled, so the user waits until the background task
        // finishes.
        inProgress = new ProgressDialog(getActivity());
        inProgress.setMessage(getString(R.string.settings_clear_cache_in_progress));
        inProgress.setCancelable(false);

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                inProgress.show();
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                // These flags are cleared outside the try, so they stay cleared even if a later
                // deletion throws.
                Document.clearFirstLoadingFlags();
                Document.clearLastUpdateDates();
                try {
                    ImageCache.getInstance(getActivity()).clear();
                    DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Blog).clearAllData();
                    DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Favorites).clearAllData();
                    DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Rubric).clearAllData();
                    DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Focus).clearAllData();
                    new StoryDAO().clearAllData();
                    new PhotoDayDAO().clearAllData();
                    new PhotoGalleryItemDAO().clearAllData();
                    new BlogDAO().clearAllData();
                    new LastBlogDocumentDAO().clearAllData();
                } catch (Exception e) {
                    ru.vellevan.bfm.util.Log.e(TAG, "Can't clear cache");
                    return CLEAR_CACHE_ERROR_CODE;
                }

                // Reached only when every deletion succeeded.
                needUpdatePreviousFragment = true;
                return CLEAR_CACHE_SUCCESS_CODE;
            }

            @Override
            protected void onPostExecute(Integer code) {
                inProgress.cancel();
                // The result dialog needs the activity, so none is shown once the fragment has
                // been detached while the data was being deleted.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity()).setMessage(code == CLEAR_CACHE_SUCCESS_CODE ? R.string.settings_clear_cache_success : R.string.settings_clear_cache_failed)
                            .setPositiveButton(R.string.OK, null).create().show();
                }
            }
        }.execute();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.hide_already_read:
                setHideRead(isChecked);
                break;
            case R.id.load_images:
                Settings.getInstance().setLoadImages(isChecked);
                // The 3G toggle can only be used while image loading is on.
                loadImagesVia3G.setEnabled(isChecked);
                break;
            case R.id.load_via_3G:
                Settings.getInstance().setLoadImagesVia3g(isChecked);
                break;
        }
    }

    /**
     * The sign-in frame shows only when logged off. The app sign-out row shows only for an app
     * login without Facebook, and the Facebook row shows whenever a Facebook account exists. For
     * example, with both an app login and Facebook, only the Facebook row is visible.
     */
    private void updateSignFields() {
        boolean isLoggedIn = AccountUtil.isLogon();
        signInFrame.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        boolean hasBFMLogin = AccountUtil.hasBFMLogin();
        if (hasBFMLogin && !AccountUtil.hasFacebook()) {
            signOut.setText(String.format(getString(R.string.settings_sign_out), AccountUtil.getUserName()));
            signOutGroup.setVisibility(View.VISIBLE);
        } else {
            signOutGroup.setVisibility(View.GONE);
        }
        signOutFBGroup.setVisibility(AccountUtil.hasFacebook() ? View.VISIBLE : View.GONE);
    }

    private void updateToggleButtons() {
        loadImages.setChecked(Settings.getInstance().isLoadImages());
        loadImagesVia3G.setChecked(Settings.getInstance().isLoadImagesVia3g());
        loadImagesVia3G.setEnabled(Settings.getInstance().isLoadImages());
    }

    @Override
    public void onResume() {
        // The sign rows are refreshed on every resume, so they reflect a sign-in done on another
        // screen.
        BfmApplication.Analytics.sendView(R.string.screen_name_settings);
        super.onResume();
        updateSignFields();
    }

    private void setHideRead(boolean isChecked) {
        // `commit` writes the preference synchronously.
        BfmApplication.getPreferences().edit().putBoolean(HIDE_ALREADY_READ_KEY, isChecked).commit();
    }

    public static boolean getHideRead() {
        // Defaults to false when the preference was never set.
        return BfmApplication.getPreferences().getBoolean(HIDE_ALREADY_READ_KEY, false);
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

    @Override
    public void onBack() {
        // After a cache clear, navigation clicks the previous menu position once. Without
        // navigation, or without a clear, the back stack is popped instead.
        if (navigation != null && needUpdatePreviousFragment) {
            needUpdatePreviousFragment = false;
            navigation.performClickOnMenuPreviousPosition();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
