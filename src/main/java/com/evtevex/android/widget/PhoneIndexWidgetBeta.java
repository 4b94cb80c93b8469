/*
 * Phone-number form field built from a label, a country-prefix spinner and a number EditText,
 * inflated from phone_index. create sorts the prefix resource numerically and shows each entry
 * with a leading "+". It also installs a focus listener and a length filter, sizes the dropdown
 * and selects the default prefix. setValue and getValue convert between a stored digit string and
 * the mPrefix and mPhoneNumber pair shown in the spinner and field. Unlike the bold variant, the
 * label keeps its default style and selected spinner items are not restyled. Label colour changes
 * here only follow focus while the field holds text.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.view.TextDisplay;
import com.evtevex.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PhoneIndexWidgetBeta extends PhoneIndexWidget {

    private TextDisplay mLabelText;

    private EditText mPhoneNumberField;

    private CustomSpinner mPrefixField;

    /**
     * Prefix digits without "+", sorted so their order matches the adapter's "+"-prefixed labels
     * position for position.
     */
    private String[] prefixes;
    private ArrayAdapter<String> adapter;

    private String mPhoneNumber;

    /**
     * "+"-prefixed prefix from the last matching setValue; null until then, so select falls back
     * to "+48".
     */
    private String mPrefix;


    public PhoneIndexWidgetBeta(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context, attrs);
    }

    public PhoneIndexWidgetBeta(Context context) {
        super(context);
        create(context, null);
    }


    void create(Context context, AttributeSet attrs) {
        if(context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Attaching to this widget makes inflate return it, so the LinearLayout cast holds.
        final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.phone_index, this, true);


        Resources r = getResources();
        prefixes = r.getStringArray(R.array.phone_prefixes);


        // Numeric order puts "7" before "48" before "380"; an entry that is not an integer makes
        // construction throw.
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
        mLabelText.setDisableLeftMargin(true);



        // While the number field is empty, focus changes leave the label colour and prefix
        // background as they are; once text exists, focus selects the label colour and focus
        // drawable, and losing focus selects the hint colour and normal drawable.
        mPhoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                View prefixContent = findViewById(R.id.prefix_content);
                final String text = mPhoneNumberField.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (hasFocus) {
                        mLabelText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_field_label));
                        prefixContent.setBackgroundResource(R.drawable.prefix_focus);
                    } else {
                        mLabelText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_field_hint_beta));
                        prefixContent.setBackgroundResource(R.drawable.prefix_normal);
                    }
                }

            }
        });





        // Accepts an edit only while existing plus inserted text stays between 1 and 13
        // characters.
        mPhoneNumberField.setFilters(new InputFilter[]{new CustomInputFilter(1, 13)});

        spinnerHeight(mPrefixField);
        select();

    }

    /**
     * Removes every "+", and the last sorted prefix that the value starts with sets both fields;
     * for example "4860" with prefixes "4" and "48" ends as "+48" and "60". A null or unmatched
     * value re-shows the earlier state.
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

    /**
     * Selects the position of mPrefix in the adapter, or of "+48" when no prefix is set.
     */
    private void select() {
        int position = adapter.getPosition(TextUtils.isEmpty(mPrefix) ? "+48" : mPrefix);
        mPrefixField.setSelection(position);
    }

    /**
     * Null when no number is typed; otherwise "+48" with "600" yields "48600".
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
     * Expects the tag to be a String; any other tag type throws on the cast.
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
     * Entry keyed by the view tag; its value is null while the field is empty.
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
     * Caps the dropdown at half the display height through Spinner's private popup, for example
     * 1200 pixels on 2400; failures are printed and ignored.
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
     * Filters by total length only, counting dest and the whole source together; returning ""
     * drops the insertion, and a lone "-" is rejected as length -1.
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
                String newVal = dest.toString() + source.toString();
                int length = newVal.length();
                if (newVal.length() == 1 && newVal.charAt(0) == '-') length = -1;
                if (isInRange(min, max, length)) return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * The range is inclusive, and the bounds may be given in either order.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

}
