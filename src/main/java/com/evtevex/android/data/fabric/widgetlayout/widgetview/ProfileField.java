/*
 * Widget view read under the ".ProfileField" type name that adds a Types.ProfileType and an
 * optional flag to the WidgetView base. The flag defaults to false, so a field whose JSON omits it
 * reads as not optional. The profile type stays null when absent.
 */
package com.evtevex.android.data.fabric.widgetlayout.widgetview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WidgetView;
import com.evtevex.android.data.fabric.Types;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ProfileField")
public class ProfileField extends WidgetView {
    private Types.ProfileType mProfileType;
    private boolean mOptional;

    public ProfileField() {
    }

    public Types.ProfileType getProfileType() {
        return mProfileType;
    }

    public void setProfileType(Types.ProfileType profileType) {
        mProfileType = profileType;
    }

    public boolean isOptional() {
        return mOptional;
    }

    public void setOptional(boolean optional) {
        mOptional = optional;
    }
}
