/*
 * Holds a widget's license plate, city, active flag, a main action, and a refresh action with its
 * period, all bound from JSON under the class's JsonTypeName with unknown properties ignored. The
 * class only stores these values. Nothing here runs the refresh action or reads the period, so any
 * scheduling is left to whoever reads the widget.
 */
package com.evtevex.android.data.fabric.displayable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;

@JsonTypeName(".MobiparkingAppWidget")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobiparkingAppWidget extends Displayable {

    private String mLicensePlate;
    private String mCity;
    /**
     * Jackson's default naming turns the accessors isActive and setActive into the property
     * active, which is false when absent.
     */
    private boolean mActive;
    private GenericAction mAction;

    private GenericAction mRefreshStatusAction;
    /**
     * A long that defaults to 0 when the JSON omits it; this class defines no unit and no lower
     * bound for it.
     */
    private long mRefreshStatusPeriod;

    public String getLicensePlate() {
        return mLicensePlate;
    }

    public void setLicensePlate(String mLicensePlate) {
        this.mLicensePlate = mLicensePlate;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean mActive) {
        this.mActive = mActive;
    }

    public GenericAction getAction() {
        return mAction;
    }

    public void setAction(GenericAction mAction) {
        this.mAction = mAction;
    }

    public GenericAction getRefreshStatusAction() {
        return mRefreshStatusAction;
    }

    public void setRefreshStatusAction(GenericAction mRefreshStatusAction) {
        this.mRefreshStatusAction = mRefreshStatusAction;
    }

    public long getRefreshStatusPeriod() {
        return mRefreshStatusPeriod;
    }

    public void setRefreshStatusPeriod(long mRefreshStatusPeriod) {
        this.mRefreshStatusPeriod = mRefreshStatusPeriod;
    }

}
