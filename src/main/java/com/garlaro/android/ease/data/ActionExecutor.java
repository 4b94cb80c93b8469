/*
 * Runs one action from the screen definitions against the current UI. execute picks a handler by
 * the action's runtime type, and most handlers act only when the ContextProvider's context is an
 * EASEActivity. Composite actions (multitask, sequential, conditional, selecting, launch fallback)
 * run each child by building a fresh executor through the subclass's newInstance. Showing a
 * displayable first tries showDisplayable with a cached copy and otherwise falls back to
 * loadDisplayable, whose asynchronous result returns through mDisplayableReceiver. The three
 * mutable fields are written while handling a show action and read later by showDisplayable to
 * choose the launch mode and extras, so they hold per-instance state across that asynchronous gap.
 */
package com.garlaro.android.ease.data;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.analytics.AnalyticsManager;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.data.fabric.ProgressConfig;
import com.garlaro.android.ease.data.fabric.TimeMessage;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.AddAppointmentAction;
import com.garlaro.android.ease.data.fabric.action.AndroidPayAvailabilityAction;
import com.garlaro.android.ease.data.fabric.action.ChangeViewDataAction;
import com.garlaro.android.ease.data.fabric.action.ClearPagingDataAction;
import com.garlaro.android.ease.data.fabric.action.ConditionalAction;
import com.garlaro.android.ease.data.fabric.action.ContextAction;
import com.garlaro.android.ease.data.fabric.action.DelayedAction;
import com.garlaro.android.ease.data.fabric.action.ExitAction;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.action.GooglePayInitAction;
import com.garlaro.android.ease.data.fabric.action.LaunchAction;
import com.garlaro.android.ease.data.fabric.action.LogoutAction;
import com.garlaro.android.ease.data.fabric.action.MultitaskAction;
import com.garlaro.android.ease.data.fabric.action.NonContextAction;
import com.garlaro.android.ease.data.fabric.action.SequentialAction;
import com.garlaro.android.ease.data.fabric.action.SetCredentialsAction;
import com.garlaro.android.ease.data.fabric.action.SetLocaleAction;
import com.garlaro.android.ease.data.fabric.action.SetOverlayGroupVisibilityAction;
import com.garlaro.android.ease.data.fabric.action.SettingsAction;
import com.garlaro.android.ease.data.fabric.action.ShowDefaultScreenAction;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.data.fabric.action.ShowEmbeddedPopupAction;
import com.garlaro.android.ease.data.fabric.action.ShowSelectingDisplayableAction;
import com.garlaro.android.ease.data.fabric.action.SwitchTabAction;
import com.garlaro.android.ease.data.fabric.action.SwitchViewAction;
import com.garlaro.android.ease.data.fabric.action.ZipAndShareLogsAction;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.data.fabric.displayable.Popup;
import com.garlaro.android.ease.data.fabric.displayable.QuickPopup;
import com.garlaro.android.ease.data.fabric.displayable.Screen;
import com.garlaro.android.ease.data.fabric.filter.GeoFilter;
import com.garlaro.android.ease.data.fabric.filter.GeoLocation;
import com.garlaro.android.ease.data.fabric.filter.SelectionFilter;
import com.garlaro.android.ease.data.fabric.filter.SettingsFilter;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.CredentialsManager;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.utils.GeoUtils;
import com.garlaro.android.ease.utils.LocaleOverrider;
import com.garlaro.android.ease.utils.PermissionsUtils;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.dialog.GenericPopupDialogAlpha;
import com.garlaro.android.ease.widget.dialog.GenericPopupDialogBeta;
import com.garlaro.android.ease.widget.dialog.QuickPopupDialog;
import com.garlaro.android.ease.widget.group.ListLayoutWidget;
import com.garlaro.android.ease.widget.view.TextFieldWidget;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.crashlytics.SCCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.mobiparking.R;

/**
 * Subclasses supply the hooks: a fallback for unmatched actions, child executor creation, extra
 * request parameters, next-stage selection, interception of loaded displayables and last-minute
 * intent extras.
 */
public abstract class ActionExecutor {

    private static final String LAUNCH_URL_MAIL_TO_PREFIX = "mailto://";
    private static final String LAUNCH_URL_TEL_PREFIX = "tel://";


    /**
     * The one action this instance runs; child actions get their own executor through reExecute
     * instead of replacing this field.
     */
    private Action mAction;
    /**
     * Callbacks that fire later (key assertion, displayable loading) call getContext on this
     * provider again rather than reusing the context captured when execute began.
     */
    private EASEActivity.ContextProvider mContextProvider;

    /**
     * Written by loadDisplayable and by executeShowDisplayableAction. When true, and no earlier
     * launch branch in showDisplayable applies, the screen opens for result with
     * NEXT_STAGE_REQUEST_CODE and EXTRA_CLOSE_PARENT.
     */
    private boolean mShowNextStageDisplayable;
    /**
     * Smile-encoded map of saved form values, sent as EXTRA_SAVED_FIELDS_VALUES when a Screen
     * opens. It stays null unless savedViewsIds were given and serialization succeeded, and it
     * keeps its value for the rest of this instance's life.
     */
    private byte[] mSavedFieldsData;
    /**
     * True only when the show action's getCloseCurrent returned Boolean.TRUE. showDisplayable
     * reads it to open the new screen with CLOSE_CURRENT_REQUEST_CODE and EXTRA_CLOSE_PARENT.
     */
    private boolean mCloseCurrentDisplayable;

    /**
     * Only stores its arguments; nothing runs until execute is called.
     */
    public ActionExecutor(Action action, EASEActivity.ContextProvider contextProvider) {
        mAction = action;
        mContextProvider = contextProvider;
    }

    protected EASEActivity.ContextProvider getContextProvider() {
        return mContextProvider;
    }

    protected Action getAction() {
        return mAction;
    }

    /**
     * Dispatch uses an ordered instanceof chain and the first match wins, so if one action class
     * extends another, whichever check comes first takes it. Any type not listed goes to the
     * subclass's executeAction.
     */
    public void execute() {
        Context context = mContextProvider.getContext();

        // Drawers close before any action runs; for other context types this step is skipped.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).closeDrawers();
        }

        // Every action is logged here, including those that then do nothing because the context is
        // not an EASEActivity.
        AnalyticsManager.getInstance(context).logActionExecution(context, mAction);

