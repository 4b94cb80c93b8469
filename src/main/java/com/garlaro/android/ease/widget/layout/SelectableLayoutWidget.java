/*
 * Picks one of several alternative layouts when it is constructed and adds it as a child. The
 * selection filters are tried in order. A settings filter matches when the stored setting equals
 * one of its values, and a geo filter matches when the last known location lies inside one of its
 * circles. The index of the matching value or circle picks the selectable layout at the same
 * index. If no filter matches, the activity runs the layout's unset action instead.
 */
package com.garlaro.android.ease.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.GeoLocationProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.filter.GeoFilter;
import com.garlaro.android.ease.data.fabric.filter.GeoLocation;
import com.garlaro.android.ease.data.fabric.filter.SelectionFilter;
import com.garlaro.android.ease.data.fabric.filter.SettingsFilter;
import com.garlaro.android.ease.data.fabric.layout.SelectingLayout;
import com.garlaro.android.ease.utils.GeoUtils;

public class SelectableLayoutWidget extends LinearLayout {

    private SelectingLayout mLayout;

    private Types.UIGeneration mDisplayableUIGeneration;

    /**
     * The choice is made once, at construction, with the displayable's generation given here. A
     * generation set later through setDisplayableUIGeneration does not affect the view that was
     * already resolved.
     */
    public SelectableLayoutWidget(Context context, SelectingLayout layout, Types.UIGeneration displayableUIGeneration) {
        super(context, null);
        mLayout = layout;
        mDisplayableUIGeneration = displayableUIGeneration;

        decideLayout();
    }

    public void setDisplayableUIGeneration(Types.UIGeneration displayableUIGeneration) {
        this.mDisplayableUIGeneration = displayableUIGeneration;
    }

    /**
     * Returns at the first match, so earlier filters, and earlier values within a filter, take
     * priority. The unset action at the end is reached only when nothing was chosen.
     */
    private void decideLayout() {
        SelectionFilter[] filters = mLayout.getSelectionFilters();

        Context context = getBaseContext();

        if (filters != null) {
            for (SelectionFilter filter : filters) {
                if (filter instanceof SettingsFilter) {

                    SettingsFilter settingFilter = (SettingsFilter) filter;
                    String settingsKey = settingFilter.getSettingsKey();
                    String[] settingsValues = settingFilter.getSettingsValues();

                    // Settings filters need the activity's settings manager, so the filter is
                    // skipped for any other context or when the key has no stored value. For
                    // example, a stored "b" against the values {"a", "b"} selects the second
                    // selectable layout.
                    if (context instanceof EASEActivity) {
                        EASEActivity activity = (EASEActivity) context;

                        String settingsValue = activity.getSettingsManager().get(settingsKey);
                        if (settingsValue != null) {
                            for (int i = 0; i < settingsValues.length; i++) {
                                if (settingsValue.equals(settingsValues[i])) {
                                    chooseView(activity.getLayoutResolver().resolveView(mLayout.getSelectableLayouts()[i], mDisplayableUIGeneration));
                                    return;
                                }
                            }
                        }
                    }
                } else if (filter instanceof GeoFilter) {
                    GeoFilter geoFilter;
                    GeoLocation[] geoLocations;
                    Location lastLocation;
                    // A failure in this block only abandons the current geo filter. A non-activity
                    // context becomes an IllegalArgumentException and a missing location becomes a
                    // NullPointerException. Both are caught below, so the loop moves on to the
                    // next filter.
                    try {
                        geoFilter = (GeoFilter) filter;
                        geoLocations = geoFilter.getLocations();
                        if (!(context instanceof EASEActivity)) {
                            throw new IllegalArgumentException();
                        }
                        lastLocation = GeoLocationProvider.getLastLocation(context);
                        if (lastLocation == null) {
                            throw new NullPointerException("No location provided!");
                        }
                        double latitude = 0;
                        double longitude = 0;
                        // Null circles are skipped but keep their index, so the layout index stays
                        // aligned with the position in the locations array. The comparison is
                        // strict: a point 3 km from a circle of radius 5 matches, but one at
                        // exactly 5 does not.
                        for (int i = 0; i < geoLocations.length; i++) {
                            if (geoLocations[i] == null) {
                                continue;
                            }
                            latitude = lastLocation.getLatitude();
                            double geoLocationLatitude = geoLocations[i].getLatitude();
                            longitude = lastLocation.getLongitude();
                            double geoLocationLongitude = geoLocations[i].getLongitude();
                            double distanceInKilo = GeoUtils.computeEarthDistance(latitude, geoLocationLatitude, longitude, geoLocationLongitude);
                            if (distanceInKilo < geoLocations[i].getRadiusInKilometers()) {
                                chooseView(((EASEActivity) context).getLayoutResolver().resolveView(mLayout.getSelectableLayouts()[i], mDisplayableUIGeneration));
                                return;
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // no activity context or invalid geo coordinates, try the next filter
                    } catch (NullPointerException e) {
                        // no data provided
                    }
                }
            }
        }

        if (context instanceof EASEActivity) {
            ((EASEActivity) context).executeAction(mLayout.getOnUnset());
        }
    }

    /**
     * Tab layouts take their content width and the full height, while every other chosen view
     * fills the parent in both directions.
     */
    private void chooseView(View chosen) {
        if (chosen instanceof TabLayoutWidget) {
            chosen.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
        } else {
            chosen.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }
        addView(chosen);
    }

    /**
     * Parent's parent
     * 
     * @return The activity context, or the base context of a wrapping context.
     */
    protected Context getBaseContext() {
        // Only one level of wrapping is removed. A context whose activity sits under two wrappers
        // therefore fails the EASEActivity checks, and so the filters that need them are skipped.
        Context context = getContext();
        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        } else {
            return context;
        }
    }
}
