/*
 * Validates a list of form widgets in order and records the outcome of the latest run for callers
 * to read through the getters. validateFields skips hidden or untagged widgets. For each remaining
 * widget it applies, in turn, the required-value check, the widget's own SelfValidator check, and
 * its ValidationConstraint through the static validateConstraint methods. For non-empty
 * TextFieldWidget values it then runs the integer, length, card-number and phone checks. The first
 * failure stores a long message, a short message and the failing text field, expands the nearest
 * ShrinkableGroupWidget holding a force-validated widget, and stops. Only a run with no failure
 * marks the fields valid and clears the stored results.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.garlaro.android.ease.data.fabric.validation.ValidationConjunctionGroup;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraintEmail;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraintValue;
import com.garlaro.android.ease.data.fabric.validation.ValidationDateRange;
import com.garlaro.android.ease.data.fabric.validation.ValidationFieldEquality;
import com.garlaro.android.ease.data.fabric.validation.ValidationIntRange;
import com.garlaro.android.ease.data.fabric.validation.ValidationSequenceOccurrence;
import com.garlaro.android.ease.data.fabric.validation.ValidationTimeRange;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.group.ShrinkableGroupWidget;
import com.garlaro.android.ease.widget.view.DateWidget;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.garlaro.android.ease.widget.view.TextFieldWidgetBeta;
import com.garlaro.android.ease.widget.view.TimeWidget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import pl.mobiparking.R;

/**
 *  Uses given validation constraints on given views if possible.
 *
 */
public class FormFieldValidator {

    /**
     * Application context, used only to read string resources for messages and the phone prefix.
     */
    private Context mContext;

    /**
     * Result of the latest validateFields run; false until a run finishes with no failure.
     */
    private boolean mAreFieldsValid;

    /**
     * Long message of the latest failure, or null after a passing run.
     */
    private String mErrorMessage;

    /**
     * Short message of the latest failure; null both after a passing run and after self or
     * constraint failures, which supply only a long message.
     */
    private String mShortMessage;

    /**
     * Failing widget when it is a TextFieldWidget, otherwise null; also null after a passing run.
     */
    private TextFieldWidget mInvalidField;

