/*
 * Runs the app-specific actions handed to the base ActionExecutor. It picks a handler by the
 * action's runtime type, and each handler reads the action through getAction() and the current
 * context through the context provider. Payment actions validate the form fields they read and
 * assert encryption keys when those fields need them. They then send init-pay or confirm-pay
 * through the activity's API connector, passing a loader tag. Native-screen actions build an
 * Intent or start a scanner, and the launch paths finish the activity with RESULT_OK when it is
 * scheduled to exit. It also hooks displayable loading: it adds cMessage params built from form
 * fields, copies them into the launching Intent, and claims home-screen widget displayables to
 * update the widget and end its configuration activity.
 */
package com.evtevex.android.data;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.ActionExecutor;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.encryption.EncryptionKeyStorage;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.action.GooglePayInitAction;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.garlaro.android.ease.data.fabric.displayable.Displayable;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.dialog.BaseDialog;
import com.evtevex.android.R;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.activities.ChangePasswordActivity;
import com.evtevex.android.activities.ChangePinActivity;
import com.evtevex.android.activities.OfflineItemsStashActivity;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.activities.UserDataActivity;
import com.evtevex.android.apiclient.CMessageBuilder;
import com.evtevex.android.apiclient.EvteVexApiConnector;
import com.evtevex.android.data.fabric.action.ConfirmPayAction;
import com.evtevex.android.data.fabric.action.InitPayAction;
import com.evtevex.android.data.fabric.action.Przelewy24PayAction;
import com.evtevex.android.data.fabric.action.ShowNativeScreenAction;
import com.evtevex.android.data.fabric.displayable.HomeScreenWidget;
import com.evtevex.android.data.fabric.displayable.MobiparkingAppWidget;
import com.evtevex.android.utils.ScannerUtils;
import com.evtevex.android.widget.homescreen.HomeWidgetProvider;
import com.evtevex.android.widget.homescreen.MobiparkingWidgetProvider;

import io.card.payment.CardIOActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import pl.przelewy24.p24lib.transfer.TransferActivity;
import pl.przelewy24.p24lib.transfer.request.TrnRequestParams;

public class EvteVexActionExecutor extends ActionExecutor {

    public EvteVexActionExecutor(Action action, EASEActivity.ContextProvider contextProvider) {
        super(action, contextProvider);
    }

    @Override
    protected ActionExecutor newInstance(Action action) {
        return new EvteVexActionExecutor(action, getContextProvider());
    }

    @Override
    protected void executeAction(final Action action) {
        // Checks run in this order and the first matching type wins; an action of none of these
        // types does nothing here.
        if (action instanceof InitPayAction) {
            executeInitPayAction(getContextProvider().getContext());
        } else if (action instanceof ConfirmPayAction) {
            executeConfirmPayAction(getContextProvider().getContext());
        } else if (action instanceof ShowNativeScreenAction) {
            executeShowNativeScreenAction(getContextProvider().getContext());
        } else if (action instanceof Przelewy24PayAction) {
            executePrzelewy24PayAction(getContextProvider().getContext());
        } else if (action instanceof GooglePayInitAction) {
            executeGooglePayInitAction(getContextProvider().getContext());
        }
    }

    private void executeGooglePayInitAction(Context context) {
        // Google Pay setup is left entirely to the activity, which receives the typed action.
        GooglePayInitAction gpAction = (GooglePayInitAction) getAction();
        ((BaseActivity) context).processGooglePayInitAction(gpAction);
    }

