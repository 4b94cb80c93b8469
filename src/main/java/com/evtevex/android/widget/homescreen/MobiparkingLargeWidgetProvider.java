/*
 * Subclass that adds no members, so all of its behaviour comes from MobiparkingWidgetProvider.
 */
package com.evtevex.android.widget.homescreen;

public class MobiparkingLargeWidgetProvider extends MobiparkingWidgetProvider {}
