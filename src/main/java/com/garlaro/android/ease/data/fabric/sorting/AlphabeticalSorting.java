/*
 * Sorting subtype that adds no fields of its own; JSON selects it with className
 * ".AlphabeticalSorting" and it keeps only the inherited direction.
 */
package com.garlaro.android.ease.data.fabric.sorting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".AlphabeticalSorting")
public class AlphabeticalSorting extends SortingDescriptor {

}
