/*
 * Holds the display data of a widget that Jackson binds under ".HomeScreenWidget": a title, a type
 * with its label, an array of subtypes with one shared subtype label, an array of displayable ids
 * and a button image. The class has no behaviour beyond accessors, and unknown JSON properties are
 * ignored. Arrays are stored and returned by reference. Nothing here ties the length of the
 * subtype array to the length of the id array.
 */
package com.evtevex.android.data.fabric.displayable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;

@JsonTypeName(".HomeScreenWidget")
@JsonIgnoreProperties(ignoreUnknown = true)
public class HomeScreenWidget extends Displayable {

    private String mTitle;
    private String mType;
    /**
     * Stays null when the JSON omits it, so readers must handle a null array as well as an empty
     * one.
     */
    private String[] mSubTypes;
    private String mTypeLabel;
    private String mSubTypeLabel;
    /**
     * Stays null when the JSON omits it, and its length is not checked against mSubTypes.
     */
    private String[] mSubTypeDisplayableIds;
    private Image mButtonImage;

    public Image getButtonImage() {
        return mButtonImage;
    }

    public void setButtonImage(Image mButtonImage) {
        this.mButtonImage = mButtonImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String[] getSubTypes() {
        return mSubTypes;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setSubTypes(String[] subTypes) {
        mSubTypes = subTypes;
    }

    public String getTypeLabel() {
        return mTypeLabel;
    }

    public String getSubTypeLabel() {
        return mSubTypeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.mTypeLabel = typeLabel;
    }

    public void setSubTypeLabel(String subTypeLabel) {
        this.mSubTypeLabel = subTypeLabel;
    }

    public String[] getSubTypeDisplayableIds() {
        return mSubTypeDisplayableIds;
    }

    public void setSubTypeDisplayableIds(String[] mSubTypeDisplayableIds) {
        this.mSubTypeDisplayableIds = mSubTypeDisplayableIds;
    }

}
