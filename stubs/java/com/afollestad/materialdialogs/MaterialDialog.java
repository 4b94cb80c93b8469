// Small stand-in for the material-dialogs library (com.afollestad.materialdialogs), written from
// the app's callers; only what they use is here. The dialog is built from plain framework views.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A dialog of, top to bottom: title, content (beside a progress bar when one is asked for), the
 * custom view, the item rows and a row of up to three buttons. Rows without a value are left out.
 */
public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private final Builder mBuilder;
    private final LinearLayout mRoot;
    private View mCustomView;

    protected MaterialDialog(Builder builder) {
        super(builder.mContext);
        mBuilder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.mCancelable);

        Context context = getContext();
        int padding = dp(24);
        mRoot = new LinearLayout(context);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mRoot.setPadding(padding, padding, padding, dp(8));

        if (builder.mTitle != null) {
            TextView title = new TextView(context);
            title.setText(builder.mTitle);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(0, 0, 0, dp(16));
            mRoot.addView(title);
        }

        if (builder.mContent != null || builder.mProgress) {
            LinearLayout body = new LinearLayout(context);
            body.setGravity(Gravity.CENTER_VERTICAL);
            if (builder.mProgress) {
                ProgressBar progressBar = builder.mProgressIndeterminate ? new ProgressBar(context)
                        : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(builder.mProgressIndeterminate);
                progressBar.setMax(builder.mProgressMax);
                body.addView(progressBar, new LinearLayout.LayoutParams(builder.mProgressIndeterminate ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, builder.mProgressIndeterminate ? 0 : 1));
            }
            if (builder.mContent != null) {
                TextView content = new TextView(context);
                content.setText(builder.mContent);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                content.setPadding(builder.mProgress ? padding : 0, 0, 0, 0);
                body.addView(content);
            }
            mRoot.addView(body);
        }

        // A layout is inflated here, so getCustomView() answers right after build().
        mCustomView = builder.mCustomViewRes != 0
                ? LayoutInflater.from(context).inflate(builder.mCustomViewRes, mRoot, false) : builder.mCustomView;
        if (mCustomView != null) {
            if (builder.mCustomViewScroll) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(mCustomView);
                mRoot.addView(scrollView);
            } else {
                mRoot.addView(mCustomView);
            }
        }

        if (builder.mItems != null) {
            LinearLayout rows = new LinearLayout(context);
            rows.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < builder.mItems.length; i++) {
                final int which = i;
                final TextView row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, rows, false);
                row.setText(builder.mItems[i]);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (mBuilder.mListCallback != null) {
                            mBuilder.mListCallback.onSelection(MaterialDialog.this, row, which, mBuilder.mItems[which]);
                        }
                    }
                });
                rows.addView(row);
            }
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(rows);
            mRoot.addView(scrollView);
        }

        if (builder.mPositiveText != null || builder.mNeutralText != null || builder.mNegativeText != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            buttons.setPadding(0, dp(16), 0, 0);
            addButton(buttons, DialogAction.NEUTRAL, builder.mNeutralText);
            View spacer = new View(context);
            buttons.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1));
            addButton(buttons, DialogAction.NEGATIVE, builder.mNegativeText);
            addButton(buttons, DialogAction.POSITIVE, builder.mPositiveText);
            mRoot.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mRoot);
    }

    /**
     * The custom view as given or inflated (not its scroll wrapper); null when none was set.
     */
    public View getCustomView() {
        return mCustomView;
    }

    private void addButton(LinearLayout buttons, final DialogAction which, CharSequence text) {
        if (text == null) {
            return;
        }
        Button button = new Button(getContext(), null, android.R.attr.buttonBarButtonStyle);
        button.setText(text);
        if (which == DialogAction.POSITIVE && mBuilder.mPositiveColorRes != 0) {
            button.setTextColor(ContextCompat.getColorStateList(getContext(), mBuilder.mPositiveColorRes));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative cancels, the others dismiss; then the button's own callback, onAny last.
                SingleButtonCallback callback;
                // Here the dialog is cancelled or dismissed before any callback runs, so the
                // callbacks find it already closed; the library instead runs the button's own
                // callback first and then dismisses, or cancels for the negative button, when
                // auto-dismiss is on, which is its default.
                if (which == DialogAction.NEGATIVE) {
                    cancel();
                    callback = mBuilder.mOnNegative;
                } else {
                    dismiss();
                    callback = which == DialogAction.POSITIVE ? mBuilder.mOnPositive : mBuilder.mOnNeutral;
                }
                if (callback != null) {
                    callback.onClick(MaterialDialog.this, which);
                }
                if (mBuilder.mOnAny != null) {
                    mBuilder.mOnAny.onClick(MaterialDialog.this, which);
                }
            }
        });
        buttons.addView(button);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mPositiveText;
        private CharSequence mNeutralText;
        private CharSequence mNegativeText;
        private int mPositiveColorRes;
        private int mCustomViewRes;
        private View mCustomView;
        private boolean mCustomViewScroll;
        private boolean mCancelable = true;
        private boolean mProgress;
        private boolean mProgressIndeterminate;
        private int mProgressMax;
        private CharSequence[] mItems;
        private ListCallback mListCallback;
        private SingleButtonCallback mOnPositive;
        private SingleButtonCallback mOnNegative;
        private SingleButtonCallback mOnNeutral;
        private SingleButtonCallback mOnAny;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder title(int titleRes) {
            return title(mContext.getText(titleRes));
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder content(int contentRes) {
            return content(mContext.getText(contentRes));
        }

        public Builder positiveText(CharSequence text) {
            mPositiveText = text;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(mContext.getText(textRes));
        }

        public Builder neutralText(CharSequence text) {
            mNeutralText = text;
            return this;
        }

        public Builder neutralText(int textRes) {
            return neutralText(mContext.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            mNegativeText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(mContext.getText(textRes));
        }

        public Builder positiveColorRes(int colorRes) {
            mPositiveColorRes = colorRes;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            mCustomViewRes = layoutRes;
            mCustomView = null;
            mCustomViewScroll = wrapInScrollView;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            mCustomView = view;
            mCustomViewRes = 0;
            mCustomViewScroll = wrapInScrollView;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            mProgress = true;
            mProgressIndeterminate = indeterminate;
            mProgressMax = max;
            return this;
        }

        public Builder items(CharSequence... items) {
            mItems = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            mListCallback = callback;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            mOnPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            mOnNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            mOnNeutral = callback;
            return this;
        }

        public Builder onAny(SingleButtonCallback callback) {
            mOnAny = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
