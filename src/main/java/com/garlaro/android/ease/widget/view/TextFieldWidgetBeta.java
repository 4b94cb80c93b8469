/*
 * Builds the BETA text field in code. It has a row with the main input layout followed by remove
 * and add buttons, and below it a hidden zloty/grosz pair. The superclass drives modes through the
 * show/hide hooks and the returned list of edit texts. showAmountViews replaces the main layout
 * with the pair, and getActiveInputLayout then sends errors to the zloty layout. Label and hint
 * are stored separately and merged by updateHints. The static helpers at the end do the styling
 * for this class and for TextAreaWidgetBeta.
 */
package com.garlaro.android.ease.widget.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.data.internal.MoneyAmount;
import com.garlaro.android.ease.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

import pl.mobiparking.R;

/**
 * BETA-generation text field: a Material TextInputLayout whose floating hint is the label and which
 * shows validation errors inline, with add/remove buttons for incremental values and a
 * zloty/grosz pair for amounts. Views are built in code.
 */
public class TextFieldWidgetBeta extends TextFieldWidget {

    // No field initializers: onCreateLayout runs from the super constructor, and an initializer
    // would run afterwards and reset what it set.
    private TextInputLayout mTextInputLayout;
    private EditText mEditText;
    private ImageWidget mAddButton;
    private ImageWidget mRemoveButton;
    private LinearLayout mEditTextAmountArea;
    private TextInputLayout mZlotyInputLayout;
    private TextInputLayout mGroszInputLayout;
    private EditText mZlotyEditText;
    private EditText mGroszEditText;
    /**
     * Kept so updateHints can decide whether the hint floats or becomes placeholder text. getName
     * also returns it.
     */
    private CharSequence mLabel;
    private CharSequence mHint;
    /**
     * Null until setControlColor parses a color. While null, onTintCompoundDrawable leaves icons
     * untinted.
     */
    private Integer mControlColor;
    /**
     * Guards enable and disable, so a repeated call in the same state changes nothing.
     */
    private boolean mDisabled;
    private boolean mForceUnshownValidation;

