/*
 * Builds and sends the client's JSON API calls. Each public call method wraps an anonymous
 * ApiRequestExecutor: its getRequestData assembles the request body, configure gives it the
 * procedure name and a set of flags, and execute runs it with one of the numeric API codes below
 * plus the caller's request code and tag. Login carries the most data. Besides credentials it
 * packs device, install and display data and appends getLayoutsSet, getOfflineItems and optionally
 * getPagingData as additional requests. The getOfflineItems reply comes back through
 * processAdditionalResponse into OfflineItemsController. generateDeviceInfo builds a DeviceInfo on
 * first use and keeps it in a static field shared by every instance, refreshing only a few
 * volatile fields on later calls.
 */
package com.evtevex.android.apiclient;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.FirebaseData;
import com.garlaro.android.ease.data.GeoLocationProvider;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.DeviceInfo;
import com.garlaro.android.ease.data.fabric.GAData;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.net.ApiRequestExecutor;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.utils.LocaleOverrider;
import com.garlaro.android.ease.utils.SettingsManager;
import com.evtevex.android.R;
import com.evtevex.android.activities.BaseActivity;
import com.evtevex.android.crashlytics.SCCrashlytics;
import com.evtevex.android.data.fabric.action.ConfirmPayAction;
import com.evtevex.android.data.fabric.action.InitPayAction;
import com.evtevex.android.data.fabric.offline.OfflineItemId;
import com.evtevex.android.data.fabric.theater.MovieTheaterSeat;
import com.evtevex.android.data.internal.profile.UserAddressProfile;
import com.evtevex.android.fcm.FirebaseRegistrationTokenProvider;
import com.evtevex.android.offline.OfflineItemsController;
import com.evtevex.android.utils.CampaignIntentParser;
import com.evtevex.android.utils.SHA1;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

/**
 * Helpers such as getContext, getRequestUrl, getCredentialsManager, getProcedureCallStatsCache,
 * resolveDataForFields and resolveSourcesForFields come from ApiConnector. Every executor is
 * configured with this instance as its first argument.
 */
public class EvteVexApiConnector extends ApiConnector {

    /**
     * API codes passed as the first argument of execute, one per procedure, so the caller can tell
     * responses apart. This group covers account, payment and offline calls; the values are unique
     * but not in call order.
     */
    public static final int LOGIN = 2012;
    public static final int ACTIVATION_PHRASE_REQUEST = 2001;
    public static final int CHANGE_PASSWORD = 2003;
    public static final int CHANGE_PIN = 2004;
    public static final int CONFIRM_PAY = 2005;
    public static final int GET_ACCOUNT_INFO = 2007;
    public static final int GET_ENCRYPTION_KEY = 2009;
    public static final int INIT_PAY = 2011;
    public static final int LOGOUT = 2013;
    public static final int SELF_REGISTER = 2014;
    public static final int FORGOT_PASSWORD = 2018;
    public static final int GET_OFFLINE_ITEMS = 2019;
    public static final int GET_PAYMENT_STATUS = 2020;

    /**
     * API codes for the address profile calls; they share the 2001–2020 range with the group above
     * and must stay distinct from it.
     */
    public static final int ADD_ADDRESS_PROFILE = 2002;
    public static final int DELETE_ADDRESS_PROFILE = 2006;
    public static final int UPDATE_ADDRESS_PROFILE = 2015;
    public static final int GET_USER_PROFILES = 2010;

    /**
     * API codes for the two movie theater seat calls, used only with the executors built in
     * getMovieTheaterSeats and bookMovieTheaterSeat.
     */
    public static final int GET_MOVIE_THEATER_SEATS = 2016;
    public static final int BOOK_MOVIE_THEATER_SEAT = 2017;

    /**
     * Compared with equalsIgnoreCase in processSpecialDataSources, so a source written as
     * "DEVICEID" or "DeviceId" also matches.
     */
    public static final String SPECIAL_DATA_SRC_DEVICE_ID = "deviceId";
    /**
     * Set only by the one-argument constructor and read only by generateGAData for campaign data.
     * In confirmPay and initPay a parameter of the same name shadows it, so those methods use the
     * passed EASEActivity instead.
     */
    private BaseActivity baseActivity;

    private static class Agreements {
        @JsonProperty("MARKETING_AGREEMENT_EVTEVEX")
        private boolean marketing;

        @JsonProperty("MARKETING_AGREEMENT_OTHER")
        private boolean contractors;

        /**
         * Takes primitive booleans, while selfRegister passes Boolean objects, so a null consent
         * would fail on unboxing whenever agreements are sent.
         */
        Agreements(boolean marketing, boolean contractors) {
            this.marketing = marketing;
            this.contractors = contractors;
        }
    }


