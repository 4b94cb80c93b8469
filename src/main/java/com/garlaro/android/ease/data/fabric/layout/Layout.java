/*
 * Root of the screen layout types. Jackson picks FreeLayout, SelectingLayout, TabLayout or
 * TileLayout from the "className" property. Besides the id, it gives every subclass a side effect
 * in setId that registers the instance with DisplayableReader as soon as its id is read.
 */
package com.garlaro.android.ease.data.fabric.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.DisplayableReader;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(FreeLayout.class), @JsonSubTypes.Type(SelectingLayout.class),
                @JsonSubTypes.Type(TabLayout.class), @JsonSubTypes.Type(TileLayout.class) })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.NAME)
@JsonTypeName(".Layout")
public class Layout {

    private String mId;

    public String getId() {
        return mId;
    }

    // The id is stored before registering, so the registered object already carries it; a layout
    // whose JSON has no id never reaches registerLayout, and a second setId call invokes it again.
    public void setId(String pId) {
        mId = pId;

        // Only subclasses register themselves with the reader
        if (!getClass().equals(Layout.class)) {
            DisplayableReader.registerLayout(this);
        }
    }

}
