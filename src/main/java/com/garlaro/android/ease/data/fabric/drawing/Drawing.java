/*
 * Polymorphic root of all drawings, resolved from the "className" JSON property. A value of
 * ".Drawing" creates this base class itself, which carries no data.
 */
package com.garlaro.android.ease.data.fabric.drawing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ColorDrawing.class),
        @JsonSubTypes.Type(value = ImageDrawing.class),
        @JsonSubTypes.Type(value = StatefulDrawing.class)
})
@JsonTypeInfo(
        include = JsonTypeInfo.As.PROPERTY,
        property = "className",
        use = JsonTypeInfo.Id.NAME
)
@JsonTypeName(".Drawing")
public class Drawing {

    public Drawing() {
    }

    // Subclasses that support a shadow override this; RectangleDrawing returns its own flag.
    public boolean isShadow() {
        return false;
    }

}
