/*
 * Phone-number form field built from a bold label, a country-prefix spinner and a number EditText,
 * inflated from phone_index__alpha. create loads the prefix resource, sorts it numerically and
 * shows each entry with a leading "+". It then restyles the label and spinner, wires the
 * listeners, installs a length filter, sizes the dropdown and selects the default prefix. setValue
 * splits a stored number into mPrefix and mPhoneNumber, which select and the EditText then
 * display. getValue rebuilds the number from the selected prefix without "+" and the typed digits.
 * The remaining FormFieldWidget methods return fixed answers, and the widget registers itself when
 * hosted by an EASEActivity.
 */
package com.evtevex.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.evtevex.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PhoneIndexWidgetAlpha extends PhoneIndexWidget implements FormFieldWidget {

    private TextDisplay mLabelText;

    private EditText mPhoneNumberField;

    private CustomSpinner mPrefixField;

    /**
     * Prefix digits without "+", sorted numerically; adapter holds the "+"-prefixed labels in the
     * same order, so positions match.
     */
    private String[] prefixes;
    private ArrayAdapter<String> adapter;

    private String mPhoneNumber;

    /**
     * "+"-prefixed prefix from the last matching setValue; null until then, which makes select
     * fall back to "+48".
     */
    private String mPrefix;


    public PhoneIndexWidgetAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context, attrs);
    }

    public PhoneIndexWidgetAlpha(Context context) {
        super(context);
        create(context, null);
    }


    void create(Context context, AttributeSet attrs) {
        if(context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this widget itself, so the LinearLayout cast
        // holds and lookups below search the inflated children.
        final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.phone_index__alpha, this, true);


        Resources r = getResources();
        prefixes = r.getStringArray(R.array.phone_prefixes);


        // Numeric rather than text order, for example "7", "48", "380" instead of "380", "48",
        // "7"; a resource entry that is not an integer makes Integer.valueOf throw and
        // construction fail.
        Arrays.sort(prefixes, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
            }
        });

        final List<String> prefixesWithPlus = new ArrayList<>();
        for (String p : prefixes) {
            prefixesWithPlus.add("+" + p);
        }

        mPhoneNumberField = (EditText) layout.findViewById(R.id.phone_number_value);
        mPrefixField = (CustomSpinner) layout.findViewById(R.id.phone_number_prefix);

        adapter = new ArrayAdapter<>(getContext(), R.layout.simple_prefix_item, prefixesWithPlus);

        adapter.setDropDownViewResource(R.layout.simple_prefix_dropdown_item);

        mLabelText = (TextDisplay) layout.findViewById(R.id.label_text);

        mPrefixField.setAdapter(adapter);

        TextDecoration textDeco = new TextDecoration();
        textDeco.setTextStyles(new Types.TextStyle[]{Types.TextStyle.BOLD});
        LayoutUtils.applyTextDisplayDecoration(getContext(), textDeco, mLabelText);

        mLabelText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_field_label));
        mLabelText.setDisableLeftMargin(true);

        // Clears the spinner's top and bottom margins in place on its existing layout params
        // object.
        final MarginLayoutParams layoutParams = (MarginLayoutParams) mPrefixField.getLayoutParams();
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;


        // Restyles the view of each newly selected item to match the number field; for example a
        // number text size of 42 gives the prefix 12, with the same colours and no padding.
        mPrefixField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextSize(mPhoneNumberField.getTextSize() / 3.5F);

                tv.setTextColor(mPhoneNumberField.getTextColors());
                tv.setPadding(0, 0, 0, 0);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // Swaps the prefix area's background between focused and normal drawables as the number
        // field gains or loses focus.
        mPhoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                View prefixContent = findViewById(R.id.prefix_content);
                final String text = mPhoneNumberField.getText().toString();

                if (hasFocus) {
                    prefixContent.setBackgroundResource(R.drawable.prefix_focus_alpha);
                } else {
                    prefixContent.setBackgroundResource(R.drawable.prefix_normal_alpha);
                }
            }
        });

        // Accepts an edit only while existing text plus inserted text is 1 to 13 characters long.
        mPhoneNumberField.setFilters(new InputFilter[]{new CustomInputFilter(1, 13)});

        // The popup height is set before the first selection; select then shows mPrefix or the
        // "+48" default.
        spinnerHeight(mPrefixField);
        select();

    }

    /**
     * Strips every "+" and then tests each sorted prefix, and the last match wins; with prefixes
     * "1" and "12", "+12345" ends as prefix "+12" and number "345". A null value or one with no
     * match keeps the previous mPrefix and mPhoneNumber, which are re-shown.
     */
    @Override
    public void setValue(String value) {
        if (value != null)
        {
            value = value.replace("+", "");
            for (String p : prefixes) {
                if (!TextUtils.isEmpty(value) && value.startsWith(p)) {
                    mPrefix = "+" + p;
                    mPhoneNumber = value.replaceFirst(p, "");
                }
            }
        }

        select();
        mPhoneNumberField.setText(mPhoneNumber);
    }

    private void select() {
        // Looks up the label's position in the adapter, using "+48" whenever no prefix has been
        // set.
        int position = adapter.getPosition(TextUtils.isEmpty(mPrefix) ? "+48" : mPrefix);
        mPrefixField.setSelection(position);
    }

    /**
     * Returns null for an empty number; otherwise prefix digits plus text, for example "+48" and
     * "600100200" give "48600100200", which setValue splits back.
     */
    @Override
    public String getValue() {
        String phone = mPhoneNumberField.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        String country = mPrefixField.getSelectedItem().toString();
        country = country.replace("+", "");
        return country + phone;
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public void setOptional(boolean optional) {

    }

    /**
     * The view tag serves as the field id, so it is expected to be a String, and a tag of any
     * other type makes the cast throw.
     */
    @Override
    public String getViewId() {
        return (String) getTag();
    }

    @Override
    public boolean needsEncryption() {
        return false;
    }

    @Override
    public String getCipherKeyId() {
        return null;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {

    }

    /**
     * Stores this field's description under its tag; the value inside is null while the number is
     * empty.
     */
    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> map) {
        FormFieldValueDescription fieldDesc = new FormFieldValueDescription(isOptional(),
                isShown(), needsEncryption(), getValue(), getCipherKeyId(), isForceUnshownValidation());

        map.put((String) getTag(), fieldDesc);
    }

    @Override
    public String getName() {
        return "Numer telefonu";
    }

    @Override
    public boolean isForceUnshownValidation() {
        return false;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {

    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public void setCacheable(boolean cacheable) {

    }

    /**
     * Uses reflection on Spinner's private popup to cap the dropdown at half the display height,
     * for example 960 pixels on a 1920-pixel screen; any failure is printed and the default height
     * remains.
     */
    private void spinnerHeight(Spinner spinner) {

        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);

            // Set popupWindow height to half the screen height
            popupWindow.setHeight(Resources.getSystem().getDisplayMetrics().heightPixels / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Length-only filter; the digits are not checked, and no NumberFormatException can arise in
     * the guarded code.
     */
    public static class CustomInputFilter implements InputFilter {
        private int min, max;

        public CustomInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Counts the whole current text plus the whole inserted text, so with 12
                // characters present one more is kept and two more are dropped by returning "".
                String newVal = dest.toString() + source.toString();
                int length = newVal.length();
                // A lone "-" counts as length -1, which falls outside any range starting at 1 and
                // so is rejected.
                if (newVal.length() == 1 && newVal.charAt(0) == '-') length = -1;
                if (isInRange(min, max, length)) return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order, inclusive at both ends.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