    /**
     * Listener ids are offsets from this base, giving 11001 for init pay, 11002 for account info,
     * 11003 for the offline items controller and 11004 for the order token.
     */
    private static final int RESPONSE_LISTENER_IDS_BASE = 11000;
    public static final int SCREEN_ACTIVITY_INIT_PAY_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 1;
    public static final int SCREEN_ACTIVITY_GET_ACCOUNT_INFO_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 2;

    public static final int OFFLINE_ITEMS_CONTROLLER_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 3;

    public static final int GOOGLE_PAY_ORDER_TOKEN_RESPONSE_LISTENER_ID = RESPONSE_LISTENER_IDS_BASE + 4;

    /**
     * With this constructor the GA data built at login can carry campaign values parsed from the
     * activity's launching intent.
     */
    public EvteVexApiConnector(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * Leaves baseActivity null, so generateGAData sends null campaign medium, source and campaign.
     */
    public EvteVexApiConnector() {
    }

    /**
     * Sends the "loginUser" procedure. The body is built lazily in getRequestData, so device,
     * Firebase, layout and offline state are read when the executor asks for it, not when login is
     * called.
     */
    public void login(final Context context, final String userId, final String userPassword, final String externalPartnerId, final String externalClientId, final String captchaText, String requestTag, int requestCode) {
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {

                // Application type, app type and generation come from string resources, so each
                // build flavor reports its own values.
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("evteVexId", userId);
                data.put("credentials", userPassword);
                data.put("applicationType", context.getResources().getString(R.string.APPLICATION_TYPE));
                data.put("captchaText", captchaText);
                data.put("appType", context.getResources().getString(R.string.APP_TYPE));
                data.put("appGeneration", context.getResources().getString(R.string.GENERATION));
                data.put("externalPartnerId", externalPartnerId);
                data.put("externalClientId", externalClientId);

                // Firebase data is added only when the token provider already holds it; otherwise
                // the key is left out rather than sent as null.
                FirebaseData firebaseData = FirebaseRegistrationTokenProvider.getFirebaseData();
                if (firebaseData != null) {
                    data.put("firebaseData", JsonMapperProvider.getJsonMapper().convertValue(firebaseData, JsonNode.class));
                }

                // GA data is converted from the GAData object to a JSON tree, so its field names
                // follow how GAData is mapped by Jackson.
                data.put("gaData", JsonMapperProvider.getJsonMapper().convertValue(generateGAData(userId), JsonNode.class));

                // Reading the device id from TelephonyManager can throw SecurityException without
                // the phone permission. That case is logged through SCCrashlytics and sent as an
                // empty string; other exceptions are not caught here.
                String imei;
                try {
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    imei = manager.getDeviceId();
                } catch (SecurityException e) {
                    SCCrashlytics.logException(e);
                    imei = "";
                }
                // Here the raw manufacturer and model are joined unchanged, unlike getDeviceModel,
                // which uppercases them and drops a repeated manufacturer prefix.
                String deviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

                // The device id is available only when the credentials manager is an
                // EvteVexCredentialsManager; otherwise it stays null and both the install code and
                // the top-level deviceId are skipped.
                String androidId;
                if (getCredentialsManager() instanceof EvteVexCredentialsManager) {
                    androidId = ((EvteVexCredentialsManager) getCredentialsManager()).getDeviceId();
                } else {
                    androidId = null;
                }

                ObjectNode installData = JsonMapperProvider.getJsonMapper().createObjectNode();
                installData.put("imei", imei);
                installData.put("factoryModel", deviceModel);
                // The install code is added only when all three hold: a device id exists, isRooted
                // finds none of its signs, and the app carries a system or updated-system flag.
                if (androidId != null && !isRooted() && isPreinstalled(context)) {
                    // Picks six random positions from 1 to 15, possibly repeating. Each position
                    // is written as a single hex digit and the character at position minus one is
                    // taken from the device id, so the id must be at least 15 characters long.
                    // Example: positions 3, 10, 15, 1, 7, 12 give the digits "3af17c" and the
                    // characters at indexes 2, 9, 14, 0, 6, 11.
                    int randomElementsCount = 6;
                    Random rand = new Random();
                    int[] positionsToRemove = new int[randomElementsCount];
                    StringBuilder symbolPositions = new StringBuilder();
                    StringBuilder androidIdChars = new StringBuilder();
                    for(int i=0; i<randomElementsCount; i++) {
                        positionsToRemove[i] = 1 + rand.nextInt(15);
                        symbolPositions.append(Integer.toHexString(positionsToRemove[i]));
                        androidIdChars.append(androidId.charAt(positionsToRemove[i] - 1));
                    }

                    // The result is the six hex digits, an underscore, then the six picked
                    // characters, for example "3af17c_" followed by six characters, 13 in all.
                    String installCode = symbolPositions.toString() + "_" + androidIdChars.toString();
                    installData.put("installCode", installCode);
                }
                data.put("installData", installData);

                // Sent again at the top level, apart from installData, whenever the credentials
                // manager is an EvteVexCredentialsManager, whatever the root and preinstall checks
                // say.
                if (getCredentialsManager() instanceof EvteVexCredentialsManager) {
                    data.put("deviceId", ((EvteVexCredentialsManager) getCredentialsManager()).getDeviceId());
                }

                // If the package lookup fails, applicationVersion is simply omitted from the body.
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    data.put("applicationVersion", info.versionName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Noop
                }

                // When login runs from a BaseActivity, the current display size is stored under
                // the SettingsManager keys so later calls from other contexts, and getDisplayWidth
                // and getDisplayHeight, can reuse it.
                SettingsManager settingsManager = new SettingsManager(context, null);
                if (context instanceof BaseActivity) {
                    Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
                    settingsManager.set("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_WIDTH", display.getWidth());
                    settingsManager.set("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_HEIGHT", display.getHeight());
                    data.put("displaySize", "" + display.getWidth() + "x" + display.getHeight());
                } else {
                    int lastKnownWidth = settingsManager.getInt("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_WIDTH", 0);
                    int lastKnownHeight = settingsManager.getInt("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_HEIGHT", 0);
                    // Stored values default to 0, so displaySize is left out unless both a width
                    // and a height were saved earlier.
                    if (lastKnownWidth > 0 && lastKnownHeight > 0) {
                        data.put("displaySize", "" + lastKnownWidth + "x" + lastKnownHeight);
                    }
                }

                // we want to additionally call getLayoutsSet
                LayoutCollection.getInstance(getContext()).loadFromMemory();
                // loadFromMemory runs first so the version number reflects the stored layouts; the
                // server can then compare it with its own set.
                int layoutsVersion = LayoutCollection.getInstance(getContext()).getVersionNumber();
                // Each additional request is an ordinary body plus a procedureName key that tells
                // the server which procedure it belongs to.
                ObjectNode getLayoutsSetNode = generateGetLayoutsSetRequest(layoutsVersion);
                getLayoutsSetNode.put("procedureName", "getLayoutsSet");

                // send offline updates requests
                ObjectNode getOfflineItems = generateGetOfflineItemsRequest();
                getOfflineItems.put("procedureName", "getOfflineItems");

                // Additional requests go out in the order getLayoutsSet, getOfflineItems and, when
                // configured, getPagingData; the getOfflineItems reply is handled by
                // processAdditionalResponse.
                ArrayNode additionalRequests = JsonMapperProvider.getJsonMapper().createArrayNode();
                additionalRequests.add(getLayoutsSetNode);
                additionalRequests.add(getOfflineItems);

                ObjectNode getPagingData = null;
                // getPagingData is appended only when the resource string is non-empty, so a build
                // can turn it off by leaving the string blank.
                String defaultPagingDataId = getContext().getString(R.string.EVTEVEX_DEFAULT_LOGIN_ADDITIONAL_REQUEST_PAGING_DATA_ID);
                if (!TextUtils.isEmpty(defaultPagingDataId)) {
                    getPagingData = JsonMapperProvider.getJsonMapper().createObjectNode();
                    getPagingData.put("procedureName", "getPagingData");
                    getPagingData.put("pagingDataId", defaultPagingDataId);
                }

                if (getPagingData != null) {
                    additionalRequests.add(getPagingData);
                }

                data.put("additionalRequests", additionalRequests);

                return data;
            }
        };

        // Unlike the other calls, login passes false for the third flag and true for the last; the
        // procedure name is "loginUser".
        executor.configure(this, getContext().getResources(), getRequestUrl(), "loginUser", false, false, false, true);
        executor.execute(LOGIN, requestCode, requestTag);
    }

