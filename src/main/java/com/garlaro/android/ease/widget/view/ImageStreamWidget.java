/*
 * A vertical layout with an optional one-line label above an ImageStreamView that scrolls the
 * items. It acts as a form field whose value is the stream's centered position. The constructor
 * registers the widget with the hosting EASEActivity and builds the hidden label. setItems creates
 * and adds the stream view, and its listener runs an item's click action on selection and updates
 * the label and runs the centered action when the center changes. Stream positions map onto items
 * by modulo, and value access goes through the stream view, so it does nothing or returns null
 * until setItems runs.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.ImageStreamItem;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.cnl.android.ui.imagestream.ImageStreamView;

import java.util.Map;

import pl.mobiparking.R;

/**
 * Widget to display {@link ImageStreamItem}s as horizontal flow.
 * <p/>
 * Selecting a projected object executes its {@link ImageStreamItem#getOnClick()} action.
 * <p/>
 * Centered {@link ImageStreamItem} can point to fabric action through {@link ImageStreamItem#getOnItemCenteredAction()}
 * which will be run when convetor's position will be changed to {@link ImageStreamItem}'s position. Remember that
 * {@link ImageStreamItem} is pointed with absolute value which means that provided items are repeated in order to
 * achieve continous flow.
 * <p/>
 * Works as {@link FormFieldWidget} so its value is currently centered {@link ImageStreamItem}'s absolute position.
 */
public class ImageStreamWidget extends LinearLayout implements ViewWidget, FormFieldWidget {

    /**
     * Set through setCipherKeyId. A non-null value makes needsEncryption true and is copied into
     * the field description.
     */
    private String mCipherKeyId;

    private boolean mForceUnshownValidation;

    private Context mContext;

    private MarginHelper mMarginHelper;

    private ImageStreamView mImageStreamView;

    private TextDisplay mLabelText;

    private ImageLoader mImageLoader;

    private boolean mCacheable;

    public ImageStreamWidget(final Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Registration lets the activity reach this widget through its form-field methods.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }

        mMarginHelper = new MarginHelper(context);

        if (context instanceof EASEActivity) {
            mImageLoader = ((EASEActivity) context).getImageLoader();
        }

        setOrientation(LinearLayout.VERTICAL);

        // Hidden until setItems finds an item with a label. Its top and bottom margins are
        // disabled so it sits directly above the stream.
        mLabelText = new TextDisplay(context, null, false);
        mLabelText.setDisableBottomMargin(true);
        mLabelText.setDisableTopMargin(true);
        mLabelText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLabelText.setSingleLine(true);
        mLabelText.setEllipsize(TextUtils.TruncateAt.END);
        mLabelText.setGravity(Gravity.CENTER_HORIZONTAL);
        mLabelText.setVisibility(View.GONE);

