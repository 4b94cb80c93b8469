package com.garlaro.android.ease.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.displayable.Popup;
import com.garlaro.android.ease.data.layout.LayoutResolver;

/**
 * MaterialDialog version of the generic popup; title and id come from fragment arguments, so they
 * survive recreation without saved state.
 */
public class GenericPopupDialogBeta extends BaseDialogBeta {

    private String mTitle;

    private String mPopupId;

    private boolean mDialogCorrupted;

    /**
     * Build through this factory so the arguments exist; onCreate reads getArguments() without a
     * null check.
     */
    public static GenericPopupDialogBeta getInstance(String title, String popupId) {
        GenericPopupDialogBeta genericPopupDialog = new GenericPopupDialogBeta();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("popupId", popupId);
        genericPopupDialog.setArguments(args);
        return genericPopupDialog;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mTitle = getArguments().getString("title");
        mPopupId = getArguments().getString("popupId");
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
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());

        // With a null or empty title, no title is set on the builder.
        if (!TextUtils.isEmpty(mTitle)) {
            builder.title(mTitle);
        }

        EASEActivity activity = getActivity() instanceof EASEActivity ? (EASEActivity) getActivity() : null;
        // Outside an EASEActivity the dialog is built with no content and is not flagged.
        if (activity != null) {

            Displayable displayable = DisplayableReader.getCachedDisplayable(mPopupId);

            if (displayable instanceof Popup) {
                Popup popup = ((Popup) displayable);
                LayoutResolver resolver = activity.getLayoutResolver();
                View containedView = resolver.resolveView(popup.getContent(), displayable.getUIGeneration());
                // False means the view is not wrapped in a scroll view. A null resolved view leaves
                // the dialog without content, as in GenericPopupDialogAlpha.
                if (containedView != null) {
                    builder.customView(containedView, false);
                }
                builder.cancelable(!popup.isLocked());
                // The fragment applies its own flag to the dialog, so it must match the builder's.
                setCancelable(!popup.isLocked());
            } else {
                mDialogCorrupted = true;
            }
        }

        return builder.build();
    }
}