    /**
     * Builds the GA data for login. The user id is passed through SHA1.ecnode and stored as
     * gaUserId, and the client id is always an empty string.
     */
    private GAData generateGAData(String userId) {
        String gaUserId = SHA1.ecnode(userId);

        //campaign data
        String campaignMedium = null;
        String campaignSource = null;
        String campaign = null;
        // Campaign values are read only when an activity was given to the constructor; otherwise
        // all three stay null.
        if (baseActivity != null) {
            CampaignIntentParser.CampaignData campaignData =
                    new CampaignIntentParser(baseActivity).parse(baseActivity.getIntent());

            campaignMedium = campaignData.medium;
            campaignSource = campaignData.source;
            campaign = campaignData.campaign;
        }

        GAData ga = new GAData();
        ga.gaClientId = "";
        ga.gaUserId = gaUserId;
        ga.campaignMedium = campaignMedium;
        ga.campaignSource = campaignSource;
        ga.campaign = campaign;

        return ga;
    }

    /**
     * Returns true on the first match, in this order: test-keys build tags, a Superuser.apk file,
     * then any "which su" command that exits with code 0.
     */
    private static boolean isRooted() {
        // Build.TAGS may be null on some builds, so it is checked before contains is called.
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            // Any exception from the file check is swallowed so the command checks below still
            // run.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e1) {
            // ignore
        }
        // The three paths are tried in turn and stop at the first success, so a device without the
        // first path still reaches the plain "which su" lookup.
        return canExecuteCommand("/system/xbin/which su") ||
                canExecuteCommand("/system/bin/which su") ||
                canExecuteCommand("which su");
    }

    /**
     * This counts a command as run only when its process exits with code 0. The output is never
     * read.
     */
    private static boolean canExecuteCommand(String command) {
        // waitFor blocks until the child process ends. A missing binary (an IOException from exec)
        // or an interrupted wait lands in the catch and counts as not run.
        boolean executedSuccesfully;
        try {
            Process process = Runtime.getRuntime().exec(command);
            executedSuccesfully = process.waitFor() == 0;
        } catch (Exception e) {
            executedSuccesfully = false;
        }
        return executedSuccesfully;
    }

    /**
     * Returns true when either the system flag or the updated-system flag is set in the app's
     * ApplicationInfo flags. Both are single positive bits, so a result above zero means the bit
     * is present.
     */
    private static boolean isPreinstalled(Context context) {
        final int SYSTEM = ApplicationInfo.FLAG_SYSTEM;
        final int UPDATED_SYSTEM = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        boolean systemApp = (context.getApplicationInfo().flags & SYSTEM) > 0;
        boolean updatedSystemApp = (context.getApplicationInfo().flags & UPDATED_SYSTEM) > 0;
        return systemApp || updatedSystemApp;
    }

    /**
     * Reads a property through the hidden SystemProperties.get by reflection. Any failure, such as
     * the class or method being absent, leaves the result null.
     */
    private static String getRILSerialNumber() {
        String ril_serialno = null;
        try
        {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            ril_serialno = (String) get.invoke(null, new String("ril.serialnumber"));
        }
        catch (Exception e)
        {

        }
        return ril_serialno;
    }

    /**
     * Same reflection lookup as getRILSerialNumber for another property key; it returns null on
     * any exception.
     */
    private static String getSalesCodeValue() {
        String salesCode = null;
        try
        {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            salesCode = (String) get.invoke(null, new String("ro.csc.sales_code"));
        }
        catch (Exception e)
        {

        }
        return salesCode;
    }

    /**
     * Used only by login for its getOfflineItems additional request. It carries an empty "ids"
     * array, unlike getOfflineItems, which fills the array from its argument.
     */
    protected ObjectNode generateGetOfflineItemsRequest() {
        ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
        data.putArray("ids");

        return data;
    }

    /**
     * Replies to getOfflineItems go to OfflineItemsController; every other procedure name,
     * including getLayoutsSet and getPagingData, falls through to ApiConnector.
     */
    @Override
    public void processAdditionalResponse(String procedureName, JsonNode additionalRequest, JsonNode additionalResponse) {
        if ("getOfflineItems".equals(procedureName)) {
            OfflineItemsController.getInstance(getContext()).retrieveItemsFromResponse(additionalResponse);
        } else {
            super.processAdditionalResponse(procedureName, additionalRequest, additionalResponse);
        }
    }

    /**
     * Static, so the DeviceInfo built by the first call on any instance is returned, and further
     * modified, by every later call on all instances.
     */
    private static DeviceInfo sDeviceInfo;
    @Override
    public DeviceInfo generateDeviceInfo() {
        PackageInfo info;
        Context context = getContext();

        // Fields set inside this block are computed once only. Rooting, screen lock, version and
        // device id therefore reflect the state at first call, not the current one.
        if (sDeviceInfo == null) {
            sDeviceInfo = new DeviceInfo();
            sDeviceInfo.setBranding(context.getResources().getString(R.string.APP_TYPE));
            sDeviceInfo.setDeviceModel(getDeviceModel());

            SettingsManager settingsManager = new SettingsManager(context, null);
            // These helpers store the size when the context is a BaseActivity and otherwise read
            // the stored value, giving 0 if none was ever saved.
            int width = getDisplayWidth(context, settingsManager);
            int height = getDisplayHeight(context, settingsManager);

            sDeviceInfo.setDisplayWidth(width);
            sDeviceInfo.setDisplayHeight(height);
            sDeviceInfo.setGeneration(context.getResources().getString(R.string.GENERATION));
            sDeviceInfo.setOsVersion(android.os.Build.VERSION.RELEASE);
            sDeviceInfo.setPlatform(context.getResources().getString(R.string.APPLICATION_TYPE));
            sDeviceInfo.setIsRooted(isRooted());
            KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            // isDeviceSecure exists only from Android M onward; older versions fall back to
            // isKeyguardSecure.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                sDeviceInfo.setIsScreenLock(keyguardManager.isDeviceSecure());
            } else {
                sDeviceInfo.setIsScreenLock(keyguardManager.isKeyguardSecure());
            }
            // Both property values may be null when the reflection lookup fails.
            sDeviceInfo.setCSCSalesCode(getSalesCodeValue());
            sDeviceInfo.setRILSerialNumber(getRILSerialNumber());

            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sDeviceInfo.setVersion(info.versionName);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Noop
            }

            // Unlike login, this path never leaves the device id null, because it falls back to a
            // new EvteVexCredentialsManager.
            String androidId;
            if (getCredentialsManager() instanceof EvteVexCredentialsManager) {
                androidId = ((EvteVexCredentialsManager) getCredentialsManager()).getDeviceId();
            } else {
                // Without a EvteVexCredentialsManager, a new one is built from the context just to
                // read the device id, so deviceId is never left unset.
                androidId = new EvteVexCredentialsManager(context).getDeviceId();
            }

            sDeviceInfo.setDeviceId(androidId);
        }

        // refresh position each time
        sDeviceInfo.setPosition(GeoLocationProvider.getLastKnownGeoPosition(getContext()));

        // Operator name and language are reread on every call and overwrite the cached values, so
        // they follow network and locale changes.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = manager.getNetworkOperatorName();
        sDeviceInfo.setNetworkOperatorName(operatorName);
        sDeviceInfo.setLanguage(LocaleOverrider.getCurrentLanguage(context));

        // The app store source is a fixed string, set on each call.
        sDeviceInfo.setAppStoreSource("google-play");

        return sDeviceInfo;
    }

    /**
     * Returns the live display width and saves it when the context is a BaseActivity. Otherwise it
     * returns the saved width, or 0 if none was ever stored.
     */
    private static int getDisplayWidth(Context context, SettingsManager settingsManager) {
        int width = 0;
        if (context instanceof BaseActivity) {
            Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
            settingsManager.set("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_WIDTH", display.getWidth());
            width = display.getWidth();
        } else {
            width = settingsManager.getInt("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_WIDTH", 0);
        }
        return width;
    }

    /**
     * Height counterpart of getDisplayWidth, using the DISPLAY_HEIGHT key with the same
     * store-or-read rule and the same 0 default.
     */
    private static int getDisplayHeight(Context context, SettingsManager settingsManager) {
        int height = 0;
        if (context instanceof BaseActivity) {
            Display display = ((BaseActivity) context).getWindowManager().getDefaultDisplay();
            settingsManager.set("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_HEIGHT", display.getHeight());
            height = display.getHeight();
        } else {
            height = settingsManager.getInt("com.garlaro.android.ease.utils.SettingsManager.DISPLAY_HEIGHT", 0);
        }
        return height;
    }

    /**
     * Avoids repeating the manufacturer. With manufacturer "Acme" and model "Acme X1" the result
     * is "ACME X1"; with model "X1" it is "ACME X1" too. startsWith is case-sensitive, so "ACME
     * X1" with manufacturer "Acme" gives "ACME ACME X1".
     */
    private static String getDeviceModel() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model.toUpperCase();
        }
    }

    /**
     * Sends the "activationPhraseRequest" procedure with the current language as locale. It uses
     * the same flag set as forgotPassword, with the third flag false.
     */
    public void activationPhraseRequest(final String evteVexId, final String externalPartnerId, final String externalClientId, final String captchaText, String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();

                // All four caller values are put as given, whatever they hold; nothing here checks
                // them.
                data.put("evteVexId", evteVexId);
                data.put("captchaText", captchaText);
                data.put("externalPartnerId", externalPartnerId);
                data.put("externalClientId", externalClientId);
                data.put("locale", LocaleOverrider.getCurrentLanguage(getContext()));
                // As in login, the device id is added only when the credentials manager is an
                // EvteVexCredentialsManager.
                if (getCredentialsManager() instanceof EvteVexCredentialsManager) {
                    data.put("deviceId", ((EvteVexCredentialsManager) getCredentialsManager()).getDeviceId());
                }

                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "activationPhraseRequest", false, false, false, false);
        executor.execute(ACTIVATION_PHRASE_REQUEST, requestCode, requestTag);
    }

    /**
     * Sends every field of the profile, including the private and default booleans, under the same
     * keys that updateAddressProfile uses.
     */
    public void addAddressProfile(final UserAddressProfile userAddressProfile, String requestTag, int requestCode) {
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();

                data.put("profileName", userAddressProfile.profileName);
                data.put("nip",userAddressProfile.nip);
                data.put("regon", userAddressProfile.regon);
                data.put("postalCode", userAddressProfile.postalCode);
                data.put("city", userAddressProfile.city);
                data.put("address", userAddressProfile.address);
                data.put("companyName", userAddressProfile.companyName);
                data.put("nameAndSurname", userAddressProfile.nameAndSurname);
                data.put("isPrivate", userAddressProfile.isPrivate);
                data.put("isDefault", userAddressProfile.isDefaultProfile);

                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "addAddressProfile", true, false, true, false);
        executor.execute(ADD_ADDRESS_PROFILE, requestCode, requestTag);
    }

    /**
     * Sends the "bookMovieTheaterSeat" procedure. The seat object is converted to JSON and nested
     * under "seat" next to its id. The book flag carries the requested booking state as sent by
     * the caller.
     */
    public void bookMovieTheaterSeat(final String reservationSessionId, final String seatId, final MovieTheaterSeat seat,
                                     final String ticketTypeId, final boolean book, int requestCode) {

        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();

                data.put("reservationSessionId", reservationSessionId);
                data.put("book", book);
                data.put("seatId", seatId);
                data.put("seat", JsonMapperProvider.getJsonMapper().convertValue(seat, ObjectNode.class));
                // ticketTypeId is optional; when null the key is left out instead of being sent
                // empty.
                if (null != ticketTypeId)
                    data.put("ticketTypeId", ticketTypeId);

                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "bookMovieTheaterSeat",
                false, false, true, false );
        // No request tag is passed for this call, only the request code.
        executor.execute(BOOK_MOVIE_THEATER_SEAT, requestCode, null);
    }

    /**
     * The current PIN goes under "oldPIN" and the replacement under "newPIN" for the "changePIN"
     * procedure.
     */
    public void changePin(final String pin, final String newPin, String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("newPIN", newPin);
                data.put("oldPIN", pin);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "changePIN", false, false, true, false);
        executor.execute(CHANGE_PIN, requestCode, requestTag);
    }

    /**
     * Sends "getInfo" with an empty body and no request tag; the caller tells responses apart by
     * the request code and GET_ACCOUNT_INFO.
     */
    public void getAccountInfo(int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "getInfo", true, false, true, false);
        executor.execute(GET_ACCOUNT_INFO, requestCode, null);
    }

    /**
     * The parameter named pin is sent under "writeCreds" next to the new password.
     */
    public void changePassword(final String pin, final String newPassword, String requestTag, int requestCode) {
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("newPassword", newPassword);
                // The value is put as given, so an empty pin still produces the key.
                data.put("writeCreds",pin);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "changePassword", false, false, true, false);
        executor.execute(CHANGE_PASSWORD, requestCode, requestTag);
    }

    /**
     * Empty body; the procedure name alone selects the data returned.
     */
    public void getUserProfiles(String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "getUserProfiles", true, false, true, false);
        executor.execute(GET_USER_PROFILES, requestCode, requestTag);
    }

    /**
     * Null list entries are skipped and a null list yields an empty "ids" array, so the body
     * always holds the key.
     */
    public void getOfflineItems(final List<OfflineItemId> ids, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                ArrayNode arrayNode = data.putArray("ids");
                if (ids != null) {
                    for (OfflineItemId id : ids) {
                        if (id != null) {
                            arrayNode.add(JsonMapperProvider.getJsonMapper().convertValue(id, JsonNode.class));
                        }
                    }
                }
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "getOfflineItems", false, false, true, false);
        executor.execute(GET_OFFLINE_ITEMS, requestCode, null);
    }

    /**
     * Defaults to a null URL and the REGISTERED_USER permission.
     */
    public void getMovieTheaterSeats(final String reservationSessionId, int requestCode) {
        getMovieTheaterSeats(reservationSessionId, requestCode, null, Types.Permission.REGISTERED_USER);
    }

    /**
     * Uses the longer configure overload, which also takes the permission and the custom URL;
     * getRequestUrl receives the same URL, which may be null.
     */
    public void getMovieTheaterSeats(final String reservationSessionId, int requestCode, String url, Types.Permission permission) {
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("reservationSessionId", reservationSessionId);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(url), "getMovieTheaterSeats",
                permission, url, false, false, true, false, false);
        executor.execute(GET_MOVIE_THEATER_SEATS, requestCode, null);
    }

    /**
     * Sends "selfRegister". The credentials go under "writeCredentials", and the promo code only
     * when non-empty.
     */
    public void selfRegister(final String accountName, final String email, final String credentials, final String promoCode,
                             final Boolean marketingConsent, final Boolean contractorsConsent,
                             final String externalPartnerId,final String externalClientId,
                             String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("accountName", accountName);
                data.put("email", email);
                data.put("writeCredentials", credentials);
                if (!TextUtils.isEmpty(promoCode)) {
                    data.put("promoCode", promoCode);
                }
                // Agreements are added only when the build's boolean resource enables them. In
                // that case both consents must be non-null, since they unbox into the Agreements
                // constructor.
                if (getContext().getResources().getBoolean(R.bool.SEND_AGREEMENTS_IN_SELF_REGISTER)) {
                    data.putPOJO("agreements", new Agreements(marketingConsent, contractorsConsent));
                }
                data.put("externalPartnerId", externalPartnerId);
                data.put("externalClientId", externalClientId);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "selfRegister", false, false, true, false);
        executor.execute(SELF_REGISTER, requestCode, requestTag);
    }

    /**
     * Sends "forgotPassword" with the business and client application types read from the same
     * resources that login uses.
     */
    public void forgotPassword(final String evteVexId,final String captchaText, String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("businessApplicationType", getContext().getResources().getString(R.string.APP_TYPE));
                data.put("clientApplicationType", getContext().getResources().getString(R.string.APPLICATION_TYPE));
                // A null captcha omits the key; an empty string is still sent.
                if (captchaText != null) {
                    data.put("captchaText", captchaText);
                }

                data.put("evteVexId", evteVexId);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "forgotPassword", false, false, false, false);
        executor.execute(FORGOT_PASSWORD, requestCode, requestTag);
    }

    /**
     * Body is identical in shape to addAddressProfile; the server tells the two apart by procedure
     * name.
     */
    public void updateAddressProfile(final UserAddressProfile userAddressProfile, String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("profileName", userAddressProfile.profileName);
                data.put("nip", userAddressProfile.nip);
                data.put("regon", userAddressProfile.regon);
                data.put("postalCode", userAddressProfile.postalCode);
                data.put("city", userAddressProfile.city);
                data.put("address", userAddressProfile.address);
                data.put("companyName", userAddressProfile.companyName);
                data.put("nameAndSurname", userAddressProfile.nameAndSurname);
                data.put("isPrivate", userAddressProfile.isPrivate);
                data.put("isDefault", userAddressProfile.isDefaultProfile);

                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "updateAddressProfile", true, false, true, false);
        executor.execute(UPDATE_ADDRESS_PROFILE, requestCode, requestTag);
    }

    /**
     * Only the profile name is sent, so it must identify the profile to delete.
     */
    public void deleteAddressProfile(final String profileName, String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("profileName", profileName);

                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "deleteAddressProfile", true, false, true, false);
        executor.execute(DELETE_ADDRESS_PROFILE, requestCode, requestTag);
    }

    /**
     * Requests a key for the named service; the body holds only that name.
     */
    public void getEncryptionKey(final String serviceName, String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("serviceName", serviceName);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "getEncryptionKey", false, false, true, false);
        executor.execute(GET_ENCRYPTION_KEY, requestCode, requestTag);
    }

    /**
     * Sends "confirmPay" with the payment reference and credentials. The cMessage goes twice: once
     * converted by CMessageBuilder under "cmessage" and once unchanged under "cmessageNew".
     */
    public void confirmPay(final EASEActivity baseActivity, final String credentials, final String paymentReference, final ConfirmPayAction confirmPayAction, final ObjectNode cMessage, String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("paymentReference", paymentReference);
                data.put("credentials", credentials);
                // notify is always sent as false from this method.
                data.put("notify", false);
                data.put("cmessage", CMessageBuilder.convertToOldCMessage(cMessage));
                data.put("cmessageNew", cMessage);

                // Static field data and source-resolved fields from the action are merged into the
                // same body after the fixed keys, so they can overwrite any of them that share a
                // name.
                resolveDataForFields(data, confirmPayAction.getDataForFields());
                resolveSourcesForFields(baseActivity, data, confirmPayAction.getSourcesForFields());

                return data;
            }
        };

        // Same flag set as initPay except the first flag, which is false here.
        executor.configure(this, getContext().getResources(), getRequestUrl(), "confirmPay", false, false, true, true);
        executor.execute(CONFIRM_PAY, requestCode, requestTag);

        // mark the matching offline item as confirmed
        OfflineItemsController.getInstance(getContext()).confirmItem(paymentReference);
    }

    /**
     * Sends "getPaymentStatus" with just the payment reference that confirmPay and initPay also
     * use.
     */
    public void getPaymentStatus(final String paymentReference, String requestTag, int requestCode) {
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("paymentReference", paymentReference);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "getPaymentStatus", false, false, true, false);
        executor.execute(GET_PAYMENT_STATUS, requestCode, requestTag);
    }

    /**
     * Sends "initPayWithSource". The procedure call stats for the supplier are updated and then
     * copied into the body, so each build of the body counts as a new call.
     */
    public void initPay(final EASEActivity baseActivity, final String supplierId, final String userMessage, final long amount, final InitPayAction initPayAction,
                        final ObjectNode cMessage, String requestTag, int requestCode) {

        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                // acknowledgeNewCall runs before fillObjectNode below, so the stats sent already
                // include this call.
                getProcedureCallStatsCache().acknowledgeNewCall(supplierId);

                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("toEvteVexId", supplierId);
                // Like confirmPay, the message goes both converted and unchanged, but here the
                // keys are "cMessage" and "cMessageNew".
                data.put("cMessage", CMessageBuilder.convertToOldCMessage(cMessage));
                data.put("cMessageNew", cMessage);
                if (!TextUtils.isEmpty(userMessage)) {
                    data.put("message", userMessage);
                }

                // A negative amount, such as -1, leaves out both amountInTicks and currency; zero
                // and above send the amount with currency "0".
                if (amount >= 0) {
                    data.put("amountInTicks", amount);
                    data.put("currency", "0");
                }

                // Action fields are merged after the amount, so an action field named like a fixed
                // key replaces it.
                resolveDataForFields(data, initPayAction.getDataForFields());
                resolveSourcesForFields(baseActivity, data, initPayAction.getSourcesForFields());

                // Stats are written last, under "procedureCallStats", after all other fields.
                getProcedureCallStatsCache()
                        .fillObjectNode(data, "procedureCallStats", supplierId);

                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "initPayWithSource", true, false, true, true);
        // The user id goes into fromEvteVexId for this procedure.
        executor.setUserIdFieldName("fromEvteVexId");
        executor.execute(INIT_PAY, requestCode, requestTag);
    }

    /**
     * Sends "logoutUser" with an empty body and the LOGOUT code.
     */
    public void logout(String requestTag, int requestCode){
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "logoutUser", true, false, true, false);
        executor.execute(LOGOUT, requestCode, requestTag);
    }

    /**
     * Acknowledges a payment by reference. Executed with code -1, request code 0 and no tag, so it
     * matches none of the codes declared above.
     */
    public void confirmPayAck(final String paymentReference) {
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("paymentReference", paymentReference);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "confirmPayAck", false, false, true, false);
        executor.execute(-1, 0, null);
    }

    /**
     * Passes the token from the caller unchanged under "token".
     */
    public void googlePayOrderToken(final String googlePayToken, int requestCode) {
        ApiRequestExecutor executor = new ApiRequestExecutor() {
            @Override
            public ObjectNode getRequestData() {
                ObjectNode data = JsonMapperProvider.getJsonMapper().createObjectNode();
                data.put("token", googlePayToken);
                return data;
            }
        };

        executor.configure(this, getContext().getResources(), getRequestUrl(), "googlePayOrderToken", false, false, true, false);
        // Uses code -1 like confirmPayAck, but keeps the caller's request code.
        executor.execute(-1, requestCode, null);
    }

    /**
     * Resolves the "deviceId" source from the current BaseActivity's credentials manager.
     */
    @Override
    protected String processSpecialDataSources(String src) {
        if (SPECIAL_DATA_SRC_DEVICE_ID.equalsIgnoreCase(src)) {
            Context context = getContext();
            // A context that is not a BaseActivity gets null even for the deviceId source.
            if (context instanceof BaseActivity) {
                return ((BaseActivity) context).getEvteVexCredentialsManager().getDeviceId();
            }
        }
        // Every other source name also yields null here.
        return null;
    }

}
