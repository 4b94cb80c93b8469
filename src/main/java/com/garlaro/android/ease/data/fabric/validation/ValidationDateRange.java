/*
 * Constraint subtype holding a minimum and a maximum Date. The annotated accessors read each bound
 * from a JSON string and write it back as one.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationDateRange")
public class ValidationDateRange extends ValidationConstraint {

    private Date mMinDate;

    private Date mMaxDate;

    /**
     * The pattern ddMMyyyy is a two-digit day, a two-digit month and a four-digit year with no
     * separators. It is parsed in GMT, so the instant is midnight GMT rather than local midnight.
     * Both the getter and the setter carry the same format, so a read and a write round-trip.
     * Either bound stays null when absent.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="ddMMyyyy", timezone="GMT")
    public Date getMinDate() {
        return mMinDate;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="ddMMyyyy", timezone="GMT")
    public void setMinDate(Date minDate) {
        mMinDate = minDate;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="ddMMyyyy", timezone="GMT")
    public Date getMaxDate() {
        return mMaxDate;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="ddMMyyyy", timezone="GMT")
    public void setMaxDate(Date maxDate) {
        mMaxDate = maxDate;
    }
}
