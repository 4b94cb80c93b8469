/*
 * Carries the index of a tab and reports no context change through NonContextAction. Analytics add
 * the index as text after the base entries.
 */
package com.garlaro.android.ease.data.fabric.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".SwitchTabAction")
public class SwitchTabAction extends NonContextAction {

    // fields
    private int mTabIndex;


    @Override
    public void fillAnalyticsParams(Map<String, String> params) {
        super.fillAnalyticsParams(params);

        // The int becomes a decimal string, so 2 gives "2" and an absent value gives "0".
        params.put("Tab_Index", String.valueOf(mTabIndex));
    }


    public int getTabIndex() {
        return mTabIndex;
    }

    public void setTabIndex(int tabIndex) {
        mTabIndex = tabIndex;
    }

}
