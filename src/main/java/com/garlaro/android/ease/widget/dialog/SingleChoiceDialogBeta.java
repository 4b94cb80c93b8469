/*
 * Offers the same single-choice contract as the layout-based dialog, but built as a MaterialDialog
 * list with its data carried in fragment arguments. getInstance packs the title, labels, the
 * values' array class and their encoded bytes into the arguments. onCreate decodes them,
 * converting each element to the array's component type, and onCreateDialog builds the list and
 * forwards taps to the listener by index. The listener is held only in a field.
 */
package com.garlaro.android.ease.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.data.JsonMapperProvider;

import java.io.IOException;

public class SingleChoiceDialogBeta extends BaseDialogBeta implements SingleChoiceDialogBase {

    private String mTitle;
    private String[] mItems;
    private Object[] mItemsValues;
    private SingleChoiceDialogAlpha.OnSingleChoiceListener mListener;

    /**
     * itemsValues must not be null, because its getClass() is stored so that element types can be
     * restored in onCreate.
     */
    public static SingleChoiceDialogBeta getInstance(String title, String[] items, Object[] itemsValues) {
        SingleChoiceDialogBeta newInstance = new SingleChoiceDialogBeta();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putSerializable("itemsValuesClass", itemsValues.getClass());
        try {
            args.putByteArray("itemsValues", JsonMapperProvider.getSmileMapper().writeValueAsBytes(itemsValues));
        } catch (IOException ignore) {
        }
        newInstance.setArguments(args);
        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString("title");
        mItems = getArguments().getStringArray("items");
        Class itemsValuesClass = (Class) getArguments().getSerializable("itemsValuesClass");
        // Values are decoded only when a saved class exists and is an array type; otherwise
        // mItemsValues stays null.
        if (itemsValuesClass != null && itemsValuesClass.isArray()) {
            try {
                // The bytes are decoded as a tree, and each node is then converted on its own to
                // the component type. For example, a saved String[] of two entries gives
                // jsonNode.size() == 2 and two String elements in a plain Object[].
                final JsonNode jsonNode = JsonMapperProvider.getSmileMapper().readValue(getArguments().getByteArray("itemsValues"), JsonNode.class);
                final Class<?> componentType = itemsValuesClass.getComponentType();
                mItemsValues = new Object[jsonNode.size()];
                for (int i = 0; i < mItemsValues.length; i++) {
                    mItemsValues[i] = JsonMapperProvider.getJsonMapper().convertValue(jsonNode.get(i), componentType);
                }
            } catch (IOException ignore) {
            }
        }
    }

    public void setSingleChoiceListener(SingleChoiceDialogAlpha.OnSingleChoiceListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects onCreate to have filled mTitle, mItems and mItemsValues from the arguments
        // first.
        return new MaterialDialog.Builder(getContext())//
                .title(mTitle)//
                .items(mItems)//
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        if (mListener != null) {
                            // which is the tapped row index, used for both the label and the value
                            // at the same position.
                            mListener.onSingleChoice(mItems[which], mItemsValues[which]);
                        }
                    }
                }).build();
    }
}