        addView(mLabelText);
    }

    public TextDisplay getTextDisplay() {
        return mLabelText;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        if (left >= 0) {
            mMarginHelper.setLeftMarginValue(left);
        }
        if (right >= 0) {
            mMarginHelper.setRightMarginValue(right);
        }
        if (top >= 0) {
            mMarginHelper.setTopMarginValue(top);
        }
        if (bottom >= 0) {
            mMarginHelper.setBottomMarginValue(bottom);
        }
    }

    @Override
    public String getViewId() {
        // The tag serves as the field key here and in fillFieldsValuesDescription, so it must be a
        // String or the cast throws ClassCastException.
        return (String) getTag();
    }

    @Override
    public void setManagedByAdapter(BaseAdapter baseAdapter, ManagingListViewAdapter managingListViewAdapter) {
        // Do nothing
    }

    /**
     * Sets items which will be displayed
     *
     * @param items      to display
     * @param imageScale
     */
    public void setItems(final ImageStreamItem[] items, float imageScale) {
        // Each call creates and adds another stream view, and the field keeps only the newest one
        // for setPosition and getValue.
        mImageStreamView = new ImageStreamView(getContext(), imageScale);
        mImageStreamView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mImageStreamView.setId(R.id.image_stream_view);
        // Whether the stream's surface sits on top comes from a boolean resource.
        mImageStreamView.setZOrderOnTop(mContext.getResources().getBoolean(R.bool.IMAGE_STREAM_WIDGET_SET_Z_ORDER_ON_TOP));

        addView(mImageStreamView);

        if (items != null) {
            // The first item with a non-empty label makes the label row visible, and the loop
            // stops there.
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null && !TextUtils.isEmpty(items[i].getLabel())) {
                    mLabelText.setVisibility(View.VISIBLE);
                    break;
                }
            }

            mImageStreamView.setAdapter(new ImageStreamAdapter(getContext(), items, mImageLoader));
            mImageStreamView.setImageStreamListener(new ImageStreamView.ImageStreamListener() {

                @Override
                public void onImageItemSelected(int position) {

                    Context context = getBaseContext();
                    // Positions are absolute, so position 7 with 3 items selects items[1]. The
                    // click action goes to executeAction without a null check.
                    if (items != null && context instanceof EASEActivity && items[position % items.length] != null) {
                        ((EASEActivity) context).executeAction(items[position % items.length].getOnClick());
                    }
                }

                @Override
                public void onCenterItemChanged(final int position) {
                    // Posting to the label moves the text change and the centered action onto the
                    // UI thread.
                    mLabelText.post(new Runnable() {

                        @Override
                        public void run() {
                            // Guards the modulo below against an empty array, which would divide
                            // by zero.
                            if (items.length > 0) {
                                ImageStreamItem item = items[position % items.length];

                                if (item != null) {
                                    mLabelText.setText(item.getLabel());

                                    Context context = getBaseContext();
                                    if (item.getOnItemCenteredAction() != null && context instanceof EASEActivity) {
                                        ((EASEActivity) context).executeAction(item.getOnItemCenteredAction());
                                    }
                                } else {
                                    // A null item clears the label instead of leaving the previous
                                    // text.
                                    mLabelText.setText(null);
                                }
                            }
                        }
                    });
                }
            });

            // Shows the first item's label before the stream reports any center change.
            if (items.length > 0 && items[0] != null) {
                mLabelText.setText(items[0].getLabel());
            }
        }
    }

    /**
     * Sets centered position, works as {@link FormFieldWidget#setValue(String)}
     *
     * @param value to center on
     */
    public void setPosition(String value) {
        try {
            if (mImageStreamView != null) {
                // Text that is not a number, including null, throws NumberFormatException, which
                // is swallowed and leaves the position unchanged. Before setItems the call does
                // nothing.
                int newPosition = Integer.valueOf(value);

                mImageStreamView.setPosition(newPosition);
            }
        } catch (NumberFormatException e) {
        }
    }

    @Override
    public void setValue(String value) {
        setPosition(value);
    }

    @Override
    public String getValue() {
        // Returns the absolute centered position as text, or null while no stream view exists.
        return mImageStreamView != null ? String.valueOf(mImageStreamView.getPosition()) : null;
    }

    @Override
    public void setCacheable(boolean value) {
        mCacheable = value;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fields) {
        // Records the field as always required, with the current value and the encryption
        // settings, under the tag key.
        FormFieldValueDescription description = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(), getValue(), getCipherKeyId(),
                isForceUnshownValidation());

        fields.put((String) getTag(), description);
    }

    @Override
    public void setDisableBottomMargin(boolean disable) {
        mMarginHelper.bottomDisabled(disable, this);
    }

    @Override
    public void setDisableTopMargin(boolean disable) {
        mMarginHelper.topDisabled(disable, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disable) {
        mMarginHelper.leftDisabled(disable, this);
    }

    @Override
    public void setDisableRightMargin(boolean disable) {
        mMarginHelper.rightDisabled(disable, this);
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        this.mForceUnshownValidation = forceUnshownValidation;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        this.mCipherKeyId = cipherKeyId;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    /**
     * Ignored, because isOptional always reports false.
     */
    @Override
    public void setOptional(boolean optional) {

    }

    /**
     * Returns an Activity context unchanged and unwraps a ContextWrapper by one level so the
     * EASEActivity checks above can match.
     */
    protected Context getBaseContext() {
        Context context = getContext();

        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        }

        return context;
    }
}
