/*
 * Works out which permissions a tree of actions needs by walking it recursively. The single-action
 * overload maps leaf types to permissions and descends into delayed, multitask and sequential
 * wrappers through the array overload, which merges its elements' results. Both overloads skip
 * permissions already collected, so each permission appears once, in the order it is first met.
 */
package com.garlaro.android.ease.utils;

import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.AddAppointmentAction;
import com.garlaro.android.ease.data.fabric.action.DelayedAction;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.action.MultitaskAction;
import com.garlaro.android.ease.data.fabric.action.SequentialAction;

import java.util.ArrayList;
import java.util.List;

public class ActionPermissionChecker {

    public enum ActionPermission {
        LOCATION_PERMISSION,
        CALENDAR_PERMISSION,
        ID_PERMISSION
    }

    /**
     * Merges results of each action keeping first-seen order without duplicates; an empty or null
     * array (a MultitaskAction keeps no empty buckets) gives an empty list.
     */
    public static List<ActionPermission> getActionPermissions(Action[] actions) {
        List<ActionPermission> permissions = new ArrayList<>();

        for (Action action : actions != null ? actions : new Action[0]) {
            for (ActionPermission permission : getActionPermissions(action)) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }

        return permissions;
    }

    public static List<ActionPermission> getActionPermissions(Action action) {
        List<ActionPermission> permissions = new ArrayList<>();

        // Types not matched below, and a null action (instanceof is false for null), fall through
        // every branch and give an empty list.
        if (action instanceof AddAppointmentAction) {
            permissions.add(ActionPermission.CALENDAR_PERMISSION);
        } else if (action instanceof DelayedAction) {
            DelayedAction delayedAction = (DelayedAction) action;

            for (ActionPermission permission : getActionPermissions(delayedAction.getAction())) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }

        } else if (action instanceof GenericAction) {
            GenericAction genericAction = (GenericAction) action;

            if (genericAction.isObtainCurrentLocation()) {
                permissions.add(ActionPermission.LOCATION_PERMISSION);

                // ID_PERMISSION is only added together with LOCATION_PERMISSION; a GenericAction
                // that needs the user id but not the current location yields no permissions at
                // all.
                if (genericAction.isRequiresUserId()) {
                    permissions.add(ActionPermission.ID_PERMISSION);
                }
            }
        } else if (action instanceof MultitaskAction) {
            MultitaskAction multitaskAction = (MultitaskAction) action;

            // Non-context actions are merged before the context action, so a non-context
            // AddAppointmentAction plus a location-obtaining context action gives
            // [CALENDAR_PERMISSION, LOCATION_PERMISSION].
            for (ActionPermission permission : getActionPermissions(multitaskAction.getNonContextActions())) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }

            for (ActionPermission permission : getActionPermissions(multitaskAction.getContextAction())) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }

        } else if (action instanceof SequentialAction) {
            SequentialAction sequentialAction = (SequentialAction) action;

            // Recursing through the array overload flattens nested sequences; a sequence of an
            // AddAppointmentAction and a GenericAction needing location and id gives
            // [CALENDAR_PERMISSION, LOCATION_PERMISSION, ID_PERMISSION].
            for (ActionPermission permission : getActionPermissions(sequentialAction.getActions())) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }

        return permissions;
    }

}
