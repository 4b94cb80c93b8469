/*
 * Describes a search field widget from JSON: a label, ids naming a list layout and its list data,
 * an autocomplete flag, result entries given inline as ListLayoutData, and styling for input text,
 * label, control and hint colours. Jackson builds it for the ".SearchField" type id through the
 * setters and skips keys it does not know. The class only stores and returns these values; nothing
 * here resolves the ids to layouts or data.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;

/**
 * SearchView {
 * "@type": ".SearchField",
 * "label": "Select Valid language",
 * "listLayoutId": "SystemListLayout",
 * "listDataId": "UX0000000009",
 * "autocomplete": true,
 * "searchResults": [
 * {
 * "@type": "ListLayoutData",
 * "@id": "UX000000000000004",
 * "contentType": ".LabelledContent",
 * "contentData": {
 * "primaryText": "Corporate Value 04"
 * }
 * }
 * ]
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SearchField")
public class SearchField extends WidgetView {

    private String mLabel;

    /**
     * Kept as a plain string, e.g. "SystemListLayout" in the sample; the same holds for
     * mListDataId with "UX0000000009".
     */
    private String mListLayoutId;

    private String mListDataId;

    /**
     * False when the JSON omits "autocomplete".
     */
    private boolean mAutocomplete;

    private ListLayoutData[] mSearchResults;

    private TextDecoration mInputTextDecoration;

    private TextDecoration mLabelTextDecoration;

    /**
     * Colours here and in mHintColor are raw strings; no parsing is done in this class.
     */
    private String mControlColor;

    private String mHintColor;

    public String getLabel() {
        return this.mLabel;
    }

    public void setLabel(final String label) {
        this.mLabel = label;
    }

    public String getListLayoutId() {
        return this.mListLayoutId;
    }

    public void setListLayoutId(final String listLayoutId) {
        this.mListLayoutId = listLayoutId;
    }

    public String getListDataId() {
        return this.mListDataId;
    }

    public void setListDataId(final String listDataId) {
        this.mListDataId = listDataId;
    }

    public boolean isAutocomplete() {
        return this.mAutocomplete;
    }

    public void setAutocomplete(final boolean autocomplete) {
        this.mAutocomplete = autocomplete;
    }

    /**
     * Returns the held array itself, so a caller's changes to it show up here.
     */
    public ListLayoutData[] getSearchResults() {
        return this.mSearchResults;
    }

    public void setSearchResults(final ListLayoutData[] searchResults) {
        this.mSearchResults = searchResults;
    }

    public TextDecoration getInputTextDecoration() {
        return this.mInputTextDecoration;
    }

    public void setInputTextDecoration(final TextDecoration inputTextDecoration) {
        this.mInputTextDecoration = inputTextDecoration;
    }

    public TextDecoration getLabelTextDecoration() {
        return this.mLabelTextDecoration;
    }

    public void setLabelTextDecoration(final TextDecoration labelTextDecoration) {
        this.mLabelTextDecoration = labelTextDecoration;
    }

    public String getControlColor() {
        return this.mControlColor;
    }

    public void setControlColor(final String controlColor) {
        this.mControlColor = controlColor;
    }

    public String getHintColor() {
        return this.mHintColor;
    }

    public void setHintColor(final String hintColor) {
        this.mHintColor = hintColor;
    }
}