    private void executePrzelewy24PayAction(Context context) {
        // Only a BaseActivity gets its top view dismissed first; other contexts go straight to
        // building the transfer request.
        if (context instanceof BaseActivity) {
            dismissTopView((BaseActivity) context, false);
        }
        Przelewy24PayAction p24Action = (Przelewy24PayAction) getAction();
        // The action's token and test-mode flag become a Przelewy24 transfer request, with test
        // mode selecting the sandbox.
        TrnRequestParams params = TrnRequestParams.create(p24Action.getToken())
                .setSandbox(p24Action.isTestMode());
        // An IllegalStateException anywhere in this block is swallowed, so nothing is launched and
        // the exit-on-schedule step below is skipped as well.
        try {
            Intent intent = TransferActivity.getIntentForTrnRequest(context, params);
            // Only a ScreenActivity launches the transfer: it is given the success and failure
            // actions and returns the request code used for startActivityForResult. Other contexts
            // build the intent but start nothing.
            if (context instanceof ScreenActivity) {
                int requestCode = ((ScreenActivity) context).setupP24PaymentAction(p24Action.getOnSuccess(), p24Action.getOnFailed());
                ((ScreenActivity) context).startActivityForResult(intent, requestCode);
            }
            // An activity scheduled to exit reports RESULT_OK and finishes right after the launch.
            if (context instanceof BaseActivity && ((BaseActivity) context).isScheduledToExit()) {
                ((BaseActivity) context).setResult(Activity.RESULT_OK);
                ((BaseActivity) context).finish();
            }
        } catch (IllegalStateException e) {
            // can't trigger p24 transfer
        }
    }

    private void executeShowNativeScreenAction(Context context) {
        // Records that the context is a BaseActivity; the scanner cases check it because they cast
        // the context to BaseActivity.
        boolean dismissed = false;
        if (context instanceof BaseActivity) {
            dismissTopView((BaseActivity) context, false);
            dismissed = true;
        }
        // Stays null for cases that start their own screen (scanners, settings) or skip work, so
        // the launch block below runs only when a case set it.
        Intent intent = null;
        Types.Permission permission = ((ShowNativeScreenAction) getAction()).getPermission();
        // Screens not listed here leave intent null, so nothing happens beyond the dismissal.
        switch (((ShowNativeScreenAction) getAction()).getNativeScreen()) {

            case OFFLINE_ITEMS_STASH:
                // Plain activity screens get the optional permission extra before launch.
                intent = new Intent(context, OfflineItemsStashActivity.class);
                addActivityPermission(permission, intent);
                break;

            // The three scanner cases differ only in the scanner type string. CODE_SCANNER takes
            // it from a string resource and the other two from ScannerUtils.ScannerType, and all
            // pass the action's parameters through.
            case CODE_SCANNER:
                if (dismissed) {
                    ScannerUtils.startScanner(
                            (BaseActivity) context,
                            context.getString(R.string.scanner_type),
                            ((ShowNativeScreenAction) getAction()).getParameters());
                }
                break;


            case ATENA_SCANNER:
                if (dismissed) {
                    ScannerUtils.startScanner(
                            (BaseActivity) context,
                            ScannerUtils.ScannerType.ATENA_SCANNER.toString(),
                            ((ShowNativeScreenAction) getAction()).getParameters());
                }
                break;


            case CODE_SCANNER_ZXING:
                if (dismissed) {
                    ScannerUtils.startScanner(
                            (BaseActivity) context,
                            ScannerUtils.ScannerType.ZXING_SCANNER_SIMPLE.toString(),
                            ((ShowNativeScreenAction) getAction()).getParameters());
                }
                break;


            case ACCOUNT_DETAILS:
                intent = new Intent(context, UserDataActivity.class);
                addActivityPermission(permission, intent);
                break;

            case CHANGE_PASSWORD:
                intent = new Intent(context, ChangePasswordActivity.class);
                addActivityPermission(permission, intent);
                break;

            case CHANGE_PIN:
                intent = new Intent(context, ChangePinActivity.class);
                addActivityPermission(permission, intent);
                break;

            // Settings is not a native activity. It is re-run as a ShowDisplayableAction for the
            // screen id in the resources, so intent stays null and the exit check below is
            // skipped.
            case SETTINGS:
                ShowDisplayableAction settingsAction = new ShowDisplayableAction();
                settingsAction.setDisplayableId(context.getString(R.string.EVTEVEX_DEFAULT_SETTINGS_SCREEN_ID));
                reExecute(settingsAction);
                break;

            case CREDIT_CARD_SCANNER:
                // The card scanner is set up only for a ScreenActivity, because its result is
                // routed back through the card-scanner field ids registered below.
                if (context instanceof ScreenActivity) {
                    intent = new Intent(context, CardIOActivity.class);
                    // Card.io is started without its logo, a manual-entry option or a confirmation
                    // screen.
                    intent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
                    intent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
                    intent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);

                    // Expiry is requested only when both target field ids, for month and year, are
                    // non-empty. Example: month "expM" with year "" or missing leaves
                    // shouldRequireExpiry false.
                    boolean shouldRequireExpiry = true;

                    if (TextUtils.isEmpty(((ShowNativeScreenAction) getAction()).getParameters().get("fieldForExpirationMonth")) ||
                            TextUtils.isEmpty(((ShowNativeScreenAction) getAction()).getParameters().get("fieldForExpirationYear"))) {
                        shouldRequireExpiry = false;
                    }

                    if (shouldRequireExpiry) {
                        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                    }

                    ((ScreenActivity) context).blockNextRefresh();
                }
                break;
        }

