/*
 * Form text field in the alpha UI generation, built from three inflated parts added in order: a
 * label, an edit area, and an amount area. The edit area holds the main edit text with add and
 * remove buttons, and the amount area has separate zloty and grosz fields. The mode passed to
 * onCreateLayout decides whether the main field is a plain or an autocomplete view, and the
 * autocomplete, contacts and search hooks from the base class act only on that view. The add and
 * remove buttons step the main field's integer value within the base class limits, and the amount
 * fields normalise zero values as focus moves. Text, label, hint and enable state are forwarded to
 * these child views, with mDisabled keeping disable and enable from repeating.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.internal.MoneyAmount;

import java.util.ArrayList;
import java.util.List;

import pl.mobiparking.R;

public class TextFieldWidgetAlpha extends TextFieldWidget {

    /**
     * Main input; it is an AutoCompleteTextView only in CONTACTS or AUTOCOMPLETE_SEARCH mode,
     * which is what the instanceof checks below test.
     */
    private EditText mEditText;
    private TextView mLabelText;
    private boolean mDisabled;
    private LinearLayout mEditTextAmountArea;
    private EditText mZlotyEditText;
    private EditText mGroszEditText;
    private ImageWidget mAddButton;
    private ImageWidget mRemoveButton;
    private boolean mForceUnshownValidation;

    public TextFieldWidgetAlpha(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TextFieldWidgetAlpha(Context context, AttributeSet attributeSet, Mode mode) {
        super(context, attributeSet, mode);
    }

    @Override
    public Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.ALPHA;
    }

    /**
     * Inflates the three areas in order, then returns the edit texts as main, grosz, zloty; both
     * amount fields are included even when the amount area is not shown.
     */
    @Override
    protected List<EditText> onCreateLayout(LayoutInflater inflater, String label, Mode mode) {

        resolveLabel(inflater, label);
        resolveEditTextArea(inflater, mode);
        resolveAmountArea(inflater);

        List<EditText> editTexts = new ArrayList<EditText>();
        editTexts.add(mEditText);
        editTexts.add(mGroszEditText);
        editTexts.add(mZlotyEditText);

        return editTexts;
    }

    @Override
    protected void onAutocompleteSearchAdapterCreated(AutocompleteSearchOfflineAdapter adapter) {

        // A plain edit text, used in any other mode, ignores the adapter.
        if (mEditText instanceof AutoCompleteTextView) {
            AutoCompleteTextView autocompleteView = (AutoCompleteTextView) mEditText;
            autocompleteView.setAdapter(adapter);
            autocompleteView.setOnItemClickListener(adapter);
        }
    }

    @Override
    protected AutoCompleteTextView getAutocompleteSearchView() {
        if (mEditText instanceof AutoCompleteTextView) {
            return (AutoCompleteTextView) mEditText;
        } else {
            return null;
        }
    }

    /**
     * The label is inflated detached and then added, so it becomes the first child; an empty label
     * is hidden but still added so setLabel can show it later.
     */
    private void resolveLabel(final LayoutInflater inflater, final String label) {

        mLabelText = (TextView) inflater.inflate(R.layout.text_field_label_alpha, this, false);

        if (TextUtils.isEmpty(label)) {
            mLabelText.setVisibility(View.GONE);
        } else {
            mLabelText.setText(label);
        }

        addView(mLabelText);
    }

    private void resolveEditTextArea(final LayoutInflater inflater, final Mode mode) {

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.text_field_edit_area, this, false);

        // Both candidate views exist in the inflated layout; only the chosen one is made visible
        // and kept.
        if (mode == Mode.CONTACTS || mode == Mode.AUTOCOMPLETE_SEARCH) {
            mEditText = (EditText) layout.findViewById(R.id.autocomplete_edit_text);
        } else {
            mEditText = (EditText) layout.findViewById(R.id.edit_text);
        }
        mEditText.setVisibility(VISIBLE);
        mEditText.setId(View.NO_ID); // The ID needs to be removed, because otherwise Android tries to restore text state and case invalid data to be injected.

        // The buttons live in the same inflated layout, so they are wired before the layout is
        // added.
        resolveIncrementalArea(layout);

        addView(layout);
    }

    private void resolveAmountArea(final LayoutInflater inflater) {

        mEditTextAmountArea = (LinearLayout) inflater.inflate(R.layout.text_field_amount_edit_area, this, false);

        mZlotyEditText = (EditText) mEditTextAmountArea.findViewById(R.id.zloty_edit_text);
        mGroszEditText = (EditText) mEditTextAmountArea.findViewById(R.id.grosz_edit_text);
        mZlotyEditText.setId(View.NO_ID); // The ID needs to be removed, because otherwise Android tries to restore text state and case invalid data to be injected.
        mGroszEditText.setId(View.NO_ID); // The ID needs to be removed, because otherwise Android tries to restore text state and case invalid data to be injected.

        // Entering the field clears a value that parses to zero, such as "0" or "00", so typing
        // starts fresh; non-numeric text is left alone. Leaving the field turns empty text into
        // "0" and any zero value like "000" into "0", while other numbers such as "05" stay as
        // typed.
        mZlotyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {

                try {
                    if (hasFocus && Integer.parseInt(mZlotyEditText.getText().toString()) == 0) {
                        mZlotyEditText.setText("");
                    }
                } catch (NumberFormatException ignored) {
                }

                if (!hasFocus) {

                    if (TextUtils.isEmpty(mZlotyEditText.getText())) {
                        mZlotyEditText.setText("0");
                    }

                    try {
                        if (Integer.parseInt(mZlotyEditText.getText().toString()) == 0) {
                            mZlotyEditText.setText("0");
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        });

        // Same focus rules as the zloty field, applied to the grosz field.
        mGroszEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {

                try {
                    if (hasFocus && Integer.parseInt(mGroszEditText.getText().toString()) == 0) {
                        mGroszEditText.setText("");
                    }
                } catch (NumberFormatException ignored) {
                }

                if (!hasFocus) {

                    if (TextUtils.isEmpty(mGroszEditText.getText())) {
                        mGroszEditText.setText("0");
                    }

                    try {
                        if (Integer.parseInt(mGroszEditText.getText().toString()) == 0) {
                            mGroszEditText.setText("0");
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        });

        addView(mEditTextAmountArea);
    }

    private void resolveIncrementalArea(final View view) {

        mAddButton = (ImageWidget) view.findViewById(R.id.button_add);
        mRemoveButton = (ImageWidget) view.findViewById(R.id.button_remove);

        Image addImage = new Image();
        Image removeImage = new Image();
        addImage.setUrl("assets://button_add.png");
        removeImage.setUrl("assets://button_remove.png");
        mAddButton.setImage(addImage);
        mRemoveButton.setImage(removeImage);

        mAddButton.setDisableRightMargin(true);
        mRemoveButton.setDisableRightMargin(true);

        // Shared by both buttons; the view argument tells add (+1) from remove (-1).
        final OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {

                // requestFocus is called on this widget, not on the edit text.
                requestFocus();

                // Text that is empty or not an integer counts as 0, so pressing add on "abc" gives
                // "1" when the limits allow it.
                int editTextInt = 0;
                try {
                    editTextInt = Integer.parseInt(mEditText.getText().toString());
                } catch (NumberFormatException ignored) {
                }

                int adding = (v == mAddButton) ? 1 : -1;
                int newEditTextValue = editTextInt + adding;

                // The value is clamped to the base class limits. The lower bound is applied first,
                // so if the down limit exceeded the up limit, the up limit would win. For example,
                // with limits 0 to 5, remove on "0" stays "0" and add on "5" stays "5".
                if (newEditTextValue < getIncrementalDownLimit()) {
                    newEditTextValue = getIncrementalDownLimit();
                }

                if (newEditTextValue > getIncrementalUpLimit()) {
                    newEditTextValue = getIncrementalUpLimit();
                }

                // Replaces the whole content in place on the existing Editable.
                mEditText.getText().replace(0, mEditText.getText().length(), Integer.toString(newEditTextValue));
            }
        };

        mAddButton.setOnClickListener(clickListener);
        mRemoveButton.setOnClickListener(clickListener);
    }

    /**
     * Clicks go to the main edit text rather than to the widget itself. The field also stops being
     * focusable, so a tap triggers the listener instead of opening editing.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mEditText.setFocusable(false);
        mEditText.setOnClickListener(listener);
    }

    @Override
    protected void setContactsMode(ContactListAdapter adapter) {
        if (mEditText instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) mEditText).setAdapter(adapter);
        }
    }

    /**
     * Differs from the autocomplete search setup only by registering the base class search text
     * listener.
     */
    @Override
    protected void setSearchMode() {
        mEditText.setSingleLine(true);
        mEditText.setEllipsize(TextUtils.TruncateAt.END);
        mEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_search, 0, 0, 0);
        mEditText.addTextChangedListener(getSearchTextListner());

        mEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.small_side_margin));
    }

    @Override
    protected void setAutocompleteSearchMode() {
        mEditText.setSingleLine(true);
        mEditText.setEllipsize(TextUtils.TruncateAt.END);
        mEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_search, 0, 0, 0);

        mEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.small_side_margin));
    }

    @Override
    protected int getDropdownListItemRes() {
        return R.layout.dropdown_list_item_alpha;
    }

    @Override
    protected int getDropdownSearchListItemRes() {
        return R.layout.dropdown_search_text_list_item;
    }

    @Override
    protected int getProgressIconRes() {
        return R.drawable.ic_menu_refresh;
    }

    @Override
    protected int getSearchIconRes() {
        return R.drawable.ic_menu_search;
    }

    @Override
    protected void hideIncrementalViews() {
        mAddButton.setVisibility(GONE);
        mRemoveButton.setVisibility(GONE);
    }

    @Override
    protected void showIncrementalViews() {
        mAddButton.setVisibility(VISIBLE);
        mRemoveButton.setVisibility(VISIBLE);
    }

    @Override
    protected EditText getActiveEditText() {
        return mEditText;
    }

    /**
     * Swaps the main field for the amount fields; no method here reverses it.
     */
    @Override
    protected void showAmountViews() {
        mEditText.setVisibility(GONE);
        mEditTextAmountArea.setVisibility(VISIBLE);
    }

    @Override
    public void setText(CharSequence text) {
        setText(text, false);
    }

    /**
     * Writes to the main field only. The flag is a base class field recording whether the text
     * came from dynamic data; the one-argument overload sets it to false.
     */
    @Override
    public void setText(CharSequence text, boolean filledWithDynamicData) {
        mEditText.setText(text);
        mFilledWithDynamicData = filledWithDynamicData;
    }

    @Override
    public void setText(MoneyAmount moneyAmount) {

        // A null amount, or one with zero or negative ticks, leaves both fields unchanged.
        if (moneyAmount == null || moneyAmount.getTicksAmount() <= 0) {
            return;
        }

        mZlotyEditText.setText(Long.toString(moneyAmount.getZlotyAmount()));
        mGroszEditText.setText(Long.toString(moneyAmount.getGroszAmount()));
    }

    /**
     * Converting needs the base context to be an EASEActivity; in any other context this returns
     * null. The raw field strings are passed, so empty or non-numeric text is left to that
     * conversion.
     */
    @Override
    public MoneyAmount getMoneyAmount() {
        Context context = getBaseContext();
        if (context instanceof EASEActivity) {
            return ((EASEActivity) context).convertMoneyAmount(mZlotyEditText.getText().toString(), mGroszEditText.getText().toString());
        } else {
            return null;
        }
    }

    /**
     * Returns the main field's text only, never the amount fields.
     */
    @Override
    public Editable getText() {
        return mEditText.getText();
    }

    @Override
    public void setLabel(CharSequence label) {

        // In SEARCH mode the label becomes the field's hint, and the label view is untouched.
        if (getMode() == Mode.SEARCH) {
            mEditText.setHint(label);

        } else {
            mLabelText.setText(label);

            if (TextUtils.isEmpty(label)) {
                mLabelText.setVisibility(GONE);
            } else {
                mLabelText.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void disable(final boolean incrementalButtonsEnabled) {
        // Runs only from the enabled state, so a second disable with a different button setting
        // changes nothing until enable is called. The label is dimmed only when the buttons are
        // disabled too.
        if (!mDisabled) {
            mEditText.setFocusable(false);
            mZlotyEditText.setFocusable(false);
            mGroszEditText.setFocusable(false);
            mEditText.setFocusableInTouchMode(false);
            mZlotyEditText.setFocusableInTouchMode(false);
            mGroszEditText.setFocusableInTouchMode(false);
            mEditText.setEnabled(false);
            mZlotyEditText.setEnabled(false);
            mGroszEditText.setEnabled(false);
            mAddButton.setEnabled(incrementalButtonsEnabled);
            mRemoveButton.setEnabled(incrementalButtonsEnabled);

            if (!incrementalButtonsEnabled) {
                mLabelText.setTextColor(ContextCompat.getColor(getContext(), R.color.light_dim_color));
            }

            mDisabled = true;
        }
    }

    @Override
    public void enable() {
        // Re-enables everything, including the buttons, and sets the emphasized label color
        // whether or not disable had dimmed it.
        if (mDisabled) {
            mEditText.setFocusable(true);
            mZlotyEditText.setFocusable(true);
            mGroszEditText.setFocusable(true);
            mEditText.setFocusableInTouchMode(true);
            mZlotyEditText.setFocusableInTouchMode(true);
            mGroszEditText.setFocusableInTouchMode(true);
            mEditText.setEnabled(true);
            mZlotyEditText.setEnabled(true);
            mGroszEditText.setEnabled(true);
            mAddButton.setEnabled(true);
            mRemoveButton.setEnabled(true);
            mLabelText.setTextColor(ContextCompat.getColor(getContext(), R.color.emphasized_color));
            mDisabled = false;
        }
    }

    @Override
    public void setHint(String hint) {
        // mEditText is null until onCreateLayout runs, so a hint set earlier is dropped.
        if (mEditText != null) {
            mEditText.setHint(hint);
        }
    }

    @Override
    public boolean isIncremental() {
        // Both buttons must be visible; hideIncrementalViews and showIncrementalViews always
        // change them together.
        return mAddButton.getVisibility() == VISIBLE && mRemoveButton.getVisibility() == VISIBLE;
    }

    @Override
    public boolean isPresentingAmount() {
        return mEditTextAmountArea.getVisibility() == VISIBLE;
    }

    @Override
    public String getName() {
        // Null before the label is inflated.
        return mLabelText != null ? mLabelText.getText().toString() : null;
    }

    /**
     * Is validation forced, even if this widget is currently not visible.
     */
    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    /**
     * Force widget to be validated, even if its visibility is set to false.
     */
    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }

}
