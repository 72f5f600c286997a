/*
 * Base for the app's fragments, built on DialogFragment so a subclass can be embedded in a layout
 * or shown as a fixed-size popup. On attach it keeps the host activity as a FragmentNavigation and
 * as an ILiveCircleInsideActivity when the activity implements them, and drops both on detach
 * after calling requestResumeFromFragment. Instances are retained across configuration changes by
 * default, and refreshNavigator rebinds navigation to the current activity. Lifecycle callbacks
 * log their step under the subclass's getTagValue when DEBUG_FLAG is set.
 */
package ru.vellevan.bfm.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.interfaces.ILiveCircleInsideActivity;
import ru.vellevan.bfm.task.AbstractTask;

public abstract class AbstractFragment extends DialogFragment {
    /**
     * Static and shared by all fragments; switching it on enables lifecycle logging in every
     * subclass at once.
     */
    public static boolean DEBUG_FLAG = false;

    /**
     * Marks a fragment opened from the menu. The value is only stored here and read back by
     * callers through isMenuItemFragment.
     */
    private boolean isMenuItemFragment = false;
    public void setMenuItemFragment(boolean value){
        isMenuItemFragment = value;
    }
    public boolean isMenuItemFragment(){
        return isMenuItemFragment;
    }

    protected FragmentNavigation navigation;
    protected ILiveCircleInsideActivity internalLiveCircle;

    public abstract String getTagValue();
    
    /**
     * Tasks tied to this fragment. getFragmentTaskList hands out this same list, so callers add
     * and remove entries directly.
     */
    private List<AbstractTask> fragmentTaskList = new ArrayList<AbstractTask>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onCreate: " + getTagValue());
        super.onCreate(savedInstanceState);
        // Lets the fragment add options-menu items. Retention is decided by isReatined, which
        // subclasses can override to return false.
        setHasOptionsMenu(true);
        if(isReatined()) {
            setRetainInstance(true);
        }
    }
    
    protected boolean isReatined(){
    	return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onActivityCreated: " + getTagValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onCreateView: " + getTagValue());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onAttach: " + getTagValue());
        // Either reference stays null when the activity lacks that interface, so code using
        // navigation or internalLiveCircle must check for null.
        if (activity instanceof FragmentNavigation) {
            navigation = (FragmentNavigation) activity;
        }
        if( activity instanceof ILiveCircleInsideActivity ) {
            internalLiveCircle = (ILiveCircleInsideActivity)activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onDestroyView: " + getTagValue());
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onPause: " + getTagValue());
        super.onPause();
    }

    @Override
    public void onResume() {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onResume: " + getTagValue());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onDestroy: " + getTagValue());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if( DEBUG_FLAG ) Log.d("taf", "[fragment] onDetach: " + getTagValue());
        if( internalLiveCircle != null ) {
            // Gives the host activity its resume request as this fragment leaves. Both references
            // are then cleared, so a retained fragment keeps no hold on the old activity.
            internalLiveCircle.requestResumeFromFragment();
        }
        navigation = null;
        internalLiveCircle = null;
        super.onDetach();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizes come from dimension resources. The no-title feature must be requested before the
        // dialog's content is set, so it is done right after creation.
        int width = this.getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = this.getResources().getDimensionPixelSize(R.dimen.popup_height);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(width, height);
        return dialog;
    }

    public List<AbstractTask> getFragmentTaskList() {
        return fragmentTaskList;
    }

    /**
     * Call only while attached: the activity is dereferenced for the log line before the interface
     * check.
     */
    public void refreshNavigator() {
        Activity activity = this.getActivity();

        Log.d("tag", "[lf] REFRESH NAVIGATION (this: " + this.hashCode() + "): " + activity.hashCode());

        if (activity instanceof FragmentNavigation) {
            navigation = (FragmentNavigation) activity;
        }
    }
}