    public TextFieldWidgetBeta(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TextFieldWidgetBeta(Context context, AttributeSet attributeSet, Mode mode) {
        super(context, attributeSet, mode);
    }

    @Override
    public Types.UIGeneration getUIGeneration() {
        return Types.UIGeneration.BETA;
    }

    @Override
    protected List<EditText> onCreateLayout(LayoutInflater inflater, String label, Mode mode) {
        Context context = getContext();

        LinearLayout editTextArea = new LinearLayout(context);
        editTextArea.setOrientation(HORIZONTAL);
        editTextArea.setGravity(Gravity.CENTER_VERTICAL);

        // CONTACTS and AUTOCOMPLETE_SEARCH need a view that can show a dropdown.
        if (mode == Mode.CONTACTS || mode == Mode.AUTOCOMPLETE_SEARCH) {
            // MaterialAutoCompleteTextView is an EditText, so the rest of the class can treat both
            // choices alike.
            mEditText = new MaterialAutoCompleteTextView(context);
        } else {
            mEditText = new TextInputEditText(context);
        }
        mTextInputLayout = createInputLayout(mEditText);
        // Width 0 with weight 1 lets the input layout fill whatever width the two buttons leave.
        editTextArea.addView(mTextInputLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mAddButton = createIncrementalButton("assets://button_add.png");
        mRemoveButton = createIncrementalButton("assets://button_remove.png");
        // Remove is added before add, so the row reads field, remove, add.
        editTextArea.addView(mRemoveButton);
        editTextArea.addView(mAddButton);
        addView(editTextArea);

        mEditTextAmountArea = new LinearLayout(context);
        mEditTextAmountArea.setOrientation(HORIZONTAL);
        mZlotyEditText = new TextInputEditText(context);
        mGroszEditText = new TextInputEditText(context);
        mZlotyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mGroszEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mZlotyInputLayout = createInputLayout(mZlotyEditText);
        mGroszInputLayout = createInputLayout(mGroszEditText);
        // Weights 2 and 1 give zloty two thirds of the row and grosz one third.
        mEditTextAmountArea.addView(mZlotyInputLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        mEditTextAmountArea.addView(mGroszInputLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Stays hidden until showAmountViews. isPresentingAmount reads this visibility.
        mEditTextAmountArea.setVisibility(GONE);
        // On focus, a zero value is cleared so the user can type. On blur, an empty field is
        // filled back with zero.
        mZlotyEditText.setOnFocusChangeListener(new AmountFocusListener());
        mGroszEditText.setOnFocusChangeListener(new AmountFocusListener());
        addView(mEditTextAmountArea);

        // Runs only after mTextInputLayout and mZlotyInputLayout exist, because setLabel and
        // updateHints use both.
        setLabel(label);

        // The order of this list is main, grosz, zloty, as in the Alpha field.
        List<EditText> editTexts = new ArrayList<EditText>();
        editTexts.add(mEditText);
        editTexts.add(mGroszEditText);
        editTexts.add(mZlotyEditText);

        return editTexts;
    }

    private TextInputLayout createInputLayout(EditText editText) {
        // Each call makes its own borderless layout around the given edit text. The caller adds
        // the returned layout to a parent.
        TextInputLayout inputLayout = new TextInputLayout(getContext());
        // Without a box the edit text keeps its own underline, which setControlColor tints.
        inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        editText.setId(View.NO_ID); // No ID, so Android does not restore stale text state into the field.
        inputLayout.addView(editText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return inputLayout;
    }

    private ImageWidget createIncrementalButton(String url) {
        // Null attrs, so the button is set up only by the calls below.
        ImageWidget button = new ImageWidget(getContext(), null);
        Image image = new Image();
        image.setUrl(url);
        button.setImage(image);
        button.setDisableRightMargin(true);
        // Both buttons get this listener class, which tells add from remove by comparing the
        // clicked view with mAddButton.
        button.setOnClickListener(new IncrementalClickListener());
        return button;
    }

    /**
     * Non-numeric text counts as 0, and the result is clamped to the incremental limits, with the
     * upper limit checked last.
     */
    private class IncrementalClickListener implements OnClickListener {
        @Override
        public void onClick(final View v) {
            requestFocus();

            int editTextInt = 0;
            try {
                // "7" parses to 7. Text such as "", "7.5" or "abc" throws and leaves 0.
                editTextInt = Integer.parseInt(mEditText.getText().toString());
            } catch (NumberFormatException ignored) {
            }

            // The add button gives +1, and any other view gives -1.
            int newEditTextValue = editTextInt + ((v == mAddButton) ? 1 : -1);

            // With limits 0 to 10: from 0, remove gives -1, which clamps to 0; from 10, add gives
            // 11, which clamps to 10.
            if (newEditTextValue < getIncrementalDownLimit()) {
                newEditTextValue = getIncrementalDownLimit();
            }
            if (newEditTextValue > getIncrementalUpLimit()) {
                newEditTextValue = getIncrementalUpLimit();
            }

            // Writes the clamped value over the whole current text, from index 0 to its length, in
            // the field's Editable.
            mEditText.getText().replace(0, mEditText.getText().length(), Integer.toString(newEditTextValue));
        }
    }

    /**
     * Focusing an amount field holding zero clears it for typing; leaving it empty or zero writes
     * back "0". Text that is not an integer is left untouched.
     */
    private static class AmountFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // The cast relies on this listener being attached only to the two amount edit texts.
            EditText editText = (EditText) v;
            try {
                // On focus, "0" or "00" parse to 0 and are cleared. "" throws and stays empty.
                if (hasFocus && Integer.parseInt(editText.getText().toString()) == 0) {
                    editText.setText("");
                }
            } catch (NumberFormatException ignored) {
            }

            // On blur, an empty field becomes "0" and "000" is normalized to "0". "05" stays as
            // typed.
            if (!hasFocus) {
                if (TextUtils.isEmpty(editText.getText())) {
                    editText.setText("0");
                }
                try {
                    if (Integer.parseInt(editText.getText().toString()) == 0) {
                        editText.setText("0");
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    @Override
    protected void onAutocompleteSearchAdapterCreated(AutocompleteSearchOfflineAdapter adapter) {
        // Only the auto-complete variant built for CONTACTS and AUTOCOMPLETE_SEARCH can take the
        // adapter. In other modes the adapter is ignored.
        if (mEditText instanceof AutoCompleteTextView) {
            AutoCompleteTextView autocompleteView = (AutoCompleteTextView) mEditText;
            autocompleteView.setAdapter(adapter);
            // The adapter also handles taps on dropdown items.
            autocompleteView.setOnItemClickListener(adapter);
        }
    }

    @Override
    protected AutoCompleteTextView getAutocompleteSearchView() {
        // Null when the field was built as a plain TextInputEditText.
        return mEditText instanceof AutoCompleteTextView ? (AutoCompleteTextView) mEditText : null;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // With focus turned off, a tap reaches the listener instead of starting text entry. The
        // listener goes on the main edit text, not on this container.
        mEditText.setFocusable(false);
        mEditText.setOnClickListener(listener);
    }

    @Override
    protected void setContactsMode(ContactListAdapter adapter) {
        if (mEditText instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) mEditText).setAdapter(adapter);
        }
    }

    @Override
    protected void setSearchMode() {
        // Reuses the single-line search look and adds the listener from getSearchTextListner.
        setAutocompleteSearchMode();
        mEditText.addTextChangedListener(getSearchTextListner());
    }

    @Override
    protected void setAutocompleteSearchMode() {
        mEditText.setSingleLine(true);
        mEditText.setEllipsize(TextUtils.TruncateAt.END);
        // Places the icon on the left side only; the zeros mean no drawable on the other three
        // sides.
        mEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_search, 0, 0, 0);
        // Tinted now if setControlColor already ran; otherwise setControlColor tints it later.
        onTintCompoundDrawable(getCompoundDrawable(mEditText));
        mEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.small_side_margin));
    }

    @Override
    protected void onTintCompoundDrawable(Drawable drawable) {
        // Search and progress icons follow the control color once one is set.
        if (drawable != null && mControlColor != null) {
            // mutate keeps the filter from reaching other drawables that share this resource's
            // state.
            drawable.mutate().setColorFilter(mControlColor, PorterDuff.Mode.SRC_ATOP);
        }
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

    @Override
    protected void showAmountViews() {
        // The main layout becomes GONE rather than hidden, so the amount pair takes its place.
        mTextInputLayout.setVisibility(GONE);
        mEditTextAmountArea.setVisibility(VISIBLE);
    }

    @Override
    public void setText(CharSequence text) {
        // Plain setText marks the text as not coming from dynamic data.
        setText(text, false);
    }

    @Override
    public void setText(CharSequence text, boolean filledWithDynamicData) {
        mEditText.setText(text);
        // The flag is set after the text, so text watchers fired by setText still see the previous
        // flag.
        mFilledWithDynamicData = filledWithDynamicData;
    }

    @Override
    public void setText(MoneyAmount moneyAmount) {
        // Null or non-positive amounts leave the amount fields as they were.
        if (moneyAmount == null || moneyAmount.getTicksAmount() <= 0) {
            return;
        }

        // Each part is written as a plain decimal with no padding, so 5 grosz shows as "5".
        mZlotyEditText.setText(Long.toString(moneyAmount.getZlotyAmount()));
        mGroszEditText.setText(Long.toString(moneyAmount.getGroszAmount()));
    }

    @Override
    public MoneyAmount getMoneyAmount() {
        // Conversion is done by the activity. With any other base context, the result is null.
        Context context = getBaseContext();
        if (context instanceof EASEActivity) {
            // Passes the raw text of both fields, which may be empty or not a number.
            return ((EASEActivity) context).convertMoneyAmount(mZlotyEditText.getText().toString(), mGroszEditText.getText().toString());
        } else {
            return null;
        }
    }

    @Override
    public Editable getText() {
        // Returns only the main field; amount text is read through getMoneyAmount.
        return mEditText.getText();
    }

    /**
     * The label is the floating hint of the input layout; the amount pair shows it on the zloty
     * field.
     */
    @Override
    public void setLabel(CharSequence label) {
        mLabel = label;
        // The zloty layout takes the label directly, and the main layout gets it through
        // updateHints.
        mZlotyInputLayout.setHint(label);
        updateHints();
    }

    /**
     * With a label the hint is shown as placeholder text inside the focused empty field; without
     * one it takes the label's place.
     */
    @Override
    public void setHint(String hint) {
        mHint = hint;
        updateHints();
    }

    private void updateHints() {
        // With label "Name" and hint "Type here", "Name" floats and "Type here" is the
        // placeholder. With a null or "" label, "Type here" floats and the placeholder is cleared.
        if (TextUtils.isEmpty(mLabel)) {
            mTextInputLayout.setHint(mHint);
            mTextInputLayout.setPlaceholderText(null);
        } else {
            mTextInputLayout.setHint(mLabel);
            mTextInputLayout.setPlaceholderText(mHint);
        }
    }

    /**
     * Calls while already disabled do nothing, so the first call's button setting stays.
     */
    @Override
    public void disable(final boolean incrementalButtonsEnabled) {
        if (!mDisabled) {
            // All three edit texts lose focus, hidden ones included, so a later switch to amount
            // mode keeps the field uneditable.
            for (EditText editText : new EditText[]{mEditText, mZlotyEditText, mGroszEditText}) {
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
            }
            mTextInputLayout.setEnabled(false);
            mZlotyInputLayout.setEnabled(false);
            mGroszInputLayout.setEnabled(false);
            // The add and remove buttons can stay usable while typing is blocked.
            mAddButton.setEnabled(incrementalButtonsEnabled);
            mRemoveButton.setEnabled(incrementalButtonsEnabled);
            mDisabled = true;
        }
    }

    @Override
    public void enable() {
        if (mDisabled) {
            for (EditText editText : new EditText[]{mEditText, mZlotyEditText, mGroszEditText}) {
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
            }
            mTextInputLayout.setEnabled(true);
            mZlotyInputLayout.setEnabled(true);
            mGroszInputLayout.setEnabled(true);
            // Buttons are re-enabled whatever value disable was given.
            mAddButton.setEnabled(true);
            mRemoveButton.setEnabled(true);
            mDisabled = false;
        }
    }

    @Override
    public boolean isIncremental() {
        // Both buttons are always shown or hidden together by the incremental hooks.
        return mAddButton.getVisibility() == VISIBLE && mRemoveButton.getVisibility() == VISIBLE;
    }

    @Override
    public boolean isPresentingAmount() {
        return mEditTextAmountArea.getVisibility() == VISIBLE;
    }

    @Override
    public String getName() {
        // The label's text, or null if none was set.
        return mLabel != null ? mLabel.toString() : null;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }

    private TextInputLayout getActiveInputLayout() {
        // In amount mode the main layout is gone, so errors go to the zloty layout.
        return isPresentingAmount() ? mZlotyInputLayout : mTextInputLayout;
    }

    /**
     * An inline error is only of use while the user can see the field; otherwise the caller falls
     * back to an error dialog.
     */
    public boolean canShowInlineError() {
        // isShown also checks every ancestor, so a field inside a hidden parent counts as not
        // shown.
        return getActiveInputLayout().isShown();
    }

    public void setError(String error) {
        // Passing null clears the error text on the active layout.
        getActiveInputLayout().setError(error);
    }

    public void clearError() {
        // Clears both layouts that setError can target; the grosz layout is never given an error.
        for (TextInputLayout inputLayout : new TextInputLayout[]{mTextInputLayout, mZlotyInputLayout}) {
            inputLayout.setError(null);
            // Turning error display off also removes the space kept for the error line.
            inputLayout.setErrorEnabled(false);
        }
    }

    public void setInputTextDecoration(TextDecoration decoration) {
        applyInputTextDecoration(mTextInputLayout, mEditText, decoration);
    }

    public void setControlColor(String controlColor) {
        // If parsing throws, mControlColor keeps its old value. Otherwise later search and
        // progress icons pick up the new color, and the current icon is retinted on the next line.
        mControlColor = applyControlColor(mTextInputLayout, mEditText, controlColor);
        onTintCompoundDrawable(getCompoundDrawable(mEditText));
    }

    public void setLabelTextDecoration(TextDecoration decoration) {
        applyLabelTextDecoration(mTextInputLayout, decoration);
    }

    public void setHintColor(String hintColor) {
        applyHintColor(mTextInputLayout, hintColor);
    }

    // Shared with TextAreaWidgetBeta, which has the same input layout and edit text pair.

    /**
     * The typed text and the expanded hint (the label while the field is empty) get the decoration.
     */
    static void applyInputTextDecoration(TextInputLayout inputLayout, EditText editText, TextDecoration decoration) {
        LayoutUtils.applyTextDecoration(editText.getContext(), decoration, editText);
        LayoutUtils.applyTextInputHintDecoration(editText.getContext(), decoration, inputLayout);
    }

    /**
     * Tints the underline, the cursor and the focused label; returns the parsed color. An invalid
     * color string throws IllegalArgumentException.
     */
    static int applyControlColor(TextInputLayout inputLayout, EditText editText, String controlColor) {
        int color = Color.parseColor(controlColor);
        LayoutUtils.tintBackgroundColor(editText, color);
        LayoutUtils.tintCursorDrawableColor(editText, color);
        inputLayout.setBoxStrokeColor(color);
        return color;
    }

    /**
     * Styles the collapsed (floating) label.
     */
    static void applyLabelTextDecoration(TextInputLayout inputLayout, TextDecoration decoration) {
        Context context = inputLayout.getContext();
        LayoutUtils.applyTextInputLayoutLabelDecoration(context, decoration, inputLayout);
        // ColorStateList.valueOf holds one color, so the floating label uses the decoration's text
        // color in every state.
        inputLayout.setHintTextColor(ColorStateList.valueOf(decoration.getTextColorInt(context)));
    }

    /**
     * Colors the hint shown inside the empty, unfocused field.
     */
    static void applyHintColor(TextInputLayout inputLayout, String hintColor) {
        int color = Color.parseColor(hintColor);
        LayoutUtils.applyTextInputHintColor(color, inputLayout);
        // The default hint also gets this single color in every state.
        inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(color));
    }
}
