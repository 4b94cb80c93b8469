/*
 * Draws the choice field as an AppCompatSpinner whose adapter lists the optional placeholder
 * first, on optional fields, followed by each choice label. The spinner's closed view shows the
 * field label above the current item, while the drop-down rows show items only. Selection flows
 * both ways. The item-selected listener turns a position into a choice value for setValue, and
 * setValue's redraw calls processSelectedValue, which moves the spinner to the matching position.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

import pl.mobiparking.R;

public class PopupListWidgetBeta extends PopupListWidget {

    private AppCompatSpinner mSpinner;
    private boolean mForceUnshownValidation;
    private TextDecoration mLabelDecoration;
    private TextDecoration mItemDecoration;
    private CharSequence mLabel;

    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the adapter list. On an optional field position 0 is the
            // placeholder, and position 2 maps to choice 1.
            if (isOptional()) {
                if (position == 0) {
                    setValue(null);
                } else {
                    setValue(getChoiceData()[position - 1].getValue());
                }
            } else {
                setValue(getChoiceData()[position].getValue());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    public PopupListWidgetBeta(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpinner = new AppCompatSpinner(context);
        // The spinner fills the width. The label is drawn inside the spinner's own item view, so
        // no separate label view is added.
        addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
    }

    public void setControlColor(String controlColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. SRC_ATOP
        // tints the spinner background with that single color in every state.
        int parsedColor = Color.parseColor(controlColor);
        mSpinner.setSupportBackgroundTintList(ColorStateList.valueOf(parsedColor));
        mSpinner.setSupportBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.BETA;
    }

    @Override
    protected void processSelectedValue(int index) {
        // An unchanged position is skipped, so a change that came from the spinner through the
        // listener does not select the same item again.
        if (mSpinner.getSelectedItemPosition() != index) {
            mSpinner.setSelection(index);
        }
    }

    @Override
    public void setChoiceData(ChoiceData[] choiceData) {
        this.mChoiceData = choiceData;
        List<String> items = new ArrayList<>();
        // setOptional must run before this, so that the placeholder is in the list and adapter
        // positions match the offsets used by findSelectedIndex.
        if (isOptional()) {
            items.add(getOptionalText());
        }
        if (mChoiceData != null) {
            for (int i = 0; i < getChoiceData().length; i++) {
                items.add(getChoiceData()[i].getLabel());
            }
        }
        // A new adapter is set even for null data, leaving only the placeholder or an empty list.
        mSpinner.setAdapter(new PopupSpinnerAdapter(items));
        if (mChoiceData != null && mChoiceData.length > 0) {
            setVisibility(VISIBLE);
            displaySelectedValue();
        }
    }

    @Override
    public void setLabelText(CharSequence text) {
        mLabel = text;
        // The label is drawn by the adapter's getView, so the adapter is told to redraw instead of
        // a view being updated here.
        if (mSpinner.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public String getLabelText() {
        return mLabel != null ? mLabel.toString() : null;
    }

    @Override
    public String getName() {
        return getLabelText();
    }

    public void setLabelDecoration(TextDecoration labelDecoration) {
        mLabelDecoration = labelDecoration;
    }

    public void setItemDecoration(TextDecoration itemDecoration) {
        mItemDecoration = itemDecoration;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }

    /**
     * Adapter over the display strings. It reads the widget's label and decorations at bind time,
     * so changes to them appear on the next redraw.
     */
    private class PopupSpinnerAdapter extends BaseAdapter {

        private List<String> mItems;

        public PopupSpinnerAdapter(List<String> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public String getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the item id, since the list holds plain strings.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Given views are reused. Decoration and label are still applied on every bind,
            // because a reused view may carry earlier state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_with_label_beta, parent, false);
            }

            TextDisplay labelText = (TextDisplay) convertView.findViewById(R.id.label);

            if (mLabelDecoration != null) {
                LayoutUtils.applyTextDisplayDecoration(convertView.getContext(), mLabelDecoration,
                        labelText);
            }
            // An empty label hides the label row, leaving only the selected item.
            if (TextUtils.isEmpty(getLabelText())) {
                labelText.setVisibility(GONE);
            } else {
                labelText.setVisibility(VISIBLE);
                labelText.setText(getLabelText());
            }

            TextDisplay textView = (TextDisplay) convertView.findViewById(R.id.text);

            if (mItemDecoration != null) {
                LayoutUtils.applyTextDisplayDecoration(convertView.getContext(), mItemDecoration,
                        textView);
            }
            textView.setText(getItem(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use a separate layout with no label, only the item text.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_item_beta, parent, false);
            }

            TextDisplay textView = (TextDisplay) convertView.findViewById(R.id.text);

            if (mItemDecoration != null) {
                LayoutUtils.applyTextDisplayDecoration(convertView.getContext(), mItemDecoration,
                        textView);
            }
            textView.setText(getItem(position));
            return convertView;
        }

    }

}
