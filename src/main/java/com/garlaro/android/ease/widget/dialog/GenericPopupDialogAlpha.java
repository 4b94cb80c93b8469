/*
 * Shows a cached Popup, looked up by id, in an AlertDialog with an optional title row above a view
 * that the host activity's LayoutResolver builds from the popup content. The title and popup id
 * come from the constructor on first creation. After the framework recreates the fragment through
 * the no-argument constructor, they come from the saved bundle. onCreateDialog builds the dialog
 * and flags it as corrupted when the cached item is not a Popup. onActivityCreated runs
 * afterwards, dismisses a flagged dialog and releases the host activity's scheduled actions.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.displayable.Popup;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.widget.view.TextDisplay;

import pl.mobiparking.R;

public class GenericPopupDialogAlpha extends BaseDialogAlpha {

    private String mTitle;

    private String mPopupId;

    /**
     * Set only in onCreateDialog, when the cached displayable is missing or not a Popup, and read
     * in onActivityCreated to dismiss the dialog.
     */
    private boolean mDialogCorrupted;

    /**
     * The framework needs this no-argument form to recreate the fragment; onCreateDialog then
     * fills both fields from the saved bundle.
     */
    public GenericPopupDialogAlpha() {

    }

    public GenericPopupDialogAlpha(String title, String popupId, DialogInterface.OnDismissListener onDismissListener) {
        super(onDismissListener);
        mTitle = title;
        mPopupId = popupId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreateDialog reads back.
        outState.putString("title", mTitle);
        outState.putString("popupId", mPopupId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mDialogCorrupted) {
            dismiss();
        }
        // The dialog is built in onCreateDialog and no fragment view is created; the actions held
        // back until the dialog existed run here.
        if (getActivity() instanceof IDisplayableActivityAdapter) {
            ((IDisplayableActivityAdapter)getActivity()).executeScheduledActions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A non-null bundle means the fragment was recreated, so the saved values replace the null
        // fields left by the no-argument constructor.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mPopupId = savedInstanceState.getString("popupId");
        }

        View content = LayoutInflater.from(getContext()).inflate(R.layout.generic_popup, null, false);
        View separator = content.findViewById(R.id.separator);
        TextDisplay title = (TextDisplay) content.findViewById(R.id.title);
        // TextUtils.isEmpty treats null and an empty string alike, so either one hides both the
        // title and its separator.
        if (!TextUtils.isEmpty(mTitle)) {
            title.setText(mTitle);
        } else {
            separator.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }
        LinearLayout contentContainer = (LinearLayout) content.findViewById(R.id.content_container);

        // A host that is not an EASEActivity gets a dialog with only the title row and no content,
        // and the corrupted flag stays false.
        EASEActivity activity = getActivity() instanceof EASEActivity ? (EASEActivity) getActivity() : null;
        if (activity != null) {

            Displayable displayable = DisplayableReader.getCachedDisplayable(mPopupId);

            // instanceof is false for null, so an id missing from the cache also flags the dialog
            // as corrupted.
            if (displayable instanceof Popup) {
                Popup popup = ((Popup) displayable);
                LayoutResolver resolver = activity.getLayoutResolver();
                View containedView = resolver.resolveView(popup.getContent(), displayable.getUIGeneration());
                if (containedView != null) {
                    containedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    contentContainer.addView(containedView);
                }
                // A locked popup cannot be dismissed by a back press or an outside touch.
                setCancelable(!popup.isLocked());
            } else {
                mDialogCorrupted = true;
            }
        }

        int theme = R.style.Theme_Dialog_NoTitleBar;
        return new AlertDialog.Builder(getContext(), theme).setView(content).create();
    }
}
