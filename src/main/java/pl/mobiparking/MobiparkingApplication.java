package pl.mobiparking;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.evtevex.android.apiclient.EvteVexErrorResponse;
import com.evtevex.android.crashlytics.SCCrashlytics;
import com.evtevex.android.data.encryption.EvteVexEncryptionKey;
import com.evtevex.android.data.fabric.action.ConfirmPayAction;
import com.evtevex.android.data.fabric.action.InitPayAction;
import com.evtevex.android.data.fabric.action.Przelewy24PayAction;
import com.evtevex.android.data.fabric.action.ShowNativeScreenAction;
import com.evtevex.android.data.fabric.widgetlayout.widgetview.EvteVexDisplayItemsGroup;
import com.evtevex.android.data.fabric.widgetlayout.widgetview.MovieTheater;
import com.evtevex.android.data.fabric.widgetlayout.widgetview.ProfileField;
import com.evtevex.android.fcm.FirebaseRegistrationTokenProvider;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.cnl.android.qaccelerator.QA;

/**
 * Start-up registrations. The JSON registrations must come before the first use of the shared
 * mappers: deserializers cached by a mapper do not see types registered later.
 */
public class MobiparkingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // evtevex types named in no @JsonSubTypes list
        JsonMapperProvider.registerSubtype(InitPayAction.class);
        // Each type must be registered here, before the first mapper use. A payload naming an
        // unregistered type fails to deserialize.
        JsonMapperProvider.registerSubtype(ConfirmPayAction.class);
        JsonMapperProvider.registerSubtype(Przelewy24PayAction.class);
        JsonMapperProvider.registerSubtype(ShowNativeScreenAction.class);
        JsonMapperProvider.registerSubtype(MovieTheater.class);
        JsonMapperProvider.registerSubtype(ProfileField.class);
        JsonMapperProvider.registerSubtype(EvteVexDisplayItemsGroup.class);

        // A reply with "errorMessage" is an error; a reply with "publicKey" holds the encryption key.
        JsonMapperProvider.registerErrorResponseClass("errorMessage", EvteVexErrorResponse.class);
        // The field names are matched in replies, so they must match the server's JSON exactly.
        JsonMapperProvider.registerEncryptionKeyClass("publicKey", EvteVexEncryptionKey.class);

        QA.init(this);
        // Crash reports are collected from release (non-debuggable) builds only.
        SCCrashlytics.init(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
        // Starts in the background; onCreate does not wait for the token.
        FirebaseRegistrationTokenProvider.initAsync();
    }
}
