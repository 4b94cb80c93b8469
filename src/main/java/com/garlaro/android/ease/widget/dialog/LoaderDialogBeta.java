/*
 * Shows a loading MaterialDialog with a fixed title. Its body is a money-transfer, location or
 * message-rotation custom layout, or else an indeterminate spinner with text. The two getInstance
 * factories store their values as arguments, which onCreate copies into fields only on first
 * creation. onCreateDialog picks the layout from the type and the message arrays. onCreateView
 * runs after the dialog exists, fills the chosen custom view and starts the LoaderDialogManager
 * rotation. onDestroyView destroys the manager, and saveState and restoreState carry the fields
 * through a Bundle.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garlaro.android.ease.data.fabric.ProgressConfig;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.LoaderDialogManager;
import com.garlaro.android.ease.widget.view.IndeterminateMoneyTransferProgressBar;
import com.garlaro.android.ease.widget.view.ProgressWidget;
import com.garlaro.android.ease.widget.view.TextDisplay;

import pl.mobiparking.R;

public class LoaderDialogBeta extends BaseDialogBeta {

    private CharSequence mLoaderText;

    private String[] mMessageText;
    private int[] mMessageDelayMillis;

    private boolean mCancelable = true;
    private Types.ProgressType mProgressType;

    private LoaderDialogManager mLoaderDialogManager;

    /**
     * Stores no message arrays, so onCreateDialog chooses by type alone or falls back to the plain
     * spinner.
     */
    public static LoaderDialogBeta getInstance(CharSequence loaderText, boolean cancelable, Types.ProgressType progressType) {
        LoaderDialogBeta loaderDialog = new LoaderDialogBeta();
        Bundle args = new Bundle();
        args.putCharSequence("arg_loaderText", loaderText);
        args.putBoolean("arg_cancelable", cancelable);
        args.putSerializable("arg_progressType", progressType);
        loaderDialog.setArguments(args);
        return loaderDialog;
    }

    /**
     * Stores no text; a locked config becomes a non-cancelable dialog.
     */
    public static LoaderDialogBeta getInstance(ProgressConfig progressConfig) {
        LoaderDialogBeta loaderDialog = new LoaderDialogBeta();
        Bundle args = new Bundle();
        args.putIntArray("arg_messageDelayMillis", progressConfig.getMessage().getMessageDelayMillis());
        args.putStringArray("arg_messageText", progressConfig.getMessage().getMessageText());
        args.putBoolean("arg_cancelable", !progressConfig.isLocked());
        args.putSerializable("arg_progressType", progressConfig.getProgressType());
        loaderDialog.setArguments(args);
        return loaderDialog;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        mLoaderDialogManager = new LoaderDialogManager();
        // Arguments are read only on first creation; when a saved bundle exists, the fields keep
        // whatever values they already hold.
        if (savedState == null) {
            if (getArguments().containsKey("arg_loaderText")) {
                mLoaderText = getArguments().getCharSequence("arg_loaderText");
            }
            if (getArguments().containsKey("arg_messageDelayMillis")) {
                mMessageDelayMillis = getArguments().getIntArray("arg_messageDelayMillis");
            }
            if (getArguments().containsKey("arg_messageText")) {
                mMessageText = getArguments().getStringArray("arg_messageText");
            }
            // The progress type is read from arguments on first creation and is restored from
            // saved state after recreation.
            mProgressType = (Types.ProgressType) getArguments().getSerializable("arg_progressType");
            // getBoolean gives false for a missing key, but both factories always set this one.
            mCancelable = getArguments().getBoolean("arg_cancelable");
        }

        // Runs on every creation, so after recreation it uses whatever mCancelable and
        // mProgressType hold at this point.
        mLoaderDialogManager.setDialogCancelable(this, mCancelable, mProgressType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(R.string.loading_title);

        // Both money-transfer types share one layout; onCreateView switches on verification mode
        // for the second type.
        if (mProgressType == Types.ProgressType.MONEY_TRANSFER || mProgressType == Types.ProgressType.MONEY_TRANSFER_VERIFICATION) {
            builder.customView(R.layout.money_transfer_beta, false);
        } else if (mProgressType == Types.ProgressType.LOCATION) {
            builder.customView(R.layout.location_progress_beta, false);
        } else if (mMessageDelayMillis != null && mMessageText != null) {
            builder.customView(R.layout.progress_beta, false);
        } else {
            // progress(true, 0) gives an indeterminate spinner beside the text.
            builder.content(mLoaderText).progress(true, 0);
        }

        return builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These types match the first two branches of onCreateDialog, so the custom view is one of
        // those layouts. mLoaderText is null when the dialog was built from a ProgressConfig.
        if (getDialog() instanceof MaterialDialog
                && (mProgressType == Types.ProgressType.MONEY_TRANSFER
                || mProgressType == Types.ProgressType.MONEY_TRANSFER_VERIFICATION
                || mProgressType == Types.ProgressType.LOCATION)) {
            View customView = ((MaterialDialog) getDialog()).getCustomView();
            ((TextView) customView.findViewById(R.id.loader_text)).setText(mLoaderText);
            // Only the verification type switches the shared money-transfer bar into verification
            // mode.
            if (mProgressType == Types.ProgressType.MONEY_TRANSFER_VERIFICATION) {
                ((IndeterminateMoneyTransferProgressBar) customView
                        .findViewById(R.id.money_transfer_progress))
                        .setVerificationMode(true);
            }
        } else if (getDialog() instanceof MaterialDialog && mMessageDelayMillis != null && mMessageText != null && mMessageText.length > 0 && mMessageDelayMillis.length > 0) {
            ((ProgressWidget) ((MaterialDialog) getDialog()).getCustomView().findViewById(R.id.progress_widget)).setProgressType(mProgressType);
            // Example: two messages and two delays pass the length checks, so the manager rotates
            // them in the dialog's loader_text view. If either array is empty, no rotation starts.
            mLoaderDialogManager.initMessageTransition(mMessageDelayMillis, mMessageText, (TextDisplay) ((MaterialDialog) getDialog()).getCustomView().findViewById(R.id.loader_text));
        }

        // Content lives in the dialog's custom view filled above; the fragment's own view comes
        // from the base implementation.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Ending the rotation before super keeps it from updating a view that is being torn down.
        if (mLoaderDialogManager != null) {
            mLoaderDialogManager.destroy();
            mLoaderDialogManager = null;
        }

        super.onDestroyView();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Only keys present in the bundle overwrite fields; otherwise the values taken from the
        // arguments stay.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("loaderText")) {
                mLoaderText = savedInstanceState.getCharSequence("loaderText");
            }
            if (savedInstanceState.containsKey("messageDelayMillis")) {
                mMessageDelayMillis = savedInstanceState.getIntArray("messageDelayMillis");
            }
            if (savedInstanceState.containsKey("messageText")) {
                mMessageText = savedInstanceState.getStringArray("messageText");
            }
            if (savedInstanceState.containsKey("cancelable")) {
                mCancelable = savedInstanceState.getBoolean("cancelable");
            }
            if (savedInstanceState.containsKey("progressType")) {
                mProgressType = (Types.ProgressType) savedInstanceState.getSerializable("progressType");
            }
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        // These keys differ from the arg_ keys used by the factories; restoreState reads these
        // names.
        outState.putCharSequence("loaderText", mLoaderText);
        outState.putIntArray("messageDelayMillis", mMessageDelayMillis);
        outState.putStringArray("messageText", mMessageText);
        outState.putBoolean("cancelable", mCancelable);
        outState.putSerializable("progressType", mProgressType);
    }

}