        if (mAction instanceof SwitchTabAction) {
            executeSwitchTabAction(context);

        } else if (mAction instanceof SetOverlayGroupVisibilityAction) {
            executeSetOverlayGroupVisibilityAction(context);

        } else if (mAction instanceof SwitchViewAction) {
            executeSwitchViewAction(context);

        } else if (mAction instanceof SequentialAction) {
            executeSequentialAction(context);

        } else if (mAction instanceof SettingsAction) {
            executeSettingsAction(context);

        } else if (mAction instanceof ClearPagingDataAction) {
            executeClearPagingDataAction(context);

        } else if (mAction instanceof MultitaskAction) {
            executeMultitaskAction(context);

        } else if (mAction instanceof LogoutAction) {
            executeLogoutAction(context);

        } else if (mAction instanceof ShowSelectingDisplayableAction) {
            executeShowSelectingDisplayableAction(context);

        } else if (mAction instanceof ExitAction) {
            executeExitAction(context);

        } else if (mAction instanceof ShowDefaultScreenAction) {
            executeShowDefaultScreenAction(context);

        } else if (mAction instanceof LaunchAction) {
            executeLaunchAction(context);

        } else if (mAction instanceof GenericAction) {
            executeGenericAction(context);

        } else if (mAction instanceof ChangeViewDataAction) {
            executeChangeViewAction(context);

        } else if (mAction instanceof ShowDisplayableAction) {
            executeShowDisplayableAction(context);

        } else if (mAction instanceof AddAppointmentAction) {
            executeAddAppointmentAction(context);

        } else if (mAction instanceof ZipAndShareLogsAction) {
            executeZipAndShareLogsAction(context);

        } else if (mAction instanceof ShowEmbeddedPopupAction) {
            executeShowEmbeddedPopupAction(context);

        } else if (mAction instanceof DelayedAction) {
            executeDelayedAction(context);

        } else if (mAction instanceof ConditionalAction) {
            executeConditionalAction(context);

        } else if (mAction instanceof SetCredentialsAction) {
            executeSetCredentialsAction(context);

        } else if (mAction instanceof SetLocaleAction) {
            executeSetLocaleAction(context);

        } else if (mAction instanceof AndroidPayAvailabilityAction) {
            executeAndroidPayAvailabilityAction(context);

        } else {
            // Reached only when no branch above matched the runtime type.
            executeAction(mAction);
        }
    }

    /**
     * A new executor per child keeps this instance's saved-field and launch flags away from the
     * child. The child's execute runs synchronously inside this call, though it may start
     * asynchronous work of its own.
     */
    protected void reExecute(Action action) {
        newInstance(action).execute();
    }

    /**
     * Stores the chosen language, records it as recent, then clears cached displayables and
     * restarts. The context must be an Activity, since the cast throws ClassCastException for any
     * other Context.
     */
    private void executeSetLocaleAction(Context context) {
        LocaleOverrider.setOverridenLocale(context, ((SetLocaleAction) mAction).getLanguage());
        LocaleOverrider.rememberCurrentLanguageAsRecent(context);
        LocaleOverrider.clearDisplayablesCacheAndRestartApp((Activity) context);
    }

    /**
     * READ_CALENDAR is checked before WRITE_CALENDAR. The first missing permission shows a dialog
     * and the method returns without adding the appointment; nothing here retries the action after
     * the dialog.
     */
    private void executeAddAppointmentAction(Context context) {
        if (context instanceof EASEActivity) {

            if (!PermissionsUtils.isPermisionGranted(context, Manifest.permission.READ_CALENDAR)) {
                // The dialog text is the permission's usage description, a newline, then the
                // settings question plural resolved with quantity 1.
                PermissionsUtils.showNeverAskAgainCancelableDialog(context, PermissionsUtils.PermissionCodeRequests.CALENDAR_REQUEST_CODE,
                        PermissionsUtils.getDescriptionForSpecifiPermissionUsage(context, Manifest.permission.READ_CALENDAR) + "\n" + context.getResources()
                                .getQuantityString(R.plurals.permission_settings_question, 1));
                return;
            }

            if (!PermissionsUtils.isPermisionGranted(context, Manifest.permission.WRITE_CALENDAR)) {
                PermissionsUtils.showNeverAskAgainCancelableDialog(context, PermissionsUtils.PermissionCodeRequests.CALENDAR_REQUEST_CODE,
                        PermissionsUtils.getDescriptionForSpecifiPermissionUsage(context, Manifest.permission.WRITE_CALENDAR) + "\n" + context.getResources()
                                .getQuantityString(R.plurals.permission_settings_question, 1));
                return;
            }

            ((EASEActivity) context).processAddAppointmentAction((AddAppointmentAction) mAction);
        }
    }

    /**
     * The archive password is the user id stored for the REGISTERING_USER permission and the
     * recipient comes from the action. A non-EASEActivity context does nothing.
     */
    private void executeZipAndShareLogsAction(Context context) {
        if (context instanceof EASEActivity) {
            CredentialsManager credentialsManager = ((EASEActivity) context).getCredentialsManager();
            String email = ((ZipAndShareLogsAction) mAction).getEmailAddress();
            String zipPassword = credentialsManager.getUserId(Types.Permission.REGISTERING_USER);
            LogAnalyticsResolver.getInstance().zipFolderAndShare(context, email, zipPassword);
        }
    }

    /**
     * Filters are tried in array order. The index of the matched settings value or location picks
     * the response at the same index; for example, with settingsValues ["A","B"], responses [X,Y]
     * and a stored value "B", i is 1 and Y is shown. The first usable match shows it and returns;
     * otherwise onUnset runs.
     */
    private void executeShowSelectingDisplayableAction(Context context) {
        SelectionFilter[] selectionFilters = ((ShowSelectingDisplayableAction) mAction).getSelectionFilters();
        if (selectionFilters != null) {

            for (SelectionFilter selectionFilter : selectionFilters) {

                // ------------ SETTINGS FILTER ------------
                if (selectionFilter instanceof SettingsFilter) {

                    String settingsKey = ((SettingsFilter) selectionFilter).getSettingsKey();
                    String[] settingsValues = ((SettingsFilter) selectionFilter).getSettingsValues();
                    if (context instanceof EASEActivity) {
                        String settingsValue = ((EASEActivity) context).getSettingsManager().get(settingsKey);
                        // A key with no stored value yields no match for this filter, and the loop
                        // moves on to the next filter.
                        if (settingsValue != null) {
                            for (int i = 0; i < settingsValues.length; i++) {
                                if (settingsValue.equals(settingsValues[i])) {

                                    Displayable[] responses = ((ShowSelectingDisplayableAction) mAction).getResponses();
                                    // A match whose response slot is missing, null or past the end
                                    // of responses does not stop the search; later values and
                                    // filters are still tried.
                                    if (!(responses == null || responses.length <= 0 || i >= responses.length || responses[i] == null)) {
                                        // The child action carries only the response id, server
                                        // name and permission, so its own flow decides between the
                                        // cache and a server load.
                                        ShowDisplayableAction showDisplayableAction = new ShowDisplayableAction();
                                        showDisplayableAction.setDisplayableId(responses[i].getId());
                                        showDisplayableAction.setServerName(((ShowSelectingDisplayableAction) mAction).getServerName());
                                        showDisplayableAction.setPermission(((ShowSelectingDisplayableAction) mAction).getPermission());
                                        reExecute(showDisplayableAction);
                                        return;
                                    }
                                }
                            }

                        }
                    }

                    // ------------ GEO FILTER ------------
                } else if (selectionFilter instanceof GeoFilter) {

                    // The catch blocks below cover this whole geo branch, so a failure abandons
                    // only this filter and the outer loop continues with the next one.
                    try {

                        GeoLocation[] geoLocations = ((GeoFilter) selectionFilter).getLocations();
                        if (context instanceof EASEActivity) {
                            // With no last known location this filter cannot match and is skipped.
                            Location location = GeoLocationProvider.getLastLocation(context);

                            if (location != null) {
                                for (int i = 0; i < geoLocations.length; i++) {
                                    if (geoLocations[i] != null) {

                                        double filterLatitude = location.getLatitude();
                                        double geoLocationLatitude = geoLocations[i].getLatitude();
                                        double filterLongitude = location.getLongitude();
                                        double geoLocationLongitude = geoLocations[i].getLongitude();
                                        // Arguments go as both latitudes, then both longitudes, in
                                        // the order computeEarthDistance is called with here.
                                        double distanceInKilometers = GeoUtils.computeEarthDistance(filterLatitude, geoLocationLatitude, filterLongitude, geoLocationLongitude);


                                        // The test is strict: with a radius of 5 km, a distance of
                                        // 4.9 matches but exactly 5.0 does not.
                                        if (distanceInKilometers < geoLocations[i].getRadiusInKilometers()) {

                                            Displayable[] responses = ((ShowSelectingDisplayableAction) mAction).getResponses();

                                            if (responses != null && responses.length > 0 && i < responses.length && responses[i] != null) {
                                                ShowDisplayableAction showDisplayableAction = new ShowDisplayableAction();
                                                showDisplayableAction.setDisplayableId(responses[i].getId());
                                                showDisplayableAction.setServerName(((ShowSelectingDisplayableAction) mAction).getServerName());
                                                showDisplayableAction.setPermission(((ShowSelectingDisplayableAction) mAction).getPermission());
                                                reExecute(showDisplayableAction);
                                                return;
                                            }

                                        }
                                    }
                                }

                            }
                        }
                    } catch (SecurityException e) {
                        // A SecurityException from reading the location shows the location
                        // permission dialog, passes the exception to SCCrashlytics, and falls
                        // through to later filters and eventually onUnset.
                        if (context instanceof EASEActivity) {
                            PermissionsUtils.showNeverAskAgainCancelableDialog(context, PermissionsUtils.PermissionCodeRequests.LOCATION_REQUEST_CODE,
                                    PermissionsUtils.getDescriptionForSpecifiPermissionUsage(context, Manifest.permission.ACCESS_FINE_LOCATION));
                        }
                        SCCrashlytics.logException(e);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        // IllegalArgumentException or NullPointerException, such as from a null
                        // locations array, is only printed; the search goes on.
                        e.printStackTrace();
                    }
                }
            }

        }

        // Reached when the filter array is null or no filter produced a shown response.
        reExecute(((ShowSelectingDisplayableAction) mAction).getOnUnset());
    }

    /**
     * The values of sourcesForFields name the fields to validate and to check for encryption. A
     * null or empty map leaves both the list and the array null. Valid fields lead to the request,
     * after an encryption key assertion when required; invalid fields stop it.
     */
    private void executeGenericAction(Context context) {
        final GenericAction genericAction = (GenericAction) mAction;

        String[] genericActionFields = null;
        Map<String, String> sourcesForFields = genericAction.getSourcesForFields();
        List values = null;

        if (sourcesForFields != null && genericAction.getSourcesForFields().size() > 0) {
            // Field order follows the map's values() iteration order.
            values = new ArrayList(genericAction.getSourcesForFields().values());
            genericActionFields = (String[]) values.toArray(new String[values.size()]);
        }

        if (context instanceof EASEActivity) {
            final EASEActivity activity = (EASEActivity) context;

            // Validation results are read back through areFieldsValid, so the validator holds
            // state between these two calls.
            activity.getFormFieldValidator().validateFields(activity.getRegisteredFields(), values);

            if (activity.getFormFieldValidator().areFieldsValid()) {
                // When encryption is needed, the request waits for the asynchronous key assertion;
                // the callback asks the provider for the context again and sends the request only
                // if it is still an EASEActivity.
                if (EncryptionKeyStorage.getInstance().fieldsNeedEncryption(activity, genericActionFields)) {
                    EncryptionKeyStorage.getInstance().assertEncryptionKeys(activity, genericActionFields, new EncryptionKeyStorage.OnEncryptionKeyAssertedListener() {
                        @Override
                        public void onKeysAsserted() {
                            if (mContextProvider.getContext() instanceof EASEActivity) {
                                performGenericAction(((EASEActivity) mContextProvider.getContext()), genericAction);
                            }
                        }

                        @Override
                        public void onKeysAssertFailure(ErrorResponse error) {
                            // A key assertion failure goes to handleError with false and 0, and no
                            // request is sent.
                            Context context = mContextProvider.getContext();
                            if (context instanceof EASEActivity) {
                                ((EASEActivity) context).handleError(error, false, 0);
                            }
                        }
                    });

                } else {
                    // This procedure name goes to performCreateAndroidPayOrderAction, which only
                    // delegates to performGenericAction, so both branches send the same request.
                    if (genericAction.getProcedureName().equals("createAndroidPayOrder")) {
                        performCreateAndroidPayOrderAction(activity, genericAction);
                    } else {
                        performGenericAction(activity, genericAction);
                    }
                }

            } else {
                // Invalid fields stop the action here and no request is made.
                activity.handleValidationError();
            }
        }
    }

    /**
     * Each data item is matched to a view by its string id converted through
     * convertStringToWidgetViewId. Items with a view are filled at once; if any view is missing,
     * the whole action, not just the missing items, is handed to postponeChangedViewDataAction.
     */
    private void executeChangeViewAction(Context context) {
        WidgetLayoutData[] widgetLayoutDatas = ((ChangeViewDataAction) mAction).getData();
        if (widgetLayoutDatas != null) {
            if (context instanceof EASEActivity) {
                List<WidgetLayoutData> missingViewData = new ArrayList<>();
                boolean rescheduleAction = false;
                for (WidgetLayoutData widgetLayoutData : widgetLayoutDatas) {
                    View view = ((EASEActivity) context).findViewById(EASEActivity.convertStringToWidgetViewId(widgetLayoutData.getId()));

                    if (view != null) {
                        widgetLayoutData.fillViewWithData(context, view);

                    } else {
                        missingViewData.add(widgetLayoutData);
                        rescheduleAction = true;
                    }
                }

                if (rescheduleAction) {
                    ((EASEActivity) context).postponeChangedViewDataAction((ChangeViewDataAction) mAction);
                }
            }
        }
    }

    /**
     * Nothing runs now; the activity's scheduler owns the delayed action from here.
     */
    private void executeDelayedAction(Context context) {
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).scheduleDelayedAction((DelayedAction) mAction);
        }
    }

    /**
     * The condition is a script whose string result is tested. Only null, "false" and "0" take
     * onFailure, and the comparison is case-sensitive, so "FALSE" or "1" takes onSuccess.
     */
    private void executeConditionalAction(Context context) {
        ConditionalAction conditionalAction = ((ConditionalAction) mAction);

        String script = conditionalAction.getCondition();
        String scriptResult = ScriptResolver.runScriptForString(context, script);

        if (scriptResult == null || "false".equals(scriptResult) || "0".equals(scriptResult)) {
            reExecute(conditionalAction.getOnFailure());

        } else {
            reExecute(conditionalAction.getOnSuccess());
        }
    }

    /**
     * Closes a popup if one is open; otherwise closes the current screen.
     */
    private void executeExitAction(Context context) {
        if (context instanceof EASEActivity) {
            dismissTopView((EASEActivity) context, true);
        }
    }

    /**
     * TaskStackBuilder.startActivities starts the stack as a fresh task, and the current
     * EASEActivity is then finished so it does not stay behind.
     */
    private void executeShowDefaultScreenAction(Context context) {
        //show default business activity
        Intent displayableActivityIntent = new Intent(context.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));

        TaskStackBuilder task = TaskStackBuilder.from(context);
        task.addNextIntent(displayableActivityIntent);
        task.startActivities();

        if (context instanceof EASEActivity) {
            ((EASEActivity) context).finish();
        }
    }

    /**
     * The operation defaults to ACTION_VIEW when empty, but the mailto and tel prefixes override
     * it with their own actions. onFailed runs whenever startActivity did not return normally.
     */
    private void executeLaunchAction(Context context) {
        LaunchAction launchTabAction = (LaunchAction) mAction;
        String operation = launchTabAction.getOperation();
        String url = launchTabAction.getUrl();

        boolean successfullyLaunchResponse = false;
        Intent intent = new Intent();
        // An operation string given by the action is used as-is as the intent action.
        intent.setAction(TextUtils.isEmpty(operation) ? Intent.ACTION_VIEW : operation);

        try {
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith(LAUNCH_URL_MAIL_TO_PREFIX)) {
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.fromParts("mailto", url.substring(LAUNCH_URL_MAIL_TO_PREFIX.length()), null));

                } else if (url.startsWith(LAUNCH_URL_TEL_PREFIX)) {
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.fromParts("tel", url.substring(LAUNCH_URL_TEL_PREFIX.length()), null));

                } else {
                    // Any other non-empty URL is parsed unchanged as the intent data.
                    intent.setData(Uri.parse(url));
                }
            }

            try {
                // The success flag is set only after startActivity returns without throwing.
                context.startActivity(intent);
                successfullyLaunchResponse = true;
            } catch (ActivityNotFoundException e) {
                // If there's no application matching to intent
                // we do nothing.
            }

        } catch (Exception e) {
            // Any other exception, for example a SecurityException from startActivity, is printed
            // and counts as a failed launch.
            e.printStackTrace();
        }

        // A failed launch with no onFailed action ends silently.
        if (!successfullyLaunchResponse && launchTabAction.getOnFailed() != null) {
            reExecute(launchTabAction.getOnFailed());
        }
    }

    /**
     * Logout is delegated wholly to the activity and is ignored for other context types.
     */
    private static void executeLogoutAction(Context context) {
        if (context instanceof EASEActivity) {
            EASEActivity activity = (EASEActivity) context;
            activity.logout();
        }
    }

    /**
     * Steps run in a fixed order: non-context actions, then either the launch action (after
     * optional popup and screen closing), the context action, or closing alone, and finally the
     * clear-setting actions. finish does not end this method, so the later steps still run after
     * the screen is dismissed.
     */
    private void executeMultitaskAction(Context context) {
        if (context instanceof EASEActivity) {
            // The context is read from the provider again here; the instanceof check above guards
            // the cast.
            EASEActivity activity = (EASEActivity) mContextProvider.getContext();

            NonContextAction[] nonContextActions = ((MultitaskAction) mAction).getNonContextActions();
            if (nonContextActions != null) {
                for (NonContextAction nonContextAction : nonContextActions) {
                    reExecute(nonContextAction);
                }
            }

            LaunchAction launchAction = ((MultitaskAction) mAction).getLaunchAction();
            if (launchAction != null) {
                // Closing happens before the launch, so the launched target opens after the popup
                // or screen was dismissed.
                if (((MultitaskAction) mAction).isClosePopup()) {
                    dismissPopup(activity);
                }
                if (((MultitaskAction) mAction).isCloseScreen()) {
                    dismissScreen(activity);
                }

                reExecute(launchAction);

            } else {
                // Without a launch action, either the context action runs or, if there is none,
                // only the close flags are applied.
                ContextAction contextAction = ((MultitaskAction) mAction).getContextAction();
                if (contextAction == null) {
                    if (((MultitaskAction) mAction).isClosePopup()) {
                        dismissPopup(activity);
                    }
                    if (((MultitaskAction) mAction).isCloseScreen()) {
                        dismissScreen(activity);
                    }

                } else {
                    // Only the close-screen flag is consulted in this branch. scheduleToExit marks
                    // the activity so showDisplayable and the embedded popup handler finish it
                    // with RESULT_OK after showing their result, while a loading error cancels the
                    // exit.
                    if (((MultitaskAction) mAction).isCloseScreen()) {
                        // Close the screen of the current action only if there is a context action
                        // that has to be performed on the underlying screen.
                        // Otherwise the current screen will be closed while performing this action.
                        activity.scheduleToExit();
                    }

                    reExecute(contextAction);
                }
            }


            // Clear-setting actions always run last, after the launch or context action has
            // started.
            SettingsAction[] settingsActions = ((MultitaskAction) mAction).getClearSettingActions();
            if (settingsActions != null) {
                int length = settingsActions.length;
                for (int i = 0; i < length; i++) {
                    reExecute(settingsActions[i]);
                }
            }
        }
    }

    /**
     * The stored value is the result of running the value script now, not the script text, and it
     * is saved under the key with the action's expiration interval.
     */
    private void executeSettingsAction(Context context) {
        String key = ((SettingsAction) mAction).getKey();
        String valueScript = ((SettingsAction) mAction).getValue();
        long expirationInterval = ((SettingsAction) mAction).getExpirationInterval();

        if (context instanceof EASEActivity) {
            ((EASEActivity) context).getSettingsManager().set(key, ScriptResolver.runScriptForString(context, valueScript), expirationInterval);
        }
    }

    private void executeClearPagingDataAction(Context context) {
        String pagingDataGroupId = ((ClearPagingDataAction) mAction).getPagingDataId();
        // Drops cached paging data for the given group id; this does not depend on the context
        // type.
        PagingDataCacheManager.getInstance().clearData(context, pagingDataGroupId);
    }

    /**
     * Converts the sequence into a MultitaskAction and runs it. The boolean passed is true when a
     * fragment tagged "genericPopupDialog" or "quickPopupDialog" exists, the same tags
     * dismissPopup searches.
     */
    private void executeSequentialAction(Context context) {
        Fragment alive = null;

        if (context instanceof EASEActivity) {
            EASEActivity activity = (EASEActivity) context;
            alive = activity.getSupportFragmentManager().findFragmentByTag("genericPopupDialog");
            if (alive == null) {
                alive = activity.getSupportFragmentManager().findFragmentByTag("quickPopupDialog");
            }
        }

        reExecute(new MultitaskAction((SequentialAction) mAction, alive != null));
    }

    /**
     * If the current displayable is currentId, the whole screen is replaced by a new activity for
     * switchId. Otherwise currentId is treated as a view tag inside the screen, and only a
     * ListLayoutWidget switches its generated layout; other views are ignored.
     */
    private void executeSwitchViewAction(Context context) {
        SwitchViewAction switchViewAction = (SwitchViewAction) mAction;
        String currentViewTag = switchViewAction.getCurrentId();
        String switchViewTag = switchViewAction.getSwitchId();
        // This is true only when screenshots are to be disabled. A null flag counts as false.
        boolean screenshotDisabled = switchViewAction.getScreenshotDisabled() != null && switchViewAction.getScreenshotDisabled();


        if (context instanceof IDisplayableActivityAdapter) {
            IDisplayableActivityAdapter iDisplayableActivity = (IDisplayableActivityAdapter) context;

            if (iDisplayableActivity.getId().equals(currentViewTag)) {
                // If current displayable for tag, show another displayable for switch value tag
                Intent displayableActivityIntent = new Intent(context.getResources().getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
                displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID", switchViewTag);
                // The new screen is always requested with REGISTERED_USER permission, whatever
                // permission the current one had.
                displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION", Types.Permission.REGISTERED_USER.toString());

                if (screenshotDisabled) {
                    displayableActivityIntent.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_SCREENSHOT_DISABLED", true);
                }

                // startActivity comes before finish, so the new screen is already launched when
                // the current one closes.
                context.startActivity(displayableActivityIntent);

                if (context instanceof EASEActivity) {
                    ((EASEActivity) context).finish();
                }

            } else {
                View view = iDisplayableActivity.findViewByTag(currentViewTag);
                if (view instanceof ListLayoutWidget) {
                    ListLayoutWidget listLayoutWidget = (ListLayoutWidget) view;
                    listLayoutWidget.switchGeneratedLayout(switchViewTag);
                }
            }
        }
    }

    private void executeAndroidPayInitAction(Context context) {
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).processGooglePayInitAction((GooglePayInitAction) mAction);
        }
    }

    /**
     * The action is passed unchanged to the activity; other context types do nothing.
     */
    private void executeAndroidPayAvailabilityAction(Context context) {
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).processAndroidPayAvailabilityAction((AndroidPayAvailabilityAction) mAction);
        }
    }

    /**
     * Shows a loader, sets the next-stage flag, lets the subclass add request parameters, then
     * asks DisplayableReader to load. The loader id travels with the request, and
     * mDisplayableReceiver hides the loader when the result or error arrives.
     */
    private void loadDisplayable(EASEActivity activity, ShowDisplayableAction showDisplayableAction, String[] fieldsViewTags) {

        String loaderId;
        if (showDisplayableAction.getProgressConfig() != null) {
            // A progress config from the action is completed with defaults first; without one a
            // plain loading text is shown.
            loaderId = activity.showLoader(prepareProgressConfig(activity, showDisplayableAction.getProgressConfig()));
        } else {
            loaderId = activity.showLoader(activity.getString(R.string.loader_text_loading), true);
        }

        // Marks the loaded displayable as a next stage when the subclass asks for it or when saved
        // view ids were given. showDisplayable later reads this flag to open the new screen with
        // EXTRA_CLOSE_PARENT and request code EASEActivity.NEXT_STAGE_REQUEST_CODE.
        if (shouldLoadDisplayableAsNextState(showDisplayableAction) || fieldsViewTags != null) {
            mShowNextStageDisplayable = true;
        } else {
            mShowNextStageDisplayable = false;
        }

        // Request parameters are sent only if the subclass added at least one; an empty node is
        // replaced by null.
        ObjectNode msgData = JsonMapperProvider.getJsonMapper().createObjectNode();

        onPrepareLoadDisplayableParams(activity, msgData, showDisplayableAction);

        // A timeout of 0 is sent as -1L, while any other value passes through unchanged, for
        // example 3000 stays 3000.
        DisplayableReader.getInstance(mDisplayableReceiver).loadDisplayable(activity.getApiConnector(),
                loaderId,
                activity.getContextProvider(),
                showDisplayableAction.getDisplayableId(),
                showDisplayableAction.getPermission(),
                showDisplayableAction.getServerName(),
                showDisplayableAction.getRequestCode(),
                msgData.size() > 0 ? msgData : null,
                false,
                showDisplayableAction.getTimeout() != 0 ? showDisplayableAction.getTimeout() : -1L);
    }

    /**
     * Fills only the missing fields of the given object and returns that same object: a single
     * loading message with delay 0, and HORIZONTAL progress. Values already set are kept.
     */
    private static ProgressConfig prepareProgressConfig(EASEActivity activity, ProgressConfig progressConfig) {
        if (progressConfig.getMessage() == null) {
            TimeMessage timeMessage = new TimeMessage();
            timeMessage.setMessageDelayMillis(new int[]{0});
            timeMessage.setMessageText(new String[]{activity.getString(R.string.loader_text_loading)});
            progressConfig.setMessage(timeMessage);
        }

        if (progressConfig.getProgressType() == null) {
            progressConfig.setProgressType(Types.ProgressType.HORIZONTAL);
        }

        return progressConfig;
    }

    /**
     * The popup definition travels inside the action, so it is registered with DisplayableReader
     * first and then shown by its id. If the activity was scheduled to exit, it finishes with
     * RESULT_OK right after showing.
     */
    private void executeShowEmbeddedPopupAction(Context context) {
        Popup popup = ((ShowEmbeddedPopupAction) mAction).getPopup();
        if (popup != null) {

            DisplayableReader.registerDisplayable(popup);

            if (context instanceof EASEActivity) {
                EASEActivity activity = (EASEActivity) context;
                activity.showGenericPopup(popup.getUIGeneration(), popup.getTitle(), popup.getId());
                if (activity.isScheduledToExit()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        }
    }

    /**
     * The login comes from the action; the password is read from the field named by
     * getPasswordFieldId. Credentials are stored only when both are non-empty, so a missing field
     * or a view that is not a TextFieldWidget leaves them untouched.
     */
    private void executeSetCredentialsAction(Context context) {
        String login;
        String password = null;

        if (context instanceof EASEActivity) {
            login = ((SetCredentialsAction) mAction).getLogin();
            EASEActivity activity = (EASEActivity) context;

            View passwordView = activity.findViewById(EASEActivity.convertStringToWidgetViewId(((SetCredentialsAction) mAction).getPasswordFieldId()));

            if (passwordView instanceof TextFieldWidget) {
                password = ((TextFieldWidget) passwordView).getText().toString();
            }

            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                activity.getCredentialsManager().setUserCredentials(login, password);
            }
        }
    }

    /**
     * Registers any response embedded in the action, validates the listed fields, optionally saves
     * field values, then shows the cached displayable or loads it. The cache is skipped when both
     * cMsgData and cMsgPrefixes are given, since the request then needs those fields sent to the
     * server.
     */
    private void executeShowDisplayableAction(Context context) {

        DisplayableReader.registerDisplayable(((ShowDisplayableAction) mAction).getResponse());

        String[] fieldsViewTags = ((ShowDisplayableAction) mAction).getcMsgData();
        String[] additionalFields = ((ShowDisplayableAction) mAction).getcMsgPrefixes();
        final String[] fieldsViewTagsExtra = ((ShowDisplayableAction) mAction).getSavedViewsIds();
        String displayableId = ((ShowDisplayableAction) mAction).getDisplayableId();

        if (context instanceof EASEActivity) {
            EASEActivity activity = (EASEActivity) context;
            final ArrayList<String> checksOfFields = new ArrayList<>();

            // Validation covers the cMsgData tags followed by the savedViewsIds; if both are null
            // the list is empty.
            if (fieldsViewTags != null) {
                checksOfFields.addAll(Arrays.asList(fieldsViewTags));
            }

            if (fieldsViewTagsExtra != null) {
                checksOfFields.addAll(Arrays.asList(fieldsViewTagsExtra));
            }

            activity.getFormFieldValidator().validateFields(activity.getRegisteredFields(), checksOfFields);

            if (activity.getFormFieldValidator().areFieldsValid()) {

                if (fieldsViewTagsExtra != null) {
                    // Starts from the map the activity returns, or a new HashMap when it returns
                    // null. Each listed view that is a FormFieldWidget adds its values; other
                    // views are skipped.
                    Map<String, FormFieldValueDescription> savedFieldsValues = activity.getSavedFieldValues();
                    if (savedFieldsValues == null) {
                        savedFieldsValues = new HashMap<>();
                    }

                    for (String viewId : fieldsViewTagsExtra) {
                        View searchedView = activity.findViewById(EASEActivity.convertStringToWidgetViewId(viewId));
                        if (searchedView instanceof FormFieldWidget) {
                            ((FormFieldWidget) searchedView).fillFieldsValuesDescription(savedFieldsValues);
                        }
                    }

                    // The map is written in Smile binary form by Jackson. On IOException
                    // mSavedFieldsData keeps its previous value, which is null on this instance's
                    // first run.
                    ObjectMapper objectMapper = JsonMapperProvider.getSmileMapper();
                    try {
                        mSavedFieldsData = objectMapper.writeValueAsBytes(savedFieldsValues);
                    } catch (IOException e) {
                        // Do nothing
                    }
                }

                mCloseCurrentDisplayable = (((ShowDisplayableAction) getAction()).getCloseCurrent() == Boolean.TRUE);

                Displayable calledResponse = null;
                if (fieldsViewTags != null && additionalFields != null) {
                    // Nothing to do. Just avoid code in else block.
                    // Method showDisplayable will be called after fetching data from server.

                } else {
                    // A cache miss returns null, and showDisplayable returns false for null, so
                    // the code below falls back to loading.
                    calledResponse = DisplayableReader.getCachedDisplayable(displayableId);

                    // This flag may be set again by loadDisplayable if the displayable has to be
                    // fetched.
                    if (fieldsViewTags != null || fieldsViewTagsExtra != null) {
                        mShowNextStageDisplayable = true;
                    } else {
                        mShowNextStageDisplayable = false;
                    }
                }

                // A cached response with version number -1 skips showDisplayable entirely because
                // of the short-circuit and is loaded instead.
                if ((calledResponse != null && calledResponse.getVersionNumber() == -1)
                        || !showDisplayable(context,
                            calledResponse,
                            ((ShowDisplayableAction) mAction).getPermission(),
                            ((ShowDisplayableAction) mAction).getServerName(),
                            ((ShowDisplayableAction) mAction).isLoginSkipAllowed(),
                            ((ShowDisplayableAction) mAction).getRequestCode(),
                            ((ShowDisplayableAction) mAction).getRecoveryExtraInfo(),
                            null,
                            ((ShowDisplayableAction) mAction).getTimeout())) {


                    // Only the cMsgData tags are checked for encryption. The savedViewsIds array
                    // passed to loadDisplayable affects only its next-stage flag.
                    if (fieldsViewTags != null && EncryptionKeyStorage.getInstance().fieldsNeedEncryption(activity, fieldsViewTags)) {
                        EncryptionKeyStorage.getInstance().assertEncryptionKeys(activity, fieldsViewTags, new EncryptionKeyStorage.OnEncryptionKeyAssertedListener() {
                            @Override
                            public void onKeysAsserted() {
                                Context context = getContextProvider().getContext();
                                if (context instanceof EASEActivity) {
                                    EASEActivity activity = (EASEActivity) context;
                                    loadDisplayable(activity, ((ShowDisplayableAction) mAction), fieldsViewTagsExtra);
                                }
                            }

                            @Override
                            public void onKeysAssertFailure(ErrorResponse error) {
                                Context context = getContextProvider().getContext();
                                if (context instanceof EASEActivity) {
                                    ((EASEActivity) context).handleError(error, false, 0);
                                }
                            }
                        });

                    } else {
                        // Without cMsgData, or when no encryption is needed, loading starts at
                        // once.
                        loadDisplayable(activity, ((ShowDisplayableAction) mAction), fieldsViewTagsExtra);
                    }

                }

            } else {
                // Invalid fields stop the action before any show or load.
                activity.handleValidationError();
            }
        }
    }

    private void executeSwitchTabAction(Context context) {
        // Tab switching is delegated to the activity; other context types do nothing.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).switchTab(((SwitchTabAction) mAction).getTabIndex());
        }
    }

    private void executeSetOverlayGroupVisibilityAction(Context context) {
        // The overlay group visibility change is delegated to the activity; other context types do
        // nothing.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).changeOverlayGroupVisibility(((SetOverlayGroupVisibilityAction) mAction).getVisibility());
        }
    }

    /**
     * @param response to be shown
     * @return true if displayable has been handled, otherwise false
     */
    protected abstract boolean handleDisplayable(Displayable response);

    /**
     * Receives every action type that execute's chain did not match.
     */
    protected abstract void executeAction(Action action);

    /**
     * Called by reExecute for every child action, so it must build an executor that works with the
     * same kind of context.
     */
    protected abstract ActionExecutor newInstance(Action action);

    /**
     * Whatever this adds to msgData is sent with the load request; if it adds nothing, null is
     * sent instead.
     */
    protected abstract void onPrepareLoadDisplayableParams(Context context, ObjectNode msgData, ShowDisplayableAction showDisplayableAction);

    /**
     * Returning true makes a loaded displayable open as a next stage even when no saved view ids
     * were given.
     */
    protected abstract boolean shouldLoadDisplayableAsNextState(ShowDisplayableAction showDisplayableAction);

    /**
     * Shows a loader unless the action runs in the background, in which case the loader id stays
     * null. Requests that need the current location check fine location permission after the
     * loader is shown, and without it they show a non-cancelable dialog and return without
     * sending. The request uses NEXT_STAGE_REQUEST_CODE.
     */
    private static void performGenericAction(EASEActivity activity, GenericAction genericAction) {
        ApiConnector connector = activity.getApiConnector();

        String id = null;
        if (!genericAction.isBackgroundAction()) {
            if (genericAction.isObtainCurrentLocation()) {
                id = activity.showLoader(activity.getResources().getString(R.string.loader_text_location_obtaining), true, Types.ProgressType.LOCATION);
            } else {
                id = activity.showLoader(activity.getResources().getString(R.string.loader_text_loading), true);
            }
        }

        if (genericAction.isObtainCurrentLocation()) {
            if (!PermissionsUtils.isPermisionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionsUtils.showNeverAskAgainNotCancelableDialog(activity, PermissionsUtils.PermissionCodeRequests.LOCATION_REQUEST_CODE,
                        PermissionsUtils.getDescriptionForSpecifiPermissionUsage(activity, Manifest.permission.ACCESS_FINE_LOCATION));
                return;
            }
        }

        connector.genericActionRequest(activity, genericAction, id, EASEActivity.NEXT_STAGE_REQUEST_CODE);
    }

    private void performCreateAndroidPayOrderAction(EASEActivity activity, GenericAction genericAction) {
        performGenericAction(activity, genericAction);
    }

    /**
     * At most one popup is dismissed per call: the generic popup tag is checked first for either
     * dialog class, then the quick popup tag. The result is true only when something was
     * dismissed.
     */
    private static boolean dismissPopup(EASEActivity activity) {
        Fragment alive = null;

        alive = activity.getSupportFragmentManager().findFragmentByTag("genericPopupDialog");
        if (alive instanceof GenericPopupDialogAlpha) {
            ((GenericPopupDialogAlpha) alive).dismiss();
            return true;
        } else if (alive instanceof GenericPopupDialogBeta) {
            ((GenericPopupDialogBeta) alive).dismiss();
            return true;
        }

        alive = activity.getSupportFragmentManager().findFragmentByTag("quickPopupDialog");
        if (alive instanceof QuickPopupDialog) {
            ((QuickPopupDialog) alive).dismiss();
            return true;
        }

        return false;
    }

    /**
     * The soft keyboard is hidden first using the focused view's window token. When the activity
     * was started as an outside call, the default displayable is launched as a fresh task before
     * finishing; otherwise the activity only finishes.
     */
    private static void dismissScreen(EASEActivity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // If came from outside call of widget than show default first screen after current activity close,
        // in another case just finish current activity
        boolean outsideCall = activity.getIntent().getBooleanExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_OUTSIDE_CALL_ACTIVITY", false);
        if (outsideCall) {
            //show default business activity
            Intent displayableActivityIntent = new Intent(activity.getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));

            TaskStackBuilder task = TaskStackBuilder.from(activity);
            task.addNextIntent(displayableActivityIntent);
            task.startActivities();

            activity.finish();

        } else {
            activity.finish();
        }
    }

    /**
     * A popup takes priority over the screen. For example, an exit with a popup open closes only
     * the popup, and the screen closes only when no popup was dismissed and dismissScreen is true.
     */
    protected void dismissTopView(EASEActivity activity, boolean dismissScreen) {
        if (!dismissPopup(activity) && dismissScreen) {
            dismissScreen(activity);
        }
    }

    /**
     * A Screen opens as a new activity, while a Popup or QuickPopup is shown in the current one.
     * Returns false for any other type, including null, which tells callers to load instead.
     * Launch branches are tried in order: widget configuration, a BaseActivity with positive
     * requestCode, close-current, next stage, then a plain start.
     */
    protected boolean showDisplayable(Context context, Displayable response, Types.Permission permission, String serverName, boolean loginSkipAllowed,
                                      int requestCode, String recoveryExtraInfo, JsonNode msgData, long timeout) {
        if (response instanceof Screen) {
            // Decide to close current activity. Then check also if current activity is EASEActivity.
            boolean isEASEActivity = (context instanceof EASEActivity);
            if (isEASEActivity) {
                // Any open popup is dismissed before the new screen starts; passing false keeps
                // the current activity open here.
                dismissTopView((EASEActivity) context, false);
            }

            // Create new activity
            Intent intentToStartNewActivity = new Intent(context.getResources().getString(R.string.SHOW_DISPLAYABLE_ACTIVITY_ACTION));
            intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID", response.getId());
            if (permission != null) {
                intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION", permission.toString());
            }
            if (serverName != null) {
                intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME", serverName);
            }
            // Timeout, login-skip and recovery extras are always put, even when the recovery info
            // is null.
            intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_REQUEST_TIMEOUT", timeout);
            intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_LOGIN_SKIP_ALLOWED", loginSkipAllowed);
            intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_RECOVERY_EXTRA_INFO", recoveryExtraInfo);
            if (mSavedFieldsData != null) {
                intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_SAVED_FIELDS_VALUES", mSavedFieldsData);
            }

            // Outside-call processing runs before onPrepareIntent, so extras the subclass puts
            // under the same keys win.
            EASEActivity.processIntentForOutsideCallActivity(context, intentToStartNewActivity);

            onPrepareIntent(intentToStartNewActivity, msgData);

            if (context instanceof IDisplayableActivityAdapter && ((IDisplayableActivityAdapter) context).isHomeScreenWidgetConfigure()) {
                intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_HOME_SCREEN_WIDGET_CONFIGURE", true);
                intentToStartNewActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ((IDisplayableActivityAdapter)context).getAppWidgetId());

                if (isEASEActivity) {
                    ((EASEActivity)context).startActivityForResult(intentToStartNewActivity, IDisplayableActivityAdapter.HOME_SCREEN_WIDGET_CONFIGURE_REQUEST_CODE);
                }

            } else if (context instanceof BaseActivity && requestCode > 0) {
                intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_CLOSE_PARENT", true);
                ((BaseActivity) context).startActivityForResult(intentToStartNewActivity, requestCode);

            } else if (isEASEActivity && mCloseCurrentDisplayable) {
                intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_CLOSE_PARENT", true);
                ((EASEActivity) context).startActivityForResult(intentToStartNewActivity, IDisplayableActivityAdapter.CLOSE_CURRENT_REQUEST_CODE);

            } else if (isEASEActivity && mShowNextStageDisplayable) {
                intentToStartNewActivity.putExtra("com.garlaro.android.ease.activities.EASEActivity.EXTRA_CLOSE_PARENT", true);
                ((EASEActivity) context).startActivityForResult(intentToStartNewActivity, EASEActivity.NEXT_STAGE_REQUEST_CODE);

            } else {
                context.startActivity(intentToStartNewActivity);
            }

            // An activity marked by scheduleToExit finishes with RESULT_OK once the new screen has
            // been started.
            if (context instanceof BaseActivity && ((BaseActivity) context).isScheduledToExit()) {
                EASEActivity activity = (EASEActivity) context;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            return true;

        } else if (response instanceof Popup) {
            if (context instanceof EASEActivity) {
                EASEActivity activity = (EASEActivity) context;
                // Shown inside the current activity; other context types still get true, so the
                // caller does not load again.
                activity.showGenericPopup(response.getUIGeneration(), ((Popup) response).getTitle(), response.getId());
                if (activity.isScheduledToExit()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }

            return true;

        } else if (response instanceof QuickPopup) {
            if (context instanceof EASEActivity) {
                EASEActivity activity = (EASEActivity) context;
                activity.showQuickPopup(response.getId());
                if (activity.isScheduledToExit()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }

            return true;

        }

        // Reached for null and any displayable type not handled above.
        return false;
    }

    /**
     * The last hook before the launch. msgData is null on the cached path and holds the request
     * parameters when called after a load.
     */
    protected abstract void onPrepareIntent(Intent intentToStartNewActivity, JsonNode msgData);

    /**
     * Receives DisplayableReader's asynchronous results for this executor.
     */
    private DisplayableReader.DisplayableLoaderListner mDisplayableReceiver = new DisplayableReader.DisplayableLoaderListner() {
        @Override
        public void onDisplayableLoaded(JsonNode msgData, String displayableId, Types.Permission permission, String serverName, int requestCode, long timeout) {
            // The loaded displayable is read back from the cache by id, so loading is expected to
            // have cached it.
            Displayable response = DisplayableReader.getCachedDisplayable(displayableId);
            Context context = getContextProvider().getContext();

            // The subclass gets the first chance; otherwise it is shown with login skip disabled
            // and no recovery info.
            if (!handleDisplayable(response)) {
                showDisplayable(context, response, permission, serverName, false, requestCode, null, msgData, timeout);
            }

            // The loader is hidden whether or not the subclass handled the response.
            if (context instanceof EASEActivity) {
                ((EASEActivity) context).hideLoader();
            }
        }

        @Override
        public void onDisplayableLoadingError(ErrorResponse error, boolean isBackgroundRequest) {
            Context context = getContextProvider().getContext();

            if (context instanceof EASEActivity) {
                EASEActivity activity = (EASEActivity) context;
                // A failed load cancels any scheduled exit so the current activity stays open,
                // then hides the loader and reports the error with the background flag the reader
                // passed.
                activity.cancelExit();
                activity.hideLoader();
                activity.handleError(error, isBackgroundRequest, 0);
            }
        }
    };
}
