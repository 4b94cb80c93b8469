/*
 * A tappable form field for attaching one photo, either taken with the camera or picked, through
 * the hosting EASEActivity, which is expected to pass the result back via setPhoto. It registers
 * itself with the activity as a field, shows an icon until a photo is set and then the photo, and
 * reports as its value the URL that the activity's createPhotoUrlHook builds from the photo URL.
 * Margins are kept in a MarginHelper and reapplied whenever layout params change. Only the photo
 * URL is kept across saved instance state.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import java.util.Map;

import pl.mobiparking.R;

public class PhotoWidget extends FrameLayout implements ViewWidget, FormFieldWidget {

    private ImageView mIcon;
    private TextDisplay mMainLabel;
    private ImageWidget mPhoto;
    private MarginHelper mMarginHelper;

    private String mCipherKeyId;
    private String mLabel;
    private boolean mTakePhotoFromCamera;
    private Image mPhotoImage;
    private TextDecoration mLabelDecoration;
    private boolean mOptional;
    private boolean mForceUnshownValidation;

    /**
     * Chooses the camera or the picker from mTakePhotoFromCamera; outside an EASEActivity a tap
     * does nothing.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTakePhotoFromCamera) {
                if (getContext() instanceof EASEActivity) {
                    ((EASEActivity) getContext()).takePhoto(PhotoWidget.this);
                }
            } else {
                if (getContext() instanceof EASEActivity) {
                    ((EASEActivity) getContext()).pickPhoto(PhotoWidget.this);
                }
            }
        }
    };

    public PhotoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registration lets the activity collect this field's value later through
        // fillFieldsValuesDescription.
        if (context instanceof EASEActivity) {
            ((EASEActivity)context).registerField(this);
        }

        // setLayoutParams dereferences this helper, so it is created in the constructor before the
        // view can be given layout params.
        mMarginHelper = new MarginHelper(context, Types.UIGeneration.BETA);

        View layout = LayoutInflater.from(context).inflate(R.layout.photo_widget_layout, this, false);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mIcon = findViewById(R.id.icon);
        mMainLabel = findViewById(R.id.main_label);
        mPhoto = findViewById(R.id.photo);
        mPhoto.setUIGeneration(Types.UIGeneration.BETA);
        mPhoto.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.large_side_margin));

        Drawable backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.photo_widget_default_background);
        setBackgroundDrawable(backgroundDrawable);

        setOnClickListener(mOnClickListener);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Margins are reapplied after every params change, since freshly set params do not carry
        // them.
        mMarginHelper.applyMargins(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("oldState", super.onSaveInstanceState());

        if (mPhotoImage != null) {
            bundle.putString("photoUrl", mPhotoImage.getUrl());
        }

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("oldState"));

            String photoUrl = bundle.getString("photoUrl");

            if (photoUrl != null) {
                Image photo = new Image();
                photo.setUrl(photoUrl);
                setPhoto(photo);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void setTakePhotoFromCamera(boolean takePhotoFromCamera) {
        mTakePhotoFromCamera = takePhotoFromCamera;
    }

    public void setLabel(String label) {
        mLabel = label;
        mMainLabel.setDisplayedText(label);
        // The decoration is applied again after the text changes; a null decoration is passed to
        // LayoutUtils as it is.
        LayoutUtils.applyTextDisplayDecoration(getContext(), mLabelDecoration, mMainLabel);

        resolveViewVisibility();
    }

    public TextDecoration getLabelDecoration() {
        return mLabelDecoration;
    }

    public void setLabelDecoration(TextDecoration labelDecoration) {
        mLabelDecoration = labelDecoration;
        LayoutUtils.applyTextDisplayDecoration(getContext(), mLabelDecoration, mMainLabel);
    }

    public void setPhoto(Image photo) {
        mPhotoImage = photo;
        mPhoto.setImage(photo);

        resolveViewVisibility();
    }

    /**
     * Without a photo the icon shows and the label keeps a larger bottom gap; with a photo the
     * label's gap matches the photo's own bottom margin.
     */
    private void resolveViewVisibility() {
        if (mPhotoImage == null) {
            mIcon.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.GONE);
            mMainLabel.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.xlarge_vertical_margin));
        } else {
            mIcon.setVisibility(View.GONE);
            mPhoto.setVisibility(View.VISIBLE);
            mMainLabel.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.large_side_margin));
        }
    }

    /**
     * Left empty: the value comes only from the photo, so text values are ignored.
     */
    @Override
    public void setValue(String value) {
    }

    @Override
    public void setOptional(boolean optional) {
        mOptional = optional;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        mCipherKeyId = cipherKeyId;
    }

    @Override
    public boolean isOptional() {
        return mOptional;
    }

    @Override
    public boolean needsEncryption() {
        // Encryption is required exactly when a cipher key id has been set.
        return mCipherKeyId != null;
    }

    @Override
    public String getValue() {
        Context context = getContext();
        if (context instanceof EASEActivity && mPhotoImage != null) {
            return ((EASEActivity) getContext()).createPhotoUrlHook(mPhotoImage.getUrl());
        }

        return null;
    }

    @Override
    public String getName() {
        return mLabel;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public String getViewId() {
        // The tag must be a String or null for this cast to pass.
        return (String) getTag();
    }

    @Override
    public void setCacheable(boolean cacheable) {
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managedBy) {
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValues) {
        // isShown is true only when this view and all its ancestors are visible. The entry is
        // stored under the view's tag and replaces any earlier entry with the same key.
        FormFieldValueDescription fieldValueDescription = new FormFieldValueDescription(
				isOptional(),
				isShown(),
				needsEncryption(),
				getValue(),
				getCipherKeyId(),
				isForceUnshownValidation()
		);

        fieldsValues.put((String) getTag(), fieldValueDescription);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative argument leaves that side unchanged, so setMargins(-1, 8, -1, 8) changes only
        // the top and bottom margins.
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
        mForceUnshownValidation = forceUnshownValidation;
    }

}
