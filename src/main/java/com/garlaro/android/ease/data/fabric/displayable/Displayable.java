/*
 * Defines the polymorphic base model that Jackson reads for anything the app can display. The
 * subtype is picked from the "className" JSON property, such as ".Popup" or ".Screen", and unknown
 * properties are skipped. Jackson fills each property through its setter. Setting the id of a
 * subclass instance also hands that instance to DisplayableReader.registerDisplayable, so
 * registration happens while the object is still being filled in.
 */
package com.garlaro.android.ease.data.fabric.displayable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.fabric.Types;
import com.evtevex.android.data.fabric.displayable.HomeScreenWidget;
import com.evtevex.android.data.fabric.displayable.MobiparkingAppWidget;

/**
 * Each class listed under JsonSubTypes needs a matching JsonTypeName, or a "className" that names
 * it cannot be resolved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = Popup.class),
        @JsonSubTypes.Type(value = Screen.class),
        @JsonSubTypes.Type(value = QuickPopup.class),
        @JsonSubTypes.Type(value = MobiparkingAppWidget.class),
        @JsonSubTypes.Type(value = HomeScreenWidget.class),
})
@JsonTypeInfo(
        include = JsonTypeInfo.As.PROPERTY,
        property = "className",
        use = JsonTypeInfo.Id.NAME
)
@JsonTypeName(".Displayable")
public class Displayable {

    private int mVersionNumber;
    // Absolute time in epoch milliseconds, either set directly or derived from an interval.
    private long mExpirationDate;
    private String mId;

    private boolean screenshotDisabled;

    private Types.UIGeneration mUIGeneration;

    public Displayable() {
    }

    public void setVersionNumber(int versionNumber) {
        mVersionNumber = versionNumber;
    }

    public int getVersionNumber() {
        return mVersionNumber;
    }

    // Registration happens each time this is called, so calling it twice registers the same
    // instance twice. During deserialization, properties that come after "id" in the JSON may
    // still be unset when the instance is registered. A plain Displayable is never registered.
    public void setId(String id) {
        mId = id;

        // Register only displayable subclasses.
        if (!getClass().equals(Displayable.class)) {
            DisplayableReader.registerDisplayable(this);
        }
    }

    public String getId() {
        return mId;
    }

    public long getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        mExpirationDate = expirationDate;
    }

    // Only a positive interval has an effect; zero or a negative value keeps the current
    // expiration date. For example, an interval of 60000 at currentTimeMillis 1,000,000 gives an
    // expiration of 1,060,000.
    public void setExpirationInterval(long interval) {
        if (interval > 0) {
            mExpirationDate = System.currentTimeMillis() + interval;
        }
    }

    public boolean isScreenshotDisabled() {
        return screenshotDisabled;
    }

    public void setScreenshotDisabled(boolean screenshotDisabled) {
        this.screenshotDisabled = screenshotDisabled;
    }

    public Types.UIGeneration getUIGeneration() {
        return mUIGeneration;
    }

    public void setUIGeneration(Types.UIGeneration UIGeneration) {
        mUIGeneration = UIGeneration;
    }
}
