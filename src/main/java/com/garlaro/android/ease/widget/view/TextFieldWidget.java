/*
 * Defines an abstract form text field that turns a compact type spec such as "string_2_30" into
 * keyboard flags, input filters and length or range limits, and reports the entered value in a
 * normalized form. The constructor reads styled attributes, has the subclass build its views, then
 * applies the type spec and the mode. The mode chooses between a contact picker, list search and
 * autocomplete search; the autocomplete adapter filters list data and runs the action attached to
 * a picked item. getValue and setValue convert between the shown text and the form value: phone
 * numbers get a country code and prefix, card numbers keep only digits, and amounts become ticks.
 * The value can also be cached, and it is gathered into a description map along with flags for
 * optional, shown and encrypted.
 */
package com.garlaro.android.ease.widget.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.FormFieldValidator;
import com.garlaro.android.ease.data.ListDataManager;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.data.internal.MoneyAmount;
import com.garlaro.android.ease.utils.TypefaceProvider;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.android.ease.widget.group.ListLayoutWidget;
import com.evtevex.android.R;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.crashlytics.SCCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the views and the amount, incremental and search behavior through the abstract
 * hooks at the end; this class only holds the shared parsing, formatting and state.
 */
public abstract class TextFieldWidget extends LinearLayout implements ViewWidget, FormFieldWidget, FormFieldValidator.ConstraintValidator {

    /**
     * Picked once at construction and passed to setMode; STANDARD installs no extra behavior,
     * while each other value calls one subclass hook.
     */
    public enum Mode {
        STANDARD,
        CONTACTS,
        SEARCH,
        AUTOCOMPLETE_SEARCH
    }

    /**
     * A type spec is "<base>_<a>_<b>", split on this delimiter; for most bases a and b are the min
     * and max character counts, but for incremental they are the numeric value limits.
     */
    public static final String FIELD_TYPE_SPEC_DELIMETER = "_";

    /**
     * The base names matched against specs[0] in setInputType; a base that is not listed gets no
     * keyboard change but still gets filters and char limits applied.
     */
    public static final String FIELD_TYPE_STRING = "string";
    public static final String FIELD_TYPE_PASSWORD = "password";
    public static final String FIELD_TYPE_PASSWORD_DIGITS = "passwordDigits";
    public static final String FIELD_TYPE_STRING_CAP_WORDS = "stringCapWords";
    public static final String FIELD_TYPE_STRING_CAP_CHARS = "stringCapChars";
    public static final String FIELD_TYPE_STRING_CAP_SENTENCES = "stringCapSentences";
    public static final String FIELD_TYPE_STRING_WITHOUT_WHITE = "stringNoWhiteChars";
    public static final String FIELD_TYPE_INCREMENTAL = "incremental";
    public static final String FIELD_TYPE_CARD_NUMBER = "cardNumber";

    public static final String FIELD_TYPE_PHONE = "phone";

    public static final String FIELD_TYPE_INTEGER = "integer";
    public static final String FIELD_TYPE_POSITIVE_INTEGER = "positiveInteger";
    public static final String FIELD_TYPE_AMOUNT = "amountInTicks";
    public static final String FIELD_TYPE_DIGITS = "digits";

    public static final String FIELD_TYPE_DECIMAL = "decimal";

    /**
     * While true, onRestoreInstanceState keeps the saved text and amount from overwriting text the
     * field was given dynamically.
     */
    protected boolean mFilledWithDynamicData = false;

    private Mode mMode;

    private MarginHelper mMarginHelper;

    private boolean mCacheable, mOptional;
    private long mCacheableExpirationInterval;
    private String mCipherKeyId;
    private ValidationConstraint mValidationConstraint;

    /**
     * A value of -1 means no limit was given in the spec; for card numbers
     * resolveCardNumberInputType always replaces both with values from resources.
     */
    private int mMinChars = -1, mMaxChars = -1;
    /**
     * These limits are used only by incremental fields; resolveIncrementalInputType turns an unset
     * minimum into 0.
     */
    private int mIncrementalDownLimit = Integer.MIN_VALUE;
    private int mIncrementalUpLimit = Integer.MAX_VALUE;

    /**
     * If a list data id is set, the search runs through the ListDataManager using that id;
     * otherwise the static results in mSearchData are searched.
     */
    private String mSearchListDataId;
    private String mSearchListLayoutId;
    private boolean isCardNumber;
    private boolean mUseContactModeFormatting  = false;
    /**
     * Static search results given by setSearchResults, used when no list data id is set.
     */
    private ListLayoutData[] mSearchData;

