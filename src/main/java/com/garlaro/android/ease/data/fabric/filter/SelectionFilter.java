/*
 * Root of the filter types. Jackson reads the "className" property and builds SettingsFilter for
 * ".SettingsFilter", GeoFilter for ".GeoFilter", or this empty base for ".SelectionFilter".
 */
package com.garlaro.android.ease.data.fabric.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(SettingsFilter.class), @JsonSubTypes.Type(GeoFilter.class) })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "className", use = JsonTypeInfo.Id.NAME)
@JsonTypeName(".SelectionFilter")
public class SelectionFilter {

}
