/*
 * Base of the image drawing settings that Jackson reads; the "className" property names the class
 * to build, and unknown JSON properties are skipped.
 */
package com.garlaro.android.ease.data.fabric.drawing.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(NonResizingConfig.class), @JsonSubTypes.Type(ResizingConfig.class),
                @JsonSubTypes.Type(TilingConfig.class) })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.NAME)
@JsonTypeName(".ImageDrawingConfig")
public class ImageDrawingConfig {

}