        if (intent != null) {
            // The card scanner goes through startActivityForResult with the request code the
            // activity returns after receiving the three target field ids. Every other intent is a
            // plain startActivity.
            if (((ShowNativeScreenAction) getAction()).getNativeScreen() == com.evtevex.android.data.fabric.Types.NativeScreen.CREDIT_CARD_SCANNER && context instanceof ScreenActivity) {
                ScreenActivity activity = (ScreenActivity) context;

                int requestCode = activity.setupCardScannerFieldIds(
                        ((ShowNativeScreenAction) getAction()).getParameters().get("fieldForCardNumber"),
                        ((ShowNativeScreenAction) getAction()).getParameters().get("fieldForExpirationMonth"),
                        ((ShowNativeScreenAction) getAction()).getParameters().get("fieldForExpirationYear"));

                activity.startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }

            // Same exit rule as in the Przelewy24 path, applied only after an intent was started.
            if (context instanceof BaseActivity && ((BaseActivity) context).isScheduledToExit()) {
                ((BaseActivity) context).setResult(Activity.RESULT_OK);
                ((BaseActivity) context).finish();
            }
        }
    }

    /**
     * A null permission adds no extra; otherwise the enum's toString() is stored under a fixed
     * extra key.
     */
    private void addActivityPermission(Types.Permission permission, Intent intent) {
        if (permission != null) {
            intent.putExtra("com.evtevex.android.activities.EXTRA_ACTIVITY_PERMISSION", permission.toString());
        }
    }

    /**
     * Validation covers only the widgets named in getSourcesForFields(). When that map is null or
     * empty, both the list and the array stay null and are passed on as null.
     */
    private void executeConfirmPayAction(final Context context) {
        final ConfirmPayAction action = (ConfirmPayAction) getAction();

        String[] dataSources = null;
        ArrayList<String> dataSourceWidgetIds = null;
        if (action.getSourcesForFields() != null
                && action.getSourcesForFields().size() > 0) {
            // The map's values are widget ids: the list feeds the validator and the array copy
            // feeds the encryption checks.
            dataSourceWidgetIds = new ArrayList<>(action.getSourcesForFields().values());
            dataSources = dataSourceWidgetIds.toArray(new String[dataSourceWidgetIds.size()]);
        }

        if (context instanceof BaseActivity) {
            final BaseActivity activity = ((BaseActivity) context);
            final String credentialsArg;
            // The credentials value is read now, before any asynchronous key check, from the
            // widget named by the credentials source. Any view that is not a FormFieldWidget, or
            // no view at all, gives null.
            View credentialsDataSource = activity.findViewById(BaseActivity.convertStringToWidgetViewId(action
                    .getCredentialsDataSource()));
            if (credentialsDataSource instanceof FormFieldWidget)
                credentialsArg = ((FormFieldWidget) credentialsDataSource).getValue();
            else
                credentialsArg = null;

            // Only a ScreenActivity supplies a cMessage; from other activities the confirm call
            // gets null.
            final ObjectNode cMsgArg;
            if(context instanceof ScreenActivity)
                cMsgArg = ((ScreenActivity) context).getCMessage();
            else
                cMsgArg = null;

            activity.getFormFieldValidator().validateFields(activity.getRegisteredFields(), dataSourceWidgetIds);
            // Invalid fields go to handleValidationError. Valid fields confirm at once, or, when
            // encryption is needed, only after the keys are asserted.
            if (activity.getFormFieldValidator().areFieldsValid()) {
                if (EncryptionKeyStorage.getInstance().fieldsNeedEncryption(activity, dataSources)) {
                    EncryptionKeyStorage.getInstance().assertEncryptionKeys(activity, dataSources, new EncryptionKeyStorage.OnEncryptionKeyAssertedListener() {
                        @Override
                        public void onKeysAsserted() {
                            // The callback can arrive later, so it fetches the current context
                            // from the provider again rather than using the captured activity, and
                            // drops the result if that context is no longer a BaseActivity.
                            if (getContextProvider().getContext() instanceof BaseActivity) {
                                BaseActivity activity = ((BaseActivity) getContextProvider().getContext());
                                performConfirmPayAction(activity, credentialsArg, cMsgArg, action);
                            }
                        }
                        @Override
                        public void onKeysAssertFailure(ErrorResponse error) {
                            // Key failures reach handleError only on an EASEActivity; any other
                            // context drops the error.
                            Context context = getContextProvider().getContext();
                            if (context instanceof EASEActivity) {
                                ((EASEActivity) context).handleError(error, false, 0);
                            }
                        }
                    });
                } else {
                    performConfirmPayAction(activity, credentialsArg, cMsgArg, action);
                }
            } else {
                activity.handleValidationError();
            }
        }
    }

    private void performConfirmPayAction(BaseActivity activity, String credentialsData, ObjectNode cMsg, ConfirmPayAction action) {
        // Credentials and cMessage are the values captured before validation, not re-read here.
        EvteVexApiConnector connector = activity.getEvteVexApiConnector();
        String tag = activity.showLoader(activity.getResources().getString(R.string.loader_text_confirm_pay), true, Types.ProgressType.MONEY_TRANSFER);
        // The reply goes to the activity, bound under NEXT_STAGE_REQUEST_CODE, whose onSuccess and
        // onError receive it with the procedure code CONFIRM_PAY; init pay is sent the same way.
        connector.confirmPay(activity, credentialsData, action.getPaymentReference(), action, cMsg, tag, EASEActivity.NEXT_STAGE_REQUEST_CODE);
    }

    /**
     * Unlike confirm pay, validation here covers the cMsgData fields and all getSourcesForFields
     * values. It also covers the amount, user-message and supplier ids, each only when a view with
     * that id exists. For example, a literal amount with no matching view is not validated.
     */
    private void executeInitPayAction(Context context) {
        final InitPayAction action = (InitPayAction) getAction();

        if (context instanceof BaseActivity) {
            ArrayList<String> dataSourceWidgetIds = new ArrayList<>();

            if(action.getcMsgData() != null)
                dataSourceWidgetIds.addAll(Arrays.asList(action.getcMsgData()));

            final BaseActivity activity = ((BaseActivity) context);

            if(activity.findViewById(BaseActivity.convertStringToWidgetViewId(action.getMoneyAmountData())) != null)
                dataSourceWidgetIds.add(action.getMoneyAmountData());

            if(activity.findViewById(BaseActivity.convertStringToWidgetViewId(action.getUserMessageData())) != null)
                dataSourceWidgetIds.add(action.getUserMessageData());

            if(activity.findViewById(BaseActivity.convertStringToWidgetViewId(action.getSupplierId())) != null)
                dataSourceWidgetIds.add(action.getSupplierId());

            if (action.getSourcesForFields() != null) {
                dataSourceWidgetIds.addAll(action.getSourcesForFields().values());
            }

            // Array copy of the same ids for the encryption check.
            final String[] dataSources = dataSourceWidgetIds.toArray(new String[dataSourceWidgetIds.size()]);

            activity.getFormFieldValidator().validateFields(activity.getRegisteredFields(), dataSourceWidgetIds);
            if (activity.getFormFieldValidator().areFieldsValid()) {
                if (EncryptionKeyStorage.getInstance().fieldsNeedEncryption(activity, dataSources)) {
                    EncryptionKeyStorage.getInstance().assertEncryptionKeys(activity, dataSources, new EncryptionKeyStorage.OnEncryptionKeyAssertedListener() {
                        @Override
                        public void onKeysAsserted() {
                            // Re-reads the context from the provider, as the callback may run
                            // after the original activity is gone.
                            Context context = getContextProvider().getContext();
                            if (context instanceof BaseActivity) {
                                BaseActivity activity = ((BaseActivity) context);
                                performInitPay(activity, action);
                            }
                        }
                        @Override
                        public void onKeysAssertFailure(ErrorResponse error) {
                            // Here a key failure is handled only when the current context is a
                            // BaseActivity.
                            Context context = getContextProvider().getContext();
                            if (context instanceof BaseActivity) {
                                ((BaseActivity) context).handleError(error,false, 0);
                            }
                        }
                    });
                } else {
                    performInitPay(activity, action);
                }
            } else {
                activity.handleValidationError();
            }
        }
    }

    /**
     * Every value is resolved at send time, after any key assertion, from the current widgets:
     * first the cMessage from the cMsgData fields, then supplier, user message and amount.
     */
    private void performInitPay(BaseActivity activity, InitPayAction action) {
        EvteVexApiConnector connector = activity.getEvteVexApiConnector();

        CMessageBuilder cMsgBuilder = new CMessageBuilder();
        cMsgBuilder.setContext(activity);
        cMsgBuilder.setData(action.getcMsgData());
        cMsgBuilder.setPrefixes(action.getcMsgPrefixes());
        cMsgBuilder.setProductCode(action.getProductCode());
        ObjectNode cMessage = cMsgBuilder.buildMessage();

        String supplierId = action.getSupplierId();

        // A supplier id made only of digits, optionally after "phone:", is sent as it is. Example:
        // "phone:123" or "42" passes unchanged. Any other string is looked up as a widget id and
        // replaced by that FormFieldWidget's value, or kept if no such widget exists.
        if(supplierId != null && !supplierId.matches("^(phone:)?\\d+$")) {
            View supplierIdSource = activity.findViewById(BaseActivity.convertStringToWidgetViewId(supplierId));
            if (supplierIdSource instanceof FormFieldWidget) {
                supplierId = ((FormFieldWidget) supplierIdSource).getValue();
            }
        }

        // User message and amount take the widget value when the id names a FormFieldWidget, and
        // otherwise the raw action string.
        View userMessageSource = activity.findViewById(BaseActivity.convertStringToWidgetViewId(action.getUserMessageData()));
        String userMessage;
        if (userMessageSource instanceof FormFieldWidget) {
            userMessage = ((FormFieldWidget) userMessageSource).getValue();
        } else {
            userMessage = action.getUserMessageData();
        }

        View moneyAmountSource = activity.findViewById(BaseActivity.convertStringToWidgetViewId(action.getMoneyAmountData()));

        // Example: "1500" gives 1500, while "15.00", empty or null text throws
        // NumberFormatException and leaves amount at 0, which is still sent.
        long amount = 0;
        try {
            if(moneyAmountSource instanceof FormFieldWidget)
                amount = Long.parseLong(((FormFieldWidget) moneyAmountSource).getValue());
            else
                amount = Long.parseLong(action.getMoneyAmountData());
        } catch(NumberFormatException e) {
            // amount stays 0 when it can't be parsed
        }

        BaseDialog dialogLoader = activity.showNonCancelableDialogLoader(activity.getResources().getString(R.string.loader_text_loading));
        String tag = null;
        // Without a dialog the tag stays null and initPay is still called.
        if (dialogLoader != null) {
            tag = dialogLoader.getTag();
        }

        connector.initPay(activity, supplierId, userMessage, amount, action, cMessage, tag, EASEActivity.NEXT_STAGE_REQUEST_CODE);
    }

    @Override
    protected void onPrepareLoadDisplayableParams(Context context, ObjectNode params, ShowDisplayableAction action) {
        if(context instanceof BaseActivity) {
            String[] dataSourceFieldIds = action.getcMsgData();
            String[] dataSourcePrefixes = action.getcMsgPrefixes();

            ObjectNode cMessage = null;
            // A cMessage is built only when both field ids and prefixes are set, and added only
            // when params exists. It is stored twice: converted to the old format as cMessage and
            // unchanged as cMessageNew.
            if(dataSourceFieldIds != null && dataSourcePrefixes != null) {
                CMessageBuilder cMsgBuilder = new CMessageBuilder();
                cMsgBuilder.setContext((BaseActivity) context);
                cMsgBuilder.setData(dataSourceFieldIds);
                cMsgBuilder.setPrefixes(dataSourcePrefixes);
                cMessage = cMsgBuilder.buildMessage();
            }

            if(cMessage != null && params != null) {
                params.put("cMessage", CMessageBuilder.convertToOldCMessage(cMessage));
                params.put("cMessageNew", cMessage);
            }
        }
    }

    @Override
    protected boolean shouldLoadDisplayableAsNextState(ShowDisplayableAction action) {
        // Loads as the next state only when both cMsg arrays are set and closeCurrent is
        // Boolean.TRUE; a null closeCurrent counts as false.
        return action.getcMsgData() != null && action.getcMsgPrefixes() != null && action.getCloseCurrent() == Boolean.TRUE;
    }

    @Override
    protected void onPrepareIntent(Intent intent, JsonNode params) {
        // Only cMessageNew is forwarded, as a JSON string extra for ScreenActivity; the old-format
        // cMessage stays in params. The cast expects the ObjectNode that
        // onPrepareLoadDisplayableParams stores there.
        ObjectNode cMessageNew = null;
        if(params != null) {
            cMessageNew = (ObjectNode) params.get("cMessageNew");
        }
        if(cMessageNew != null) {
            try {
                String cMsgAsString = JsonMapperProvider.getJsonMapper().writeValueAsString(cMessageNew);
                intent.putExtra("com.evtevex.android.activities.ScreenActivity.EXTRA_CMESSAGE", cMsgAsString);
            } catch (IOException e) {
                // the extra is left out when serialization fails
            }
        }
    }

    @Override
    protected boolean handleDisplayable(Displayable displayable) {
        // Claims both widget displayable types whether or not the context is configuring a widget.
        // Other displayables return false and are left to the caller.
        if(displayable instanceof HomeScreenWidget || displayable instanceof MobiparkingAppWidget) {
            Context context = getContextProvider().getContext();
            if (context instanceof IDisplayableActivityAdapter) {
                IDisplayableActivityAdapter adapter = (IDisplayableActivityAdapter) context;
                // Only in widget-configure mode is the widget drawn and its displayable id saved.
                // The activity then returns RESULT_OK with EXTRA_APPWIDGET_ID, the result an
                // app-widget host expects from a configuration activity.
                if (adapter.isHomeScreenWidgetConfigure()) {
                    int widgetId = adapter.getAppWidgetId();
                    handleAppWidgetUpdate(context, displayable, widgetId);

                    Intent result = new Intent();
                    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                    if (context instanceof EASEActivity) {
                        ((EASEActivity) context).setResult(Activity.RESULT_OK, result);
                        ((EASEActivity) context).finish();
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static void handleAppWidgetUpdate(Context context, Displayable displayable, int appWidgetId) {
        // Each widget type has its own provider, and in both branches the widget is drawn before
        // the displayable id is stored under the widget id.
        if(displayable instanceof HomeScreenWidget) {
            HomeWidgetProvider.updateWidget(context, appWidgetId, (HomeScreenWidget) displayable);
            HomeWidgetProvider.saveWidgetDisplayableId(context, appWidgetId, displayable.getId());
        } else if(displayable instanceof MobiparkingAppWidget) {
            MobiparkingWidgetProvider.updateWidget(context, appWidgetId, (MobiparkingAppWidget) displayable);
            MobiparkingWidgetProvider.saveWidgetIds(context, appWidgetId, displayable.getId());
        }
    }
}
