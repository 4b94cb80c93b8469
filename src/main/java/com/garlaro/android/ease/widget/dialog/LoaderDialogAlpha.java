/*
 * Shows a loading dialog whose inflated layout shows one of four indicators: money-transfer,
 * location, message-driven or plain progress. The choice depends on the progress type and the
 * message arrays. The constructors accept a fixed text with a cancel flag, a fixed text with a
 * type and a dismiss listener, or a ProgressConfig whose messages a LoaderDialogManager cycles
 * through the text view. onCreate creates the manager and passes it the cancel flag and type.
 * onCreateView picks the indicator and starts the message rotation, and onDestroyView destroys the
 * manager. saveState and restoreState write the fields to a Bundle and read them back.
 */
package com.garlaro.android.ease.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlaro.android.ease.data.fabric.ProgressConfig;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.utils.LoaderDialogManager;
import com.garlaro.android.ease.widget.view.ProgressWidget;
import com.garlaro.android.ease.widget.view.TextDisplay;

import pl.mobiparking.R;

public class LoaderDialogAlpha extends BaseDialogAlpha {

    private CharSequence mLoaderText;
    private TextDisplay mLoaderTextView;

    /**
     * Paired with mMessageDelayMillis; both come from a ProgressConfig message and drive the text
     * rotation started in onCreateView.
     */
    private String[] mMessageText;
    private int[] mMessageDelayMillis;

    /**
     * Only the boolean constructor and the ProgressConfig constructor assign this; the latter sets
     * false when the config is locked.
     */
    private boolean mCancelable = true;
    private Types.ProgressType mProgressType;

    private LoaderDialogManager mLoaderDialogManager;

    /**
     * The framework needs this no-argument form to recreate the fragment; every field keeps its
     * default here.
     */
    public LoaderDialogAlpha() {
    }

    public LoaderDialogAlpha(CharSequence loaderText, boolean cancelable) {
        super(null);

        mLoaderText = loaderText;
        mCancelable = cancelable;
    }

    public LoaderDialogAlpha(CharSequence loaderText, Types.ProgressType progressType, DialogInterface.OnDismissListener onDismissListener) {
        super(onDismissListener);
        mLoaderText = loaderText;
        mProgressType = progressType;
    }

    public LoaderDialogAlpha(ProgressConfig progressConfig) {
        super(null);
        mMessageDelayMillis = progressConfig.getMessage().getMessageDelayMillis();
        mMessageText = progressConfig.getMessage().getMessageText();
        mProgressType = progressConfig.getProgressType();
        mCancelable = !progressConfig.isLocked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoaderDialogManager = new LoaderDialogManager();
        // The manager is created once per fragment instance and later drives the message rotation
        // in onCreateView.
        mLoaderDialogManager.setDialogCancelable(this, mCancelable, mProgressType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loader_dialog, container, false);
        view.setVisibility(View.VISIBLE);

        // The type takes precedence over messages: MONEY_TRANSFER or LOCATION shows its own
        // indicator even when message arrays are set, and only other types, null included, reach
        // the later branches. Each branch leaves exactly one of the four indicators visible.
        if (mProgressType == Types.ProgressType.MONEY_TRANSFER) {
            view.findViewById(R.id.regular_progress).setVisibility(View.GONE);
            view.findViewById(R.id.location_progress).setVisibility(View.GONE);
            view.findViewById(R.id.money_transfer_progress).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progress_widget).setVisibility(View.GONE);
        } else if (mProgressType == Types.ProgressType.LOCATION) {
            view.findViewById(R.id.regular_progress).setVisibility(View.GONE);
            view.findViewById(R.id.location_progress).setVisibility(View.VISIBLE);
            view.findViewById(R.id.money_transfer_progress).setVisibility(View.GONE);
            view.findViewById(R.id.progress_widget).setVisibility(View.GONE);
        } else if (mMessageText != null && mMessageDelayMillis != null) {
            view.findViewById(R.id.regular_progress).setVisibility(View.GONE);
            view.findViewById(R.id.location_progress).setVisibility(View.GONE);
            view.findViewById(R.id.money_transfer_progress).setVisibility(View.GONE);
            view.findViewById(R.id.progress_widget).setVisibility(View.VISIBLE);
            ((ProgressWidget) view.findViewById(R.id.progress_widget)).setProgressType(mProgressType);
        } else {
            // Reached by the fixed-text constructors when no special type is given: only the plain
            // spinner shows.
            view.findViewById(R.id.regular_progress).setVisibility(View.VISIBLE);
            view.findViewById(R.id.location_progress).setVisibility(View.GONE);
            view.findViewById(R.id.money_transfer_progress).setVisibility(View.GONE);
            view.findViewById(R.id.progress_widget).setVisibility(View.GONE);
        }

        mLoaderTextView = (TextDisplay) view.findViewById(R.id.loader_text);

        // An explicit text takes precedence, so when both text and message arrays exist the text
        // stays fixed and no rotation starts. Example: a ProgressConfig with three messages and
        // three delays leaves mLoaderText null and starts the transition.
        if (mLoaderText != null) {
            mLoaderTextView.setText(mLoaderText);
        } else if (mMessageText != null && mMessageDelayMillis != null && mMessageText.length > 0 && mMessageDelayMillis.length > 0) {
            mLoaderDialogManager.initMessageTransition(mMessageDelayMillis, mMessageText, mLoaderTextView);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The manager is destroyed before super, so the message rotation ends before the view is
        // torn down. The null check makes a second call harmless.
        if (mLoaderDialogManager != null) {
            mLoaderDialogManager.destroy();
            mLoaderDialogManager = null;
        }

        super.onDestroyView();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The containsKey guards keep the constructor values when a key is absent. A key saved
            // with a null value still overwrites its field with null.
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
        outState.putCharSequence("loaderText", mLoaderText);
        outState.putIntArray("messageDelayMillis", mMessageDelayMillis);
        outState.putStringArray("messageText", mMessageText);
        outState.putBoolean("cancelable", mCancelable);
        // ProgressType is stored as a Serializable, so restoreState casts it back; a null type
        // goes through as null.
        outState.putSerializable("progressType", mProgressType);
    }

}