    /**
     * Nothing in this class attaches this watcher; subclasses get it from getSearchTextListner and
     * add it to their search view.
     */
    private TextWatcher mSearchTextListner =  new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {

            // A search needs a target list layout id; without one, typing does nothing here.
            if (mSearchListLayoutId != null) {

                if (mSearchListDataId != null) {

                    final String query = s.toString();

                    // The id-based search is posted to the view's message queue, so it runs after
                    // the current text change has finished and can read the list layout's loading
                    // state at that point.
                    TextFieldWidget.this.post(new Runnable() {

                        @Override
                        public void run() {

                            // getBaseContext unwraps one ContextWrapper level, so the activity
                            // checks below still work when the view was inflated with a wrapped
                            // context.
                            Context context = getBaseContext();

                            if (context instanceof EASEActivity) {

                                ListDataManager listDataManager = ((EASEActivity)context).getListDataManager();

                                boolean isInLoadingMode = false;

                                // The loading flag is read only inside a ScreenActivity; elsewhere
                                // the search is told that the list is not loading.
                                if (context instanceof ScreenActivity){

                                    ListLayoutWidget listLayoutWidget = (ListLayoutWidget)((ScreenActivity)context).findViewByTag(mSearchListLayoutId);

                                    if (listLayoutWidget != null) {
                                        isInLoadingMode = listLayoutWidget.isInLoadingMode();
                                    }
                                }

                                listDataManager.search(query, mSearchListLayoutId, mSearchListDataId, isInLoadingMode);
                            }
                        }
                    });
                }
                else if (mSearchData != null) {

                    // The static-data search runs right away, with no post, because it does not
                    // read the list layout's state.
                    Context context = getBaseContext();

                    if (context instanceof EASEActivity) {

                        ((EASEActivity)context).getListDataManager().search(s.toString(), mSearchListLayoutId, mSearchData);
                    }
                }
            }
        }
    };

    /**
     * The widget registers with an EASEActivity before its views exist, so it is registered even
     * if building the layout fails later.
     */
    public TextFieldWidget(Context context, AttributeSet attrs, Mode mode) {
        super(context, attrs);

        // register to activity
        if (context instanceof EASEActivity) {
            ((EASEActivity)context).registerField(this);
        }

        // The order matters: onCreateLayout runs before setInputType and setMode because both
        // reach the views through getActiveEditText and the mode hooks. Styled attribute index 0
        // is the type spec, 1 the caption and 2 the optional flag (default false).
        mMarginHelper = new MarginHelper(context, getUIGeneration());
        setOrientation(LinearLayout.VERTICAL);

        // get custom attributes
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TextField);

        // create layout
        List<EditText> fields = onCreateLayout(LayoutInflater.from(context), a.getString(1), mode);

        // apply typeface
        if (fields != null) {
            // A null list from onCreateLayout skips typeface conversion.
            for (EditText editText : fields) {
                TypefaceProvider.convertSystemTypeface(editText);
            }
        }

        // set type
        setInputType(a.getString(0));
        // set optional
        setOptional(a.getBoolean(2, false));
        // set mode
        setMode(mode);

        // The TypedArray is recycled only after all three attributes have been read.
        a.recycle();
    }

    /**
     * Fields created from XML with no explicit mode use STANDARD.
     */
    public TextFieldWidget(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.STANDARD);
    }

    @Override
    public String getViewId() {
        // The view tag is expected to be a String; it also serves as the key in getValue's cache
        // and in fillFieldsValuesDescription.
        return (String)getTag();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Keeps a TextFieldWidgetDynamic wrapper in step, so hiding the field also hides its
        // wrapper.
        if (getParent() instanceof TextFieldWidgetDynamic) {
            ((TextFieldWidgetDynamic)getParent()).setVisibility(visibility);
        }
    }

    public void setSearchResults(ListLayoutData[] searchResults) {
        mSearchData = searchResults;
        // In autocomplete mode each call builds a fresh adapter over the new array and hands it to
        // the subclass; in other modes the array is only stored for mSearchTextListner.
        if (mMode == Mode.AUTOCOMPLETE_SEARCH) {
            onAutocompleteSearchAdapterCreated(new AutocompleteSearchOfflineAdapter(getContext(), mSearchData, this));
        }
    }

    public void setSearchListDataId(String listDataId) {
        mSearchListDataId = listDataId;
        // In autocomplete mode this builds an id-based adapter that fetches data synchronously
        // from the ListDataManager while it filters.
        if (mMode == Mode.AUTOCOMPLETE_SEARCH) {
            onAutocompleteSearchAdapterCreated(new AutocompleteSearchOfflineAdapter(getContext(), getAutocompleteSearchView(), mSearchListDataId, this));
        }
    }

    public void setSearchListLayoutId(String listLayoutId) {
        mSearchListLayoutId = listLayoutId;
    }

    /**
     * Runs at the end of the constructor, so the subclass views already exist when a mode hook is
     * called.
     */
    private void setMode(Mode mode) {
        mMode = mode;

        if (mode == Mode.CONTACTS) {
            // The contact adapter starts with no cursor; rows appear only once filtering runs a
            // contacts query.
            setContactsMode(new ContactListAdapter(getContext(), getDropdownListItemRes()));
        }
        else if (mMode == Mode.SEARCH) {
            setSearchMode();
        }
        else if (mMode == Mode.AUTOCOMPLETE_SEARCH) {
            setAutocompleteSearchMode();
        }
    }

    protected Mode getMode() {
        return mMode;
    }

    /**
     * Subclasses attach this watcher to their search input; see mSearchTextListner for how a query
     * is routed.
     */
    public TextWatcher getSearchTextListner() {
        return mSearchTextListner;
    }

    /**
     * This can be called again after construction; it hides the incremental controls first and
     * then replaces all input filters, so the previous type's filters do not carry over.
     */
    @SuppressLint("InlinedApi")
    public void setInputType(String type) {

        // make some cleanup
        hideIncrementalViews();

        // A null or empty type leaves the keyboard, filters and limits as they are, apart from
        // hiding the incremental views.
        if (!TextUtils.isEmpty(type)) {

            // For example "stringCapWords_2_40" becomes ["stringCapWords", "2", "40"]; "digits"
            // alone becomes ["digits"].
            String[] specs = type.split(FIELD_TYPE_SPEC_DELIMETER);

            InputFilter additionaFilter = null;

            if (specs.length > 0) {

                // Numeric types set the input type and then the raw input type to the 12-key
                // keyboard constant, which asks for a phone-style numeric pad.
                if (FIELD_TYPE_DECIMAL.equals(specs[0])) {

                    getActiveEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    getActiveEditText().setRawInputType(Configuration.KEYBOARD_12KEY);
                }
                else if (FIELD_TYPE_INTEGER.equals(specs[0])) {

                    getActiveEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    getActiveEditText().setRawInputType(Configuration.KEYBOARD_12KEY);
                }
                else if (FIELD_TYPE_POSITIVE_INTEGER.equals(specs[0]) || FIELD_TYPE_DIGITS.equals(specs[0])) {

                    getActiveEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                    getActiveEditText().setRawInputType(Configuration.KEYBOARD_12KEY);
                }
                else if (FIELD_TYPE_STRING.equals(specs[0])) {

                    // When a third spec element is present, meaning a max length was given, the
                    // field uses the no-suggestions visible-password variation, which keeps the
                    // keyboard from offering suggestions; otherwise it uses plain text.
                    if (specs.length > 2) {
                        getActiveEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else {
                        getActiveEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                    }
                }
                else if (FIELD_TYPE_STRING_CAP_SENTENCES.equals(specs[0])) {

                    if (specs.length > 2) {
                        getActiveEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else {
                        getActiveEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_NORMAL);
                    }
                }
                else if (FIELD_TYPE_STRING_CAP_WORDS.equals(specs[0])) {

                    if (specs.length > 2) {
                        getActiveEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else {
                        getActiveEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_NORMAL);
                    }
                }
                else if (FIELD_TYPE_STRING_CAP_CHARS.equals(specs[0])) {

                    if (specs.length > 2) {
                        getActiveEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else {
                        getActiveEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_NORMAL);
                    }
                }
                else if (FIELD_TYPE_STRING_WITHOUT_WHITE.equals(specs[0])) {

                    getActiveEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                    // If any character in the inserted range is whitespace, the whole insertion is
                    // rejected by returning ""; returning null accepts it unchanged. Pasting "ab
                    // c" therefore inserts nothing.
                    additionaFilter = new InputFilter() {

                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                            for(int i = start; i < end; i++){

                                if (Character.isWhitespace(source.charAt(i))){
                                    return "";
                                }
                            }
                            return null;
                        }
                    };
                }
                else if (FIELD_TYPE_PASSWORD.equals(specs[0])) {

                    // Uses the text class with the password variation, so the keyboard and masking
                    // come from the system password handling.
                    getActiveEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                else if (FIELD_TYPE_PASSWORD_DIGITS.equals(specs[0])) {

                    getActiveEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                    getActiveEditText().setRawInputType(Configuration.KEYBOARD_12KEY);
                    // The numeric keyboard is kept, but the shown digits are masked with the
                    // password transformation.
                    getActiveEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else if (FIELD_TYPE_PHONE.equals(specs[0])) {

                    getActiveEditText().setInputType(InputType.TYPE_CLASS_PHONE);
                }
                else if (FIELD_TYPE_CARD_NUMBER.equals(specs[0])) {

                    // Card and incremental types parse their numeric spec parts themselves, which
                    // is why resolveCharsNumber and applyInputFilters skip them.
                    resolveCardNumberInputType(specs);
                }
                else if (FIELD_TYPE_INCREMENTAL.equals(specs[0])) {

                    resolveIncrementalInputType(specs);
                }
                else if (FIELD_TYPE_AMOUNT.equals(specs[0])) {

                    showAmountViews();
                }
            }

            // Runs for every base, including ones not listed above, so "anything_3_10" still gets
            // a length filter of 10 and limits 3 and 10.
            applyInputFilters(specs, additionaFilter);
            resolveCharsNumber(specs);
        }
    }

    /**
     * Parses the min and max char counts from specs[1] and specs[2]. Both are in one try block, so
     * a non-numeric min such as "string_x_20" also skips the max, leaving both at their earlier
     * values.
     */
    private void resolveCharsNumber(String[] specs) {

        try {

            // For incremental the numbers are value limits, and card numbers clamp their own
            // limits, so neither is stored here.
            if (!FIELD_TYPE_INCREMENTAL.equals(specs[0]) && !FIELD_TYPE_CARD_NUMBER.equals(specs[0])) {

                if (specs.length > 1) {

                    int minChars = Integer.parseInt(specs[1]);
                    mMinChars = minChars;
                }

                if (specs.length > 2) {

                    int maxChars = Integer.parseInt(specs[2]);
                    mMaxChars = maxChars;
                }
            }
        }
        catch (NumberFormatException e) {
            // just do nothing
        }
    }

    /**
     * Builds the field's whole filter list from the optional whitespace filter plus a length
     * filter taken from specs[2]. "string_0_12" yields a LengthFilter(12) and calls
     * onMaxLengthSet(12).
     */
    private void applyInputFilters(String[] specs, InputFilter additionFilter) {

        boolean incremental = FIELD_TYPE_INCREMENTAL.equals(specs[0]);

        InputFilter.LengthFilter lengthFilter = null;

        // Incremental and card number fields get no length filter from the spec; the card watcher
        // limits digits by mMaxChars instead.
        if (!incremental && !FIELD_TYPE_CARD_NUMBER.equals(specs[0])) {

            if (specs.length > 2) {

                try {

                    int limit = Integer.parseInt(specs[2]);
                    lengthFilter = new InputFilter.LengthFilter(limit);

                    // The subclass hook runs only when the max parses; a bad number leaves no
                    // length filter and no hook call.
                    onMaxLengthSet(limit);
                }
                catch (NumberFormatException e) { /* just do nothing */ }
            }
        }

        List<InputFilter> filters = new ArrayList<InputFilter>();

        if (additionFilter != null) {
            filters.add(additionFilter);
        }

        if (lengthFilter != null) {
            filters.add(lengthFilter);
        }

        // setFilters replaces every existing filter, and with no spec filters it sets an empty
        // array, which removes any earlier length or whitespace filter.
        getActiveEditText().setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    /**
     * Parses "incremental_min_max" as value limits and shows the subclass's increment controls.
     * With "incremental_1_10" the text starts at "1" and typing 15 is replaced with "10". Without
     * a min, the down limit becomes 0.
     */
    @SuppressLint("InlinedApi")
    private void resolveIncrementalInputType(String[] specs) {

        // set numeric flags for incremental input type
        getActiveEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        getActiveEditText().setRawInputType(Configuration.KEYBOARD_12KEY);

        // The incremental views are shown before parsing, so they appear even when the limits fail
        // to parse.
        showIncrementalViews();

        // A parse failure keeps whichever bounds were already parsed: "incremental_2_x" gives min
        // 2 and max Integer.MAX_VALUE.
        int min = Integer.MIN_VALUE;
        int max = Integer.MAX_VALUE;

        try {

            if (specs.length > 1) {

                min = Integer.parseInt(specs[1]);

                if (specs.length > 2) {
                    max = Integer.parseInt(specs[2]);
                }
            }
        }
        catch (NumberFormatException e) {
            // just do nothing
        }

        // set limits
        mIncrementalDownLimit = min;
        mIncrementalUpLimit = max;

        // set initial 0 value for minimum limit
        if (mIncrementalDownLimit == Integer.MIN_VALUE) {
            // Integer.MIN_VALUE is the unset marker, so a spec whose min is literally that value
            // also starts at 0.
            mIncrementalDownLimit = 0;
        }

        // set initial text to the down limit
        getActiveEditText().setText(Integer.toString(mIncrementalDownLimit));

        // add listener to limit user input up to calculated limit
        getActiveEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // not used
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not used
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only the upper limit is enforced while typing; values below the down limit,
                // including negatives, are left for other code to handle.
                if (!TextUtils.isEmpty(s.toString())) {

                    try {

                        // A value above the limit is replaced with the limit. The edit triggers
                        // this watcher again, but the limit itself does not exceed the limit, so
                        // the recursion stops.
                        if ((Integer.parseInt(s.toString()) > mIncrementalUpLimit)) {

                            s.clear();
                            s.insert(0, Integer.toString(mIncrementalUpLimit));
                        }
                    }
                    catch (NumberFormatException e) {
                        // Text that does not parse as an int, such as a number past the int range,
                        // is cleared.
                        s.clear();
                    }
                }
            }
        });
    }

    /**
     * Sets up card number entry: clamps the min and max digit counts into the range given by two
     * integer resources, then adds a watcher that keeps only digits and groups them in fours.
     */
    @SuppressLint("InlinedApi")
    private void resolveCardNumberInputType(String[] specs) {
        getActiveEditText().setRawInputType(Configuration.KEYBOARD_12KEY);

        try {
            if (specs.length > 1) {
                int minChars = Integer.parseInt(specs[1]);
                mMinChars = minChars;
                if (specs.length > 2) {
                    int maxChars = Integer.parseInt(specs[2]);
                    mMaxChars = maxChars;
                }
            }
        } catch (NumberFormatException e) { /* just do nothing */ }

        // These resource bounds always override the spec: for example, a spec max below the
        // resource minimum is raised to that minimum, and a missing max (-1) becomes the resource
        // maximum.
        int minDigits = getContext().getResources().getInteger(pl.mobiparking.R.integer.MIN_CARD_NUMBER_DIGITS);
        int maxDigits = getContext().getResources().getInteger(pl.mobiparking.R.integer.MAX_CARD_NUMBER_DIGITS);

        if (mMaxChars < 0) mMaxChars = maxDigits;
        else if (mMaxChars < minDigits) mMaxChars = minDigits;
        else if (mMaxChars > maxDigits) mMaxChars = maxDigits;

        if (mMinChars < 0) mMinChars = minDigits;
        else if (mMinChars > maxDigits) mMinChars = maxDigits;
        else if (mMinChars < minDigits) mMinChars = minDigits;

        // After clamping, a min above the max is lowered to the max, so that min <= max always
        // holds.
        if (mMinChars > mMaxChars) mMinChars = mMaxChars;

        getActiveEditText().addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: s.replace below fires afterTextChanged again, and without
            // this flag the watcher would reformat in an endless loop.
            private boolean mFormatting;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Digits are collected until mMaxChars digits have been taken; every other character,
            // including earlier spaces, is dropped before regrouping.
            public void afterTextChanged(Editable s) {
                if (!mFormatting) {
                    mFormatting = true;

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < s.length() && sb.length() < mMaxChars; i++) {
                        if (Character.isDigit(s.charAt(i))) {
                            sb.append(s.charAt(i));
                        }
                    }

                    // Records each digit offset that is a positive multiple of 4; for 10 digits
                    // these are 4 and 8.
                    int separatorCount = 0;
                    int[] separatorPositions = new int[4];

                    for (int offset = 0; offset < sb.length(); offset++) {
                        if (offset % 4 == 0) {
                            if (offset > 0) {
                                separatorPositions[separatorCount] = offset;
                                separatorCount++;
                            }
                        }
                    }

                    for (int i = 0; i < separatorCount; i++) {
                        // Each earlier insertion shifts later positions by one, so the i-th
                        // separator goes at position + i: "1234567890" becomes "1234 5678 90".
                        int positionWithSeparator = separatorPositions[i] + i;
                        sb.replace(positionWithSeparator, positionWithSeparator, " ");
                    }

                    // The whole editable is replaced at once, which also moves the cursor
                    // according to Editable replace rules.
                    s.replace(0, s.length(), sb);
                    mFormatting = false;
                }
            }
        });

        // This flag makes getValue strip the grouping spaces, so the form value is digits only.
        isCardNumber = true;
    }

    /**
     * New layout params would drop the helper's margins, so they are applied again after each set.
     */
    @SuppressLint("NewApi")
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        mMarginHelper.applyMargins(this);
    }

    /**
     * Negative arguments leave that side's stored margin unchanged, so callers can update a single
     * side by passing -1 for the others.
     */
    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
    }

    public int getMinCharsLimit() {
        return mMinChars;
    }

    public int getMaxCharsLimit() {
        return mMaxChars;
    }

    /**
     * An Activity context is returned as is; any other ContextWrapper is unwrapped one level,
     * which recovers the activity from a single wrapper such as a theme wrapper.
     */
    protected Context getBaseContext() {

        Context context = getContext();

        if (context instanceof Activity) return context;
        else if (context instanceof ContextWrapper) return ((ContextWrapper)context).getBaseContext();
        else return context;
    }

    /**
     * Returns the left (start) compound drawable so the subclass can tint the search or progress
     * icon.
     */
    protected static Drawable getCompoundDrawable(EditText editText) {

        if (editText != null && editText.getCompoundDrawables().length > 0) {
            return editText.getCompoundDrawables()[0];
        }
        else {
            return null;
        }
    }

    /**
     * Saves the text, the cursor start and the amount in ticks inside a Bundle that wraps the
     * superclass state under "instanceState".
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("text", getText().toString());
        // The cursor is read from the active edit text, so subclasses with several edit texts save
        // only the active one's selection.
        bundle.putInt("cursorPosition", getActiveEditText().getSelectionStart());

        // save whole amount
        bundle.putLong("moneyAmount", getMoneyAmount().getTicksAmount());

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        if (state instanceof Bundle) {

            Bundle bundle = (Bundle)state;

            // Dynamically filled fields keep their current text; only the cursor position is
            // restored for them.
            if (!mFilledWithDynamicData) {
                setText(bundle.getString("text"));
            }

            // The saved cursor position is restored before the amount overwrite below, so it
            // refers to the restored plain text.
            getActiveEditText().setSelection(bundle.getInt("cursorPosition"));

            // restore whole amount
            Context context = getBaseContext();
            if (context instanceof EASEActivity && isPresentingAmount() && !mFilledWithDynamicData) {
                // Inside an EASEActivity this runs after the text restore and overwrites the text
                // with the formatted saved amount, only for amount fields not filled dynamically.
                setText(((EASEActivity)context).convertMoneyAmount(bundle.getLong("moneyAmount")));
            }

            // The wrapped superclass state is unpacked so LinearLayout gets back the Parcelable it
            // saved.
            state = bundle.getParcelable("instanceState");
        }

        super.onRestoreInstanceState(state);
    }

    // Instance methods

    @Override
    public void setDisableBottomMargin(boolean disableBottomMargin) {
        mMarginHelper.bottomDisabled(disableBottomMargin, this);
    }

    @Override
    public void setDisableTopMargin(boolean disableTopMargin) {
        mMarginHelper.topDisabled(disableTopMargin, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disableLeftMargin) {
        mMarginHelper.leftDisabled(disableLeftMargin, this);
    }

    @Override
    public void setDisableRightMargin(boolean disableRightMargin) {
        mMarginHelper.rightDisabled(disableRightMargin, this);
    }

    /**
     * Outside an EASEActivity there is no converter, so the call does nothing.
     */
    public void setAmount(long ticksAmount) {

        Context context = getBaseContext();
        if (context instanceof EASEActivity) {
            setText(((EASEActivity)context).convertMoneyAmount(ticksAmount));
        }
    }

    public void setUseContactModeFormatting(boolean useContactModeFormatting) {
        this.mUseContactModeFormatting = useContactModeFormatting;
    }

    public boolean isUseContactModeFormatting() {
        return mUseContactModeFormatting;
    }

    public boolean isCardNumber() {
        return isCardNumber;
    }

    public boolean isContacts() {
        return mMode == Mode.CONTACTS;
    }

    public int getIncrementalDownLimit() {
        return mIncrementalDownLimit;
    }

    public int getIncrementalUpLimit() {
        return mIncrementalUpLimit;
    }

    // ViewWidget methods

    @Override
    public void setOptional(boolean optional) {
        mOptional = optional;
    }

    @Override
    public boolean isOptional() {
        return mOptional;
    }

    /**
     * Returns the normalized form value and, when caching is on, stores it under the view tag with
     * the expiration interval. Because fillFieldsValuesDescription calls this, gathering
     * descriptions also refreshes the cache.
     */
    @Override
    public String getValue() {

        String fieldValue = getText() != null ? getText().toString() : null;

        if (isCardNumber && fieldValue != null) {
            // Removes every non-digit, so "1234 5678" becomes "12345678".
            fieldValue = fieldValue.replaceAll("\\D+","");
        }

        // Contact formatting applies in CONTACTS mode or when the flag is set, turning a picked
        // label or a typed number into prefix + country code + digits.
        if (mMode == Mode.CONTACTS || mUseContactModeFormatting == true) {

            String number = fieldValue;

            if (fieldValue != null) {
                // Takes the last parenthesized digit run, matching the "name (digits)" text
                // produced by ContactListAdapter.convertToString; plain typed numbers don't match
                // and are used whole.
                Matcher matcher = Pattern.compile(".*\\((\\d+)\\).*").matcher(fieldValue);
                if (matcher.matches()) {
                    number = matcher.group(1);
                }
            }

            // strip all separators
            if (number != null) {
                // After separators are stripped, a leading "+" is removed, so "+00 111" and
                // "00111" give the same digits before the prefix is added.
                number = PhoneNumberUtils.stripSeparators(number);
                if (number.startsWith("+")) {
                    number = number.substring(1);
                }
            }

            // prepend default country code if length is 9 symbols (no country code)
            if (number != null && number.length() == 9) {
                // Nine digits are read as a number without a country code, so the default code
                // from resources is put in front; any other length is kept as is.
                number = getContext().getResources().getString(pl.mobiparking.R.string.DEFAULT_PHONE_COUNTRY_CODE) + number;
            }

            // An empty number keeps fieldValue unchanged, so an empty field returns "" with no
            // prefix.
            if (!TextUtils.isEmpty(number)) {
                fieldValue = getContext().getResources().getString(pl.mobiparking.R.string.PHONE_NUMBER_PREFIX) + number;
            }
        }
        else if (mMode == Mode.STANDARD && isPresentingAmount()) {
            // Amount fields report the whole amount in ticks as a decimal string, not the
            // formatted text.
            fieldValue = String.valueOf(getMoneyAmount().getTicksAmount());
        }

        // Caching uses the possibly null fieldValue and the view tag as its key.
        if (isCacheable() == true) {
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String)getTag(), fieldValue, mCacheableExpirationInterval);
        }

        return fieldValue;
    }

    /**
     * The inverse of getValue: the phone prefix is removed for contact fields, and amount fields
     * parse ticks and show the formatted amount. A null value, and the SEARCH and
     * AUTOCOMPLETE_SEARCH modes, leave the text unchanged.
     */
    @Override
    public void setValue(String value) {

        if (value != null) {

            Mode mode = mMode;

            // The contact-formatting flag overrides the real mode, the same way getValue treats
            // it.
            if (isUseContactModeFormatting()) {
                mode = Mode.CONTACTS;
            }

            switch (mode) {

                case CONTACTS:

                    // Only the prefix is removed; a country code added by getValue stays in the
                    // shown text.
                    String prefix = getContext().getResources().getString(pl.mobiparking.R.string.PHONE_NUMBER_PREFIX);

                    if (value.startsWith(prefix)) {
                        setText(value.substring(prefix.length()));
                    }
                    else {
                        setText(value);
                    }
                    break;

                case STANDARD:

                    // A value that is not a long, or a context that is not an EASEActivity, leaves
                    // the amount text unchanged.
                    if (isPresentingAmount()) {

                        try {

                            long moneyAmount = Long.parseLong(value);

                            Context context = getBaseContext();
                            if (context instanceof EASEActivity) {
                                setText(((EASEActivity)context).convertMoneyAmount(moneyAmount));
                            }
                        }
                        catch (NumberFormatException e) {
                            // just ignore it
                        }
                    }
                    else {

                        setText(value);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The description is stored under the view tag, and a later field with the same tag replaces
     * it in the map.
     */
    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> descriptions) {
        FormFieldValueDescription description = new FormFieldValueDescription(isOptional(), isShown(),
                needsEncryption(), getValue(), getCipherKeyId(), isForceUnshownValidation());
        descriptions.put((String)getTag(), description);
    }

    public void setCacheableExpirationInterval(long cacheableExpirationInterval) {
        mCacheableExpirationInterval = cacheableExpirationInterval;
    }

    @Override
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        mCipherKeyId = cipherKeyId;
    }

    /**
     * Encryption is needed exactly when a cipher key id has been set, including an empty id.
     */
    @Override
    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public void setConstraint(ValidationConstraint constraint) {
        mValidationConstraint = constraint;
    }

    @Override
    public ValidationConstraint getConstraint() {
        return mValidationConstraint;
    }

    @Override
    public void setManagedByAdapter(BaseAdapter baseAdapter, ViewWidget.ManagingListViewAdapter managingListViewAdapter) {
        // not managed
    }

    /**
     * Used by getValue and onSaveInstanceState, so it should return a non-null amount even when
     * the field is empty.
     */
    public abstract MoneyAmount getMoneyAmount();

    /**
     * Called from the superclass constructor, so a subclass implementation runs before that
     * subclass's own field initializers and constructor body.
     */
    protected abstract List<EditText> onCreateLayout(LayoutInflater inflater, String caption, Mode mode);
    protected abstract Types.UIGeneration getUIGeneration();

    /**
     * The setText overloads and getText are the only text access this class uses, which lets
     * subclasses with several edit texts decide which text counts.
     */
    public abstract void setText(CharSequence text);
    public abstract void setText(CharSequence text, boolean filledWithDynamicData);
    public abstract void setText(MoneyAmount moneyAmount);
    public abstract Editable getText();

    public abstract boolean isIncremental();
    public abstract boolean isPresentingAmount();

    protected abstract void setSearchMode();
    protected abstract void setAutocompleteSearchMode();
    protected abstract void setContactsMode(ContactListAdapter contactListAdapter);

    protected abstract void showAmountViews();
    protected abstract void showIncrementalViews();

    protected abstract void hideIncrementalViews();

    /**
     * No-op by default; called with the spec's max whenever applyInputFilters installs a length
     * filter.
     */
    protected void onMaxLengthSet(int maxLength) {
    }

    protected abstract EditText getActiveEditText();
    protected abstract int getDropdownListItemRes();
    protected abstract int getDropdownSearchListItemRes();
    protected abstract int getProgressIconRes();
    protected abstract int getSearchIconRes();

    /**
     * No-op by default; the autocomplete filter calls it after each icon swap so a subclass can
     * tint the new drawable.
     */
    protected void onTintCompoundDrawable(Drawable drawable) {
    }

    protected abstract AutoCompleteTextView  getAutocompleteSearchView();
    protected abstract void onAutocompleteSearchAdapterCreated(AutocompleteSearchOfflineAdapter autocompleteSearchAdapter);

    public abstract void setHint(String hint);
    public abstract void setLabel(CharSequence label);

    public abstract void disable(boolean incrementalButtonsEnabled);
    public abstract void enable();


    // Static helper classes
    protected static class ContactListAdapter extends CursorAdapter {

        /**
         * The adapter is built with a null cursor; CursorAdapter's filter fills it from
         * runQueryOnBackgroundThread as the user types.
         */
        private int mDropdownListItemRes;
        private ContentResolver mContentResolver;
        private ColumnIndexHolder mColumnIndexHolder;

        /**
         * Passing flags 0 turns off CursorAdapter's automatic requery and content observer
         * registration.
         */
        public ContactListAdapter(Context context, int dropdownListItemRes) {
            super(context, null, 0);

            mContentResolver = context.getContentResolver();
            mDropdownListItemRes = dropdownListItemRes;
        }

        /**
         * Column indexes are looked up once, from the first cursor seen, and reused for every
         * later cursor; that works because the built-in query always uses the same projection.
         */
        private void ensureColumIndexHolder(Cursor cursor) {
            if (mColumnIndexHolder == null) {
                mColumnIndexHolder = new ColumnIndexHolder();
                mColumnIndexHolder.nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                mColumnIndexHolder.numberIndex = cursor.getColumnIndex(Phone.NUMBER);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // newView fills the index holder, so bindView, which runs after newView for a new row,
            // can use it without checking.
            ensureColumIndexHolder(cursor);

            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(mDropdownListItemRes, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The row layout given as dropdownListItemRes must contain the name and phone_number
            // ids, or these lookups return null.
            TextView name = (TextView) view.findViewById(pl.mobiparking.R.id.name);
            TextView phone = (TextView) view.findViewById(pl.mobiparking.R.id.phone_number);

            String nameString = cursor.getString(mColumnIndexHolder.nameIndex);
            String phoneString = cursor.getString(mColumnIndexHolder.numberIndex);

            name.setText(nameString);
            phone.setText(PhoneNumberUtils.stripSeparators(phoneString));
        }

        @Override
        public String convertToString(Cursor cursor) {

            ensureColumIndexHolder(cursor);

            String name = cursor.getString(mColumnIndexHolder.nameIndex);
            String phone = cursor.getString(mColumnIndexHolder.numberIndex);

            // The text put into the field after a pick looks like "name (digits)", which getValue
            // later parses back to the digits inside the parentheses.
            return name + " (" + PhoneNumberUtils.stripSeparators(phone) + ")";
        }

        /**
         * A custom FilterQueryProvider, if set, takes over the query completely, and its cursor
         * needs the display name and number columns.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }

            Cursor cursor = null;

            StringBuilder buffer = null;
            String[] args = null;

            // A null constraint means no selection, so the query returns every phone row.
            if (constraint != null) {

                buffer = new StringBuilder();
                buffer.append(Phone.DISPLAY_NAME);
                buffer.append(" LIKE ?");
                buffer.append(" OR ");
                buffer.append(Phone.NUMBER);
                buffer.append(" LIKE ?");

                // The name matches anywhere ("%x%") but the number only as a prefix ("x%"), so
                // typing "12" finds names containing 12 and numbers starting with 12.
                args = new String[] { "%" + constraint.toString() + "%", constraint.toString() + "%" };
            }

            // query autocomplete contact list
            try {
                // The projection includes _ID because CursorAdapter needs an _id column.
                cursor = mContentResolver.query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
                        (buffer == null) ? null : buffer.toString(), args, null);
            }
            catch (SecurityException e) {
                // A SecurityException is thrown when contacts permission is not granted; it is
                // logged and a null cursor is returned, which leaves the dropdown empty instead of
                // crashing.
                SCCrashlytics.log("Brak zezwoleń na dostęp do listy kontaktów");
                SCCrashlytics.logException(e);
            }

            // Null when the query failed or the resolver returned nothing.
            return cursor;
        }

        /**
         * Holds cursor column positions so they aren't looked up again for each row.
         */
        private static class ColumnIndexHolder {

            int nameIndex;
            int numberIndex;
        }
    }

    /**
     * Adapter for the autocomplete view that filters list items by normalized name prefix and runs
     * a picked item's onClick action. It works either over a fixed array or by fetching fresh data
     * from the ListDataManager on each filter pass.
     */
    protected static class AutocompleteSearchOfflineAdapter extends BaseAdapter implements Filterable, AdapterView.OnItemClickListener {

        private final Context mContext;
        private ArrayList<ListLayoutData> mObjects;
        private final LayoutInflater mInflater;

        private SearchFilter mFilter;
        private CharSequence mConstraint;

        /**
         * The owning widget supplies the row layout, the icon resources and the tint hook.
         */
        private final TextFieldWidget mTextFieldWidget;

        /**
         * In id mode this starts null and is replaced by each synchronous search; an empty prefix
         * then shows the last fetched set.
         */
        private ListLayoutData[] mData;
        private ListDataManager mListDataManager;
        private AutoCompleteTextView mAutoTextView;
        private String mDataId;

        /**
         * Fixed-data mode: every item is shown until the first filter runs, and there is no
         * autocomplete view, so no icon swapping happens.
         */
        public AutocompleteSearchOfflineAdapter(Context context, ListLayoutData[] data, TextFieldWidget textFieldWidget) {

            mData = data;
            mInflater = LayoutInflater.from(context);
            mObjects = new ArrayList<ListLayoutData>(Arrays.asList(mData));

            mContext = context;
            mTextFieldWidget = textFieldWidget;
        }

        /**
         * Id mode: the list starts empty, and the data manager is obtained only inside an
         * EASEActivity, so elsewhere filtering finds no data.
         */
        public AutocompleteSearchOfflineAdapter(Context context, AutoCompleteTextView autoTextView, String dataId, TextFieldWidget textFieldWidget) {

            mDataId = dataId;
            mInflater = LayoutInflater.from(context);
            mObjects = new ArrayList<ListLayoutData>();

            mAutoTextView = autoTextView;
            mContext = context;
            mTextFieldWidget = textFieldWidget;

            if (context instanceof EASEActivity) {
                mListDataManager = ((EASEActivity)context).getListDataManager();
            }
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public String getItem(int position) {
            return mObjects.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the filtered list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                // The row layout must contain a TextView with the name id, used by the holder
                // below.
                convertView = mInflater.inflate(mTextFieldWidget.getDropdownSearchListItemRes(), parent, false);

                // Creates a ViewHolder and stores a reference to the child view
                // we want to bind data to.
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(pl.mobiparking.R.id.name);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }

            String item = getItem(position);

            // Bolds the first constraint-length characters, which matches the prefix rule in
            // SearchFilter: typing "ab" bolds "Ab" in "Abbey".
            if (!TextUtils.isEmpty(mConstraint)) {
                SpannableString spannableString = new SpannableString(item);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, mConstraint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.name.setText(spannableString);
            }
            else {
                holder.name.setText(item);
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new SearchFilter();
            }
            return mFilter;
        }

        /**
         * Runs the picked item's action through the activity; the size check guards against a
         * position from a list that has since been replaced.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mObjects.size() > position) {

                Action action = mObjects.get(position).getOnClick();

                if (action != null) {

                    if (mContext instanceof EASEActivity) {
                        ((EASEActivity)mContext).executeAction(action);
                    }
                }
            }
        }

        private static class ViewHolder {
            public TextView name;
        }

        /**
         * Runs performFiltering on the Filter's worker thread and publishResults on the main
         * thread, which is why the progress icon is set through post.
         */
        private class SearchFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {

                // show progress icon
                if (mAutoTextView != null) {

                    // The progress icon replaces the search icon until publishResults puts the
                    // search icon back.
                    mAutoTextView.post(new Runnable() {

                        @Override
                        public void run() {

                            mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(mTextFieldWidget.getProgressIconRes(), 0, 0, 0);
                            mTextFieldWidget.onTintCompoundDrawable(getCompoundDrawable(mAutoTextView));
                        }
                    });
                }

                final FilterResults results = new FilterResults();

                if (prefix != null && prefix.length() != 0) {

                    // In id mode each keystroke replaces mData with a synchronous search result,
                    // run on the filter's worker thread.
                    if (mDataId != null && mListDataManager != null) {
                        mData = mListDataManager.singleSyncSearch(prefix.toString(), mDataId);
                    }

                    if (mData != null) {

                        // The prefix and each name go through the same prepareSearchString
                        // normalization before startsWith, so matching follows whatever that
                        // method normalizes; null items and null names are skipped.
                        String prefixString = ListDataManager.prepareSearchString(prefix.toString());

                        final ArrayList<ListLayoutData> newValues = new ArrayList<ListLayoutData>();

                        for (ListLayoutData value : mData) {

                            if (value != null && value.getName() != null) {

                                final String valueText = ListDataManager.prepareSearchString(value.getName());

                                if (valueText.startsWith(prefixString)) {
                                    newValues.add(value);
                                }
                            }
                        }

                        results.count = newValues.size();
                        results.values = newValues;
                    }
                }
                else {

                    // An empty or null prefix shows every item in mData without fetching again.
                    ArrayList<ListLayoutData> list;

                    if (mData != null) {
                        list = new ArrayList<ListLayoutData>(Arrays.asList(mData));
                    }
                    else {
                        list = new ArrayList<ListLayoutData>();
                    }

                    results.count = list.size();
                    results.values = list;
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                mConstraint = constraint;
                // If mData was null with a non-empty prefix, results.values stays null, and
                // an empty list is used instead.
                mObjects = results.values != null ? (ArrayList<ListLayoutData>)results.values : new ArrayList<ListLayoutData>();

                // With results, observers refresh the list; with zero, the data set is marked
                // invalid, which lets the autocomplete view close its dropdown.
                if (results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }

                // Restores the search icon and reapplies the tint once results are shown, ending
                // the progress display started in performFiltering.
                if (mAutoTextView != null) {

                    mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(mTextFieldWidget.getSearchIconRes(), 0, 0, 0);
                    mTextFieldWidget.onTintCompoundDrawable(getCompoundDrawable(mAutoTextView));
                }
            }
        }
    }
}
