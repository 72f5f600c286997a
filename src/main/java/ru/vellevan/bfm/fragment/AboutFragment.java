/*
 * Shows the about screen: a title carrying the app's version name and two tappable entries that
 * each open a fixed web address, with a screen view sent to analytics on every resume.
 */
package ru.vellevan.bfm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.base.BaseFragment;
import ru.vellevan.bfm.util.UiUtil;
import ru.vellevan.bfm.util.Util;

public class AboutFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "[BFM] AboutFragment";

    private TextView title;

    private View bfmLink;
    private View ebtLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        initTopBar(root);

        // Interface initialization
        title = (TextView) root.findViewById(R.id.about_title);

        // Title
        String titleString = getString(R.string.about_title);
        // For example, a title string "About" and version name "2.1" give "About 2.1"; the version
        // comes from Util.getVersionName for the hosting activity.
        title.setText(titleString + " " + Util.getVersionName(getActivity()));

        // INITIALIZING CLICK HANDLERS

        bfmLink = root.findViewById(R.id.about_bfm);
        bfmLink.setOnClickListener(this);

        ebtLink = root.findViewById(R.id.about_ebt);
        ebtLink.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        // Sent before super.onResume, so the view is counted each time the fragment returns to the
        // foreground, not only when it is created.
        BfmApplication.Analytics.sendView(R.string.screen_name_about);
        super.onResume();
    }

    @Override
    protected int getTitleId() {
        return R.string.about_topbar_title;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; only the two entries registered in onCreateView
        // reach here, and any other id is ignored.
        switch (v.getId()) {
            case R.id.about_bfm:
                UiUtil.openUrl(getActivity(), "radio-news.example");
                break;
            case R.id.about_ebt:
                UiUtil.openUrl(getActivity(), "app-studio.example");
                break;

        }
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

}