    /**
     * Keeps the application context rather than the one passed in, so no shorter-lived context
     * such as an activity is held by the validator.
     */
    public FormFieldValidator(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Checks widgets in list order and returns at the first failure, so later widgets are not
     * examined and the stored messages describe one field. A null tags list checks all widgets;
     * otherwise a widget whose view tag is not in the list is skipped. Widgets that are not Views
     * are ignored.
     */
    public void validateFields(ArrayList<FormFieldWidget> widgets, List<String> tags) {
        String errorMessage;
        String shortMessage;
        Set<String> tagSet = null;
        if (tags != null) {
            tagSet = new HashSet<>(tags);
        }

        for (FormFieldWidget widget : widgets) {
            if (!(widget instanceof View)) {
                continue;
            }

            View widgetView = (View)widget;
            // A widget that is not on screen is still checked when it asks for forced validation,
            // which is also the case where a failure expands its collapsed group so it becomes
            // visible.
            if ((!widgetView.isShown() && !widget.isForceUnshownValidation()) ||
                (tagSet != null && !tagSet.contains(widgetView.getTag()))) {
                continue;
            }
            // Error state on TextFieldWidgetBeta is cleared before each check of that widget,
            // whether or not it then fails.
            if (widget instanceof TextFieldWidgetBeta) {
                ((TextFieldWidgetBeta)widget).clearError();
            }
            String widgetValue = widget.getValue();
            String widgetName = widget.getName();
            // Only required widgets can fail here. An optional widget left empty still reaches the
            // SelfValidator and constraint checks below, but skips the text-field checks because
            // they need a non-empty value.
            if (!widget.isOptional() && TextUtils.isEmpty(widgetValue)) {
                mAreFieldsValid = false;
                if (widgetName != null) {
                    errorMessage = mContext.getResources().getString(R.string.error_named_field_empty, 
                            widgetName);
                }
                else {
                    errorMessage = mContext.getResources().getString(R.string.error_field_empty);
                }
                shortMessage = mContext.getResources().getString(
                        R.string.error_short_field_empty);
                mErrorMessage = errorMessage;
                mShortMessage = shortMessage;
                mInvalidField = getTextFieldWidget(widget);
                // Expansion is done only for force-validated widgets, which may sit inside a
                // collapsed group.
                if (widget.isForceUnshownValidation()) {
                    expandParentShrinkable(widgetView);
                }
                return;
            } else if (widget instanceof SelfValidator) {
                SelfValidator selfValidator = (SelfValidator) widget;
                if (!selfValidator.isValid()) {
                    mAreFieldsValid = false;
                    mErrorMessage = selfValidator.getValidationErrorMessage();
                    // Self validators supply only a long message; clearing the short one makes
                    // getShortMessage fall back to it.
                    mShortMessage = null;
                    mInvalidField = getTextFieldWidget(widget);
                    if (widget.isForceUnshownValidation()) {
                        expandParentShrinkable(widgetView);
                    }
                    return;
                }
            }
            // Runs for every widget that exposes a constraint, including a SelfValidator that
            // passed; a null constraint means nothing to check.
            if (widget instanceof ConstraintValidator) {
                ValidationConstraint constraint = ((ConstraintValidator) widget).getConstraint();
                if (constraint != null) {
                    ConstraintValidatorResult result;
                    // Field equality compares against another widget from the full list, found by
                    // view id, even if that widget was skipped above. If no widget matches, the
                    // other value is an empty string, so an empty value then passes.
                    if (constraint instanceof ValidationFieldEquality) {
                        result = validateConstraint(constraint, widget.getValue(),
                                getOtherViewValue(((ValidationFieldEquality) constraint).getOtherViewId(),
                                        widgets));
                    } else {
                        result = validateConstraint(constraint, widget.getValue());
                    }
                    if (!result.isValid()) {
                        mAreFieldsValid = false;
                        mErrorMessage = result.getErrorMessage();
                        mShortMessage = null;
                        mInvalidField = getTextFieldWidget(widget);
                        if (widget.isForceUnshownValidation()) {
                            expandParentShrinkable(widgetView);
                        }
                        return;
                    }
                }
            }
            // The remaining checks apply only to non-empty TextFieldWidget values, so empty
            // optional text fields pass here.
            if (!TextUtils.isEmpty(widgetValue) && widget instanceof TextFieldWidget) {
                TextFieldWidget textFieldWidget = ((TextFieldWidget)widget);
                // Incremental fields take their own path: the value must parse as an int no
                // smaller than the lower limit. A passing value moves straight to the next widget,
                // skipping the length, card and contact checks. For a limit of 1, "0" and "-3"
                // fail as too small, "5" passes, and "1.5" or " 5" fails as non-digit.
                if (textFieldWidget.isIncremental()) {
                    try {
                        // Ensures value is integer
                        if (Integer.valueOf(widgetValue) < ((TextFieldWidget)widget).getIncrementalDownLimit()) {
                            mAreFieldsValid = false;
                            // The named message also shows the lower limit.
                            if (widgetName != null) {
                                errorMessage = mContext.getResources().getString(R.string.error_named_field_small_number, 
                                        widgetName, ((TextFieldWidget)widget).getIncrementalDownLimit());
                            }
                            else {
                                errorMessage = mContext.getResources().getString(R.string.error_field_small_number);
                            }
                            shortMessage = mContext.getResources().getString(R.string.error_short_field_small_number);
                            mErrorMessage = errorMessage;
                            mShortMessage = shortMessage;
                            mInvalidField = getTextFieldWidget(widget);
                            if (widget.isForceUnshownValidation()) {
                                expandParentShrinkable(widgetView);
                            }
                            return;
                        }
                        continue;
                    } catch (NumberFormatException e) {
                        mAreFieldsValid = false;
                        if (widgetName != null) {
                            errorMessage = mContext.getResources().getString(R.string.error_named_field_non_digits_chars, 
                                    widgetName);
                        }
                        else {
                            errorMessage = mContext.getResources().getString(R.string.error_field_non_digits_chars);
                        }
                        shortMessage = mContext.getResources().getString(R.string.error_short_field_non_digits_chars);
                        mErrorMessage = errorMessage;
                        mShortMessage = shortMessage;
                        mInvalidField = getTextFieldWidget(widget);
                        if (widget.isForceUnshownValidation()) {
                            expandParentShrinkable(widgetView);
                        }
                        return;
                    }
                }
                // -1 disables either limit; both bounds are inclusive. With min 3 and max 5, "ab"
                // is too short, "abc" and "abcde" pass, and "abcdef" is too long. Length counts
                // the chars of the raw value, spaces included.
                int minCharsLimit = textFieldWidget.getMinCharsLimit(), 
                maxCharsLimit = textFieldWidget.getMaxCharsLimit();
                if (minCharsLimit != -1 && widgetValue.length() < minCharsLimit) {
                    mAreFieldsValid = false;
                    if (widgetName != null) {
                        errorMessage = mContext.getResources().getString(R.string.error_named_field_not_enough_chars,
                                widgetName);
                    }
                    else {
                        errorMessage = mContext.getResources().getString(R.string.error_field_not_enough_chars);
                    }
                    shortMessage = mContext.getResources().getString(R.string.error_short_field_not_enough_chars);
                    mErrorMessage = errorMessage;
                    mShortMessage = shortMessage;
                    mInvalidField = getTextFieldWidget(widget);
                    if (widget.isForceUnshownValidation()) {
                        expandParentShrinkable(widgetView);
                    }
                    return;
                }
                else if (maxCharsLimit != -1 && widgetValue.length() > maxCharsLimit) {
                    mAreFieldsValid = false;
                    if (widgetName != null) {
                        errorMessage = mContext.getResources().getString(R.string.error_named_field_too_many_chars,
                                widgetName);
                    }
                    else {
                        errorMessage = mContext.getResources().getString(R.string.error_field_too_many_chars);
                    }
                    shortMessage = mContext.getResources().getString(R.string.error_short_field_too_many_chars);
                    mErrorMessage = errorMessage;
                    mShortMessage = shortMessage;
                    mInvalidField = getTextFieldWidget(widget);
                    if (widget.isForceUnshownValidation()) {
                        expandParentShrinkable(widgetView);
                    }
                    return;
                }
                // Card and contact checks are exclusive: a widget flagged as a card number is
                // never checked as a phone number.
                if (textFieldWidget.isCardNumber()) {
                    if (!validateCardNumber(widgetValue)) {
                        mAreFieldsValid = false;
                        if (widgetName != null) {
                            errorMessage = mContext.getResources().getString(R.string.error_named_field_card_number,
                                    widgetName);
                        }
                        else {
                            errorMessage = mContext.getResources().getString(R.string.error_field_card_number);
                        }
                        shortMessage = mContext.getResources().getString(R.string.error_short_field_card_number);
                        mErrorMessage = errorMessage;
                        mShortMessage = shortMessage;
                        mInvalidField = getTextFieldWidget(widget);
                        if (widget.isForceUnshownValidation()) {
                            expandParentShrinkable(widgetView);
                        }
                        return;
                    }
                }
                else if (textFieldWidget.isContacts()) {
                    if (!validatePhoneNumber(widgetValue)) {
                        mAreFieldsValid = false;
                        if (widgetName != null) {
                            errorMessage = mContext.getResources().getString(R.string.error_named_field_contact,
                                    widgetName);
                        }
                        else {
                            errorMessage = mContext.getResources().getString(R.string.error_field_contact);
                        }
                        shortMessage = mContext.getResources().getString(R.string.error_short_field_contact);
                        mErrorMessage = errorMessage;
                        mShortMessage = shortMessage;
                        mInvalidField = getTextFieldWidget(widget);
                        if (widget.isForceUnshownValidation()) {
                            expandParentShrinkable(widgetView);
                        }
                        return;
                    }
                }
            }
        }
        // Reached only when no checked widget failed, which also covers an empty list or one where
        // every widget was skipped.
        mAreFieldsValid = true;
        mErrorMessage = null;
        mShortMessage = null;
        mInvalidField = null;
    }

    /**
     * Walks up from the view itself through View parents and uncollapses only the first
     * ShrinkableGroupWidget found; it stops at a parent that is not a View.
     */
    private void expandParentShrinkable(View view) {
        if (view != null) {
            if (view instanceof ShrinkableGroupWidget) {
                ((ShrinkableGroupWidget) view).setCollapsed(false);
            } else if (view.getParent() instanceof View) {
                expandParentShrinkable((View) view.getParent());
            }
        }
    }

    /**
     * Returns the value of the first widget whose view id equals the given id, or an empty string
     * when none matches, so a missing widget never yields null.
     */
    private String getOtherViewValue(String otherViewId, ArrayList<FormFieldWidget> widgets) {
        for (FormFieldWidget widget : widgets) {
            if (widget.getViewId().equals(otherViewId)) {
                return widget.getValue();
            }
        }
        return "";
    }

    /**
     * Narrows a failing widget for getInvalidField; non-text widgets yield null, so callers must
     * handle a failure with no field.
     */
    private TextFieldWidget getTextFieldWidget(FormFieldWidget widget) {
        if (widget instanceof TextFieldWidget) {
            return (TextFieldWidget) widget;
        }

        return null;
    }
    
    /**
     * The prefix from resources is removed at most once and only from the start. A value made only
     * of the prefix leaves nothing to check and passes. Character.isDigit also accepts digits from
     * other scripts, such as Arabic-Indic ones.
     */
    private boolean validatePhoneNumber(String number) {
        String prefix = mContext.getResources().getString(R.string.PHONE_NUMBER_PREFIX);
        String numberToCheck = number;
        if (number.startsWith(prefix)) {
            numberToCheck = number.substring(prefix.length());
        }
        // Only digits are accepted after the optional prefix.
        for (int i = 0; i < numberToCheck.length(); i++) {
            char c = numberToCheck.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Non-digit characters such as spaces or dashes are ignored. Doubling starts at the second
     * digit from the right and alternates from there; a doubled digit above 9 loses 9. For "18":
     * 1 doubles to 2, 8 stays 8, the sum is 10, so it is valid. No digits at all gives a sum of 0,
     * which passes.
     */
    private static boolean validateCardNumber(String cardNumberAsString) {
        ArrayList<Integer> cardNumber = new ArrayList<Integer>();
        for (int i = 0; i < cardNumberAsString.length(); i++) {
            char digit = cardNumberAsString.charAt(i);
            if (!Character.isDigit(digit)) {
                continue;
            }
            cardNumber.add(Character.getNumericValue(digit));
        }
        int sum = 0;
        // Parity of the digit count decides whether the first digit is doubled, so the rightmost
        // digit is never doubled. For "123" the count 3 is odd, so 1 and 3 are added as they are
        // and 2 becomes 4, giving 8, which fails.
        boolean isSecondDigit = cardNumber.size() % 2 == 0;
        for (int i = 0; i < cardNumber.size(); i++) {
            int digit = cardNumber.get(i);
            if (!isSecondDigit) {
                sum += digit;
            }
            else {
                digit = 2 * digit;
                sum += (digit <= 9) ? digit : digit - 9;
            }
            isSecondDigit = !isSecondDigit;
        }
        return (sum % 10 == 0);
    }
    
    /**
     * Reports the latest run only; before any run it is false.
     */
    public boolean areFieldsValid() {
        return mAreFieldsValid;
    }
    
    public String getErrorMessage() {
        return mErrorMessage;
    }
    
    /**
     * Falls back to the long message when no short one was set, as after SelfValidator or
     * constraint failures; both are null after a passing run.
     */
    public String getShortMessage() {
        return (!TextUtils.isEmpty(mShortMessage)) ? mShortMessage : getErrorMessage();
    }
    
    public TextFieldWidget getInvalidField() {
        return mInvalidField;
    }
    
    /**
     * Implemented by widgets that carry a ValidationConstraint; validateFields reads it with
     * getConstraint.
     */
    public interface ConstraintValidator {
        void setConstraint(ValidationConstraint validationConstraint);
        ValidationConstraint getConstraint();
    }
    
    /**
     * Implemented by widgets that judge their own value; a false isValid stops validateFields,
     * with getValidationErrorMessage as the long message.
     */
    public interface SelfValidator {
        boolean isValid();
        String getValidationErrorMessage();
    }
    
    /**
     * Outcome of one constraint check. The constraint's error message is carried even when the
     * result is valid, and validateFields reads it only on failure.
     */
    public static class ConstraintValidatorResult {

        private final boolean mValid;

        private final String mErrorMessage;

        public ConstraintValidatorResult(boolean valid, String errorMessage) {
            mErrorMessage = errorMessage;
            mValid = valid;
        }
        
        public String getErrorMessage() {
            return mErrorMessage;
        }
        
        public boolean isValid() {
            return mValid;
        }
    }


    // ----------------------------------
    // Static constraint validator methods
    // ----------------------------------
    
    private static ConstraintValidatorResult validateConstraint(ValidationConstraint contraint, 
            String value, String otherValue) {
        // Field equality: a null other value always fails; otherwise the two strings must match
        // exactly, with TextUtils.equals treating two nulls as equal.
        if (otherValue != null) {
            return new ConstraintValidatorResult(
                    TextUtils.equals(value, otherValue), contraint.getValidationErrorMessage());
        } else {
            return new ConstraintValidatorResult(false, contraint.getValidationErrorMessage());
        }
    }

    /**
     * Dispatches on the constraint's runtime class in a fixed order and returns on the first
     * match; a constraint of any other type passes. Every failure except a failing group member
     * carries this constraint's own error message.
     */
    private static ConstraintValidatorResult validateConstraint(ValidationConstraint contraint,
            String value) {
        // Exact, case-sensitive string match against the constraint's expected value.
        if (contraint instanceof ValidationConstraintValue) {
            return new ConstraintValidatorResult(TextUtils.equals(
                    ((ValidationConstraintValue) contraint).getValue(), value),
                    contraint.getValidationErrorMessage());
        } else if (contraint instanceof ValidationIntRange) {
            // Bounds are inclusive: with min 1 and max 10, "10" passes and "11" fails. A null or
            // non-numeric value fails through NumberFormatException.
            try {
                int intValue = Integer.parseInt(value);
                return new ConstraintValidatorResult(
                        !(intValue < ((ValidationIntRange)contraint).getMin() ||
                                intValue > ((ValidationIntRange)contraint).getMax()),
                        contraint.getValidationErrorMessage());
            } catch (NumberFormatException e) {
                return new ConstraintValidatorResult(false,
                        contraint.getValidationErrorMessage());
            }
        } else if (contraint instanceof ValidationDateRange) {
            try {
                // The value is parsed with the shared date format of DateWidget, and an unparsable
                // value fails. A null bound leaves that side open, and a date equal to a bound
                // passes.
                Date d = DateWidget.VALUE_DATE_FORMAT.parse(value);
                if ((((ValidationDateRange)contraint).getMinDate() != null)
                        && !(d.equals(((ValidationDateRange)contraint).getMinDate()))
                        && d.before(((ValidationDateRange)contraint).getMinDate())) {
                    return new ConstraintValidatorResult(false,
                            contraint.getValidationErrorMessage());
                }
                if ((((ValidationDateRange)contraint).getMaxDate() != null)
                        && !(d.equals(((ValidationDateRange)contraint).getMaxDate()))
                        && d.after(((ValidationDateRange)contraint).getMaxDate())) {
                    return new ConstraintValidatorResult(false,
                            contraint.getValidationErrorMessage());
                }
                return new ConstraintValidatorResult(true,
                        contraint.getValidationErrorMessage());
            } catch (ParseException e) {
                return new ConstraintValidatorResult(false,
                        contraint.getValidationErrorMessage());
            }
        } else if (contraint instanceof ValidationTimeRange) {
            try {
                // A fresh SimpleDateFormat with the time widget's pattern, US locale and GMT zone
                // parses the value, so the time is read as GMT whatever the device zone. The
                // bounds then work as in the date case, with null meaning open and equality
                // passing.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        TimeWidget.VALUE_TIME_FORMAT.toPattern(), Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date t = sdf.parse(value);
                if ((((ValidationTimeRange)contraint).getMinTime() != null)
                        && !(t.equals(((ValidationTimeRange)contraint).getMinTime()))
                        && t.before(((ValidationTimeRange)contraint).getMinTime())) {
                    return new ConstraintValidatorResult(false,
                            contraint.getValidationErrorMessage());
                }
                if ((((ValidationTimeRange)contraint).getMaxTime() != null)
                        && !(t.equals(((ValidationTimeRange)contraint).getMaxTime()))
                        && t.after(((ValidationTimeRange)contraint).getMaxTime())) {
                    return new ConstraintValidatorResult(false,
                            contraint.getValidationErrorMessage());
                }
                return new ConstraintValidatorResult(true,
                        contraint.getValidationErrorMessage());
            } catch (ParseException e) {
                return new ConstraintValidatorResult(false,
                        contraint.getValidationErrorMessage());
            }
        } else if (contraint instanceof ValidationSequenceOccurrence) {
            ValidationSequenceOccurrence vso = (ValidationSequenceOccurrence) contraint;
            // The sequence must occur exactly the given number of times, overlaps counted. A null
            // value or sequence counts as 0, so it passes only when the expected count is 0.
            return new ConstraintValidatorResult(
                    countSequenceOccurrences(value, vso.getSequence()) == (vso.getCount()),
                    contraint.getValidationErrorMessage());
        } else if (contraint instanceof ValidationConjunctionGroup) {
            // Members are checked in order against the same value, and the first failing member's
            // own message is returned. Groups may nest because each member goes back through this
            // method. A null or empty group passes.
            ValidationConjunctionGroup vcg = (ValidationConjunctionGroup) contraint;
            if (vcg.getGroup() != null) {
                for (ValidationConstraint vc : ((ValidationConjunctionGroup)contraint).getGroup()) {
                    ConstraintValidatorResult subResult = validateConstraint(vc, value);
                    if (!subResult.isValid()) {
                        return new ConstraintValidatorResult(false, subResult.getErrorMessage());
                    }
                }
            }
            return new ConstraintValidatorResult(true, contraint.getValidationErrorMessage());
        } else if (contraint instanceof ValidationConstraintEmail) {
            // A null or empty value fails before the platform email pattern is applied.
            return new ConstraintValidatorResult(TextUtils.isEmpty(value) ? false
                    : Patterns.EMAIL_ADDRESS.matcher(value).matches(),
                    contraint.getValidationErrorMessage());
        } else {
            return new ConstraintValidatorResult(true, contraint.getValidationErrorMessage());
        }
    }

    /**
     * Counts overlapping matches by restarting one position after each hit: "aaa" with "aa"
     * matches at 0 and 1, giving 2. An empty sequence matches at every position including the end,
     * so "ab" with "" gives 3.
     */
    private static int countSequenceOccurrences(String stringToBeChecked, String sequence) {
        if (stringToBeChecked == null || sequence == null) {
            return 0;
        } else {
            int i = 0;
            int count = 0;
            while (i <= stringToBeChecked.length()
                    && (i = stringToBeChecked.indexOf(sequence, i)) != -1) {
                i++;
                count++;
            }
            return count;
        }
    }   
}
