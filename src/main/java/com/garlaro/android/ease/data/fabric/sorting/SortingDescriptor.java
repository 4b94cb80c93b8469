/*
 * Root of the polymorphic sorting descriptors that Jackson reads from JSON: the "className"
 * property picks GeoSorting, AlphabeticalSorting or this concrete class itself, and unknown
 * properties are skipped rather than failing the read.
 */
package com.garlaro.android.ease.data.fabric.sorting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        @JsonSubTypes.Type(GeoSorting.class),
        @JsonSubTypes.Type(AlphabeticalSorting.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "className")
@JsonTypeName(".SortingDescriptor")
public class SortingDescriptor {

    // Inherited by both subtypes; stays null when the JSON has no direction.
    private Types.SortingDirection mDirection;

    public Types.SortingDirection getDirection() {
        return mDirection;
    }

    public void setDirection(Types.SortingDirection direction) {
        mDirection = direction;
    }
}
