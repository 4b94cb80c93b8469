/*
 * Shows a list of string choices in a dialog fragment built from a layout and, on a tap, reports
 * the tapped label and the value at the same index to a listener, then dismisses. Title, labels
 * and values come from the constructor. On save they go into the bundle, the values as bytes from
 * the getSmileMapper mapper together with their array class, and onCreateView reads them back
 * before building the views. The inner adapter reads the outer labels array directly, so labels
 * and values are matched by index. The listener is not saved, so after re-creation it has to be
 * set again through setSingleChoiceListener.
 */
package com.garlaro.android.ease.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlaro.android.ease.data.JsonMapperProvider;

import java.io.IOException;

import pl.mobiparking.R;

public class SingleChoiceDialogAlpha extends BaseDialogAlpha implements SingleChoiceDialogBase {

    /**
     * Receives the label shown in the tapped row and the element of the values array at that same
     * position.
     */
    public interface OnSingleChoiceListener {
        void onSingleChoice(String item, Object itemValue);
    }

    private OnSingleChoiceListener mListener;

    private String mTitle;
    private String[] mItems;
    private Object[] mItemsValues;

    /**
     * Used when the fragment is re-created; fields stay null until onCreateView restores them from
     * the saved state.
     */
    public SingleChoiceDialogAlpha() {
    }

    /**
     * items and itemsValues are read by position, so they should have the same length; both arrays
     * are kept by reference, not copied.
     */
    public SingleChoiceDialogAlpha(String title, String[] items, Object[] itemsValues, OnSingleChoiceListener listener, DialogInterface.OnDismissListener dismissListener) {
        super(dismissListener);
        this.mTitle = title;
        this.mItems = items;
        this.mItemsValues = itemsValues;
        this.mListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreateView.
        outState.putString("title", mTitle);
        outState.putStringArray("items", mItems);
        // The array class is kept so that the values are read back as the types passed in.
        outState.putSerializable("itemsValuesClass", mItemsValues != null ? mItemsValues.getClass() : Object[].class);
        // If encoding throws an IOException, no "itemsValues" entry is written and the failure is
        // ignored.
        try {
            outState.putByteArray("itemsValues", JsonMapperProvider.getSmileMapper().writeValueAsBytes(mItemsValues));
        } catch (IOException ignore) {
        }
    }

    public void setSingleChoiceListener(OnSingleChoiceListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // savedInstanceState is non-null only when the fragment is being re-created; its entries
        // then replace whatever the fields held.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mItems = savedInstanceState.getStringArray("items");
            try {
                // Read back as the saved array class, so the elements have the types originally
                // passed. On failure the field keeps its prior value, which is null after
                // re-creation.
                mItemsValues = (Object[]) JsonMapperProvider.getSmileMapper().readValue(savedInstanceState.getByteArray("itemsValues"),
                        (Class<?>) savedInstanceState.getSerializable("itemsValuesClass"));
            } catch (IOException ignore) {
            }
        }
        View v = inflater.inflate(R.layout.single_choice_dialog, container, false);

        TextView title = (TextView) v.findViewById(R.id.title);
        View separator = v.findViewById(R.id.separator);
        // A null or empty title hides both the title text and the separator under it.
        if (TextUtils.isEmpty(mTitle)) {
            title.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            title.setText(mTitle);
        }

        ListView listView = (ListView) v.findViewById(R.id.single_choice_list);
        // The adapter reads mItems each time a row is bound, so mItems has to be set before the
        // list is shown.
        listView.setAdapter(new SingleChoiceListAdapter(inflater));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // The row position indexes both arrays: tapping the third row passes mItems[2]
                    // and mItemsValues[2].
                    mListener.onSingleChoice(mItems[position], mItemsValues[position]);
                }
                // Runs after the callback, and also when no listener is set, so any tap closes the
                // dialog.
                dismiss();
            }
        });
        return v;
    }

    private class SingleChoiceListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public SingleChoiceListAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; the holder stored in the
            // tag saves a findViewById call on every later bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.single_choice_list_item, parent, false);

                /* Init view holder */
                ViewHolder vh = new ViewHolder();
                vh.choiceText = (TextView) convertView.findViewById(R.id.choice_text);
                convertView.setTag(vh);
            }

            /* Bind choice text */
            ((ViewHolder) convertView.getTag()).choiceText.setText(mItems[position]);

            return convertView;
        }

        private class ViewHolder {
            TextView choiceText;
        }
    }
}
