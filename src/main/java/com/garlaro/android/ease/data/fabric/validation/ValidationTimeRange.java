/*
 * Constraint subtype holding a minimum and a maximum time of day as Date values. The annotated
 * accessors map each one to a four-digit JSON string.
 */
package com.garlaro.android.ease.data.fabric.validation;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ValidationTimeRange")
public class ValidationTimeRange extends ValidationConstraint {

    private Date mMinTime;

    private Date mMaxTime;

    /**
     * HHmm carries only the hour and the minute in 24-hour form, read in GMT, so "0930" parses to
     * 9:30 GMT. The date part is left at the formatter's default, so only the time fields carry
     * meaning in comparisons.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="HHmm", timezone="GMT")
    public Date getMinTime() {
        return mMinTime;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="HHmm", timezone="GMT")
    public void setMinTime(Date minTime) {
        mMinTime = minTime;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="HHmm", timezone="GMT")
    public Date getMaxTime() {
        return mMaxTime;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="HHmm", timezone="GMT")
    public void setMaxTime(Date maxTime) {
        mMaxTime = maxTime;
    }
}
