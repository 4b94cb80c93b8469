/*
 * Widget layout, registered under the type name ".CheckBoxGroup", that pairs one master CheckBox
 * with an array of slave CheckBoxes and an int margin named for the slaves.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.CheckBox;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".CheckBoxGroup")
public class CheckBoxGroup extends WidgetLayout {

    private CheckBox mMasterCheckBox;

    /**
     * Null when the JSON omits the array, and it can also be empty, so code that walks it needs
     * both checks.
     */
    private CheckBox[] mSlaveCheckBoxes;

    /**
     * Defaults to 0 when absent; this class sets no unit for it.
     */
    private int mSlaveCheckBoxMargin;

    public int getSlaveCheckBoxMargin() {
        return mSlaveCheckBoxMargin;
    }

    public void setSlaveCheckBoxMargin(int slaveCheckBoxMargin) {
        mSlaveCheckBoxMargin = slaveCheckBoxMargin;
    }

    public CheckBox getMasterCheckBox() {
        return mMasterCheckBox;
    }

    public void setMasterCheckBox(CheckBox masterCheckBox) {
        mMasterCheckBox = masterCheckBox;
    }

    public CheckBox[] getSlaveCheckBoxes() {
        return mSlaveCheckBoxes;
    }

    public void setSlaveCheckBoxes(CheckBox[] slaveCheckBoxes) {
        mSlaveCheckBoxes = slaveCheckBoxes;
    }

}
