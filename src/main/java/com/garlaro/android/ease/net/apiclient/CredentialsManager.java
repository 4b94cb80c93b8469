/*
 * An abstract store for login credentials and server URLs, kept in private SharedPreferences. The
 * constructor opens the preferences and reads the default URL from resources. It derives an AES
 * key from the MD5 of the device id that the subclass supplies, and maps extra server names to
 * URLs. Passwords are stored AES-encrypted and Base64-encoded when the key exists, or as given
 * when it doesn't. ANONYMOUS permission returns fixed credentials instead. autoLogin binds a
 * response listener on the connector first and then calls the subclass's login. That listener
 * sends success to onLogin, and on an error it reports failure, except for anonymous callers, who
 * get success.
 */
package com.garlaro.android.ease.net.apiclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.Base64;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.net.Request;
import com.garlaro.cnl.android.utils.CryptoUtils;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pl.mobiparking.R;

public abstract class CredentialsManager {
    /**
     * The name of the preferences file; the private constants below are keys inside it.
     */
    public static final String               CREDENTIALS_PREFERENCES_NAME        = "com.garlaro.android.ease.net.apiclient.CredentialsManager"
                                                                                     + ".name.NAME";
    private static final String              CREDENTIALS_PREFERENCES_USER_ID     = "com.garlaro.android.ease.net.apiclient.CredentialsManager.USER_ID";
    private static final String              CREDENTIALS_PREFERENCES_USER_PASSWORD
                                                                                 = "com.garlaro.android.ease.net.apiclient.CredentialsManager"
                                                                                         + ".USER_PASSWORD";
    private static final String              CREDENTIALS_PREFERENCES_REQUESTS_URL
                                                                                 = "com.garlaro.android.ease.net.apiclient.CredentialsManager"
                                                                                         + ".REQUEST_URL";
    private static final String              CREDENTIALS_PREFERENCES_REMEMBER_PASSWORD
                                                                                 = "com.garlaro.android.ease.net.apiclient.CredentialsManager"
                                                                                         + ".REMEMBER_PASSWORD";

    /**
     * These fixed values are returned for ANONYMOUS permission, whatever is stored.
     */
    public static final String                  ANONYMOUS_USER_NAME                 = "anonymous";
    public static final String                  ANONYMOUS_USER_PASSWORD             = "anonymous";

    private SharedPreferences                   mCredentialsPrefrences;

    // [ServerName, RequestUrl]
    private HashMap<String, String>             mServerNamesToRequestUrls           = new HashMap<String, String>();

    /**
     * Built from DEFAULT_REQUEST_URL formatted with SERVER_SOURCE_NAME, and used only when no URL
     * has been stored.
     */
    private String mDefaultRequestUrl;
    // key used to encrypt user password
    private byte[]                              mSecureAndroidId;

    /**
     * getSecuredAndroidId is abstract and runs inside this constructor, before any subclass field
     * initializers run, so an implementation must not rely on subclass fields.
     */
    public CredentialsManager(Context context) {
        mCredentialsPrefrences = context.getApplicationContext().getSharedPreferences(CREDENTIALS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mDefaultRequestUrl = context.getString(R.string.DEFAULT_REQUEST_URL, context.getString(R.string.SERVER_SOURCE_NAME));

        String androidId = getSecuredAndroidId(context);
        if (androidId != null) {
            // The key is the byte form of the MD5 string. When the id is null the key stays null,
            // and passwords are then written and read without encryption.
            mSecureAndroidId = CryptoUtils.md5(androidId).getBytes();
        }

        initAdditionalServers(context);
    }

    /**
     * Names and URLs are paired by index, so the URL array needs at least as many entries as the
     * name array. Every "%s" in a URL is replaced with the server source name, and a duplicate
     * name keeps the later URL.
     */
    private void initAdditionalServers(Context context) {
        String[] names = context.getResources().getStringArray(R.array.ADDITIONAL_SERVER_NAMES);
        String[] urls = context.getResources().getStringArray(R.array.ADDITIONAL_SERVER_URLS);
        for (int i = 0; i < names.length; i++) {
            mServerNamesToRequestUrls.put(names[i],
                    urls[i].replace("%s", context.getString(R.string.SERVER_SOURCE_NAME)));
        }
    }

    protected SharedPreferences getCredentialsPreferences() {
        return mCredentialsPrefrences;
    }

    public String getUserId(Types.Permission permission) {
        if (permission == Types.Permission.ANONYMOUS) {
            return ANONYMOUS_USER_NAME;
        } else {
            // Returns null when no user id has been stored.
            return mCredentialsPrefrences.getString(CREDENTIALS_PREFERENCES_USER_ID, null);
        }
    }

    /**
     * For other permissions, the stored string is Base64-decoded and decrypted with the device
     * key. It returns null when nothing is stored or decryption fails, and the stored string as it
     * is when there is no key.
     */
    public String getUserPassword(Types.Permission permission) {

        if (permission == Types.Permission.ANONYMOUS) {
            return ANONYMOUS_USER_PASSWORD;
        } else {
            String encryptedPassword = mCredentialsPrefrences.getString(CREDENTIALS_PREFERENCES_USER_PASSWORD, null);
            if (encryptedPassword != null) {
                if (mSecureAndroidId != null) {
                    byte[] decrypted = decrypt(mSecureAndroidId, Base64.decode(encryptedPassword, 0));
                    if (decrypted != null) {
                        return new String(decrypted);
                    } else {
                        return null;
                    }

                } else {
                    return encryptedPassword;
                }
            }
        }
        return null;
    }

    /**
     * Returns the url registered for the given server name, or the url saved in the preferences
     * when there is none.
     */
    public String getRequestsUrl(String serverName) {
        // An unknown or null name, or an empty registered URL, falls back to the stored URL, and
        // then to the default URL.
        String url = mServerNamesToRequestUrls.get(serverName);
        if (TextUtils.isEmpty(url)) {
            url = mCredentialsPrefrences.getString(CREDENTIALS_PREFERENCES_REQUESTS_URL, mDefaultRequestUrl);
        }
        return url;
    }

    public boolean remembersPassword() {
        // Defaults to true when the flag was never set.
        return mCredentialsPrefrences.getBoolean(CREDENTIALS_PREFERENCES_REMEMBER_PASSWORD, true);
    }

    public boolean canAutoLogin(Types.Permission permission) {
        if (permission == Types.Permission.ANONYMOUS) {
            return true;
        } else {
            // For a non-anonymous user this needs the remember flag, a stored user id and a
            // password that decrypts.
            return remembersPassword() && getUserPassword(permission) != null && getUserId(permission) != null;
        }
    }

    public void autoLogin(ApiConnector connector, Types.Permission permission, AutoLoginListener listener, String requestTag) {
        // The listener is bound before login runs, so a response for this id can find it. Binding
        // also replaces any listener bound earlier under the same id.
        connector.bindResponseListener(ApiConnector.CREDENTIALS_MANAGER_RESPONSE_LISTENER_ID,
                new AutoLoginResponseListener(listener, permission, connector.getContext()));
        login(connector, requestTag);
    }

    public void setRequestsUrl(String requestsUrl) {
        SharedPreferences.Editor editor = mCredentialsPrefrences.edit();
        editor.putString(CREDENTIALS_PREFERENCES_REQUESTS_URL, requestsUrl);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    /**
     * The id and password are written with one editor and one commit. When the remember flag is
     * off, any stored password is removed instead.
     */
    public void setUserCredentials(String userId, String userPassword) {
        SharedPreferences.Editor editor = mCredentialsPrefrences.edit();
        editor.putString(CREDENTIALS_PREFERENCES_USER_ID, userId);

        if (remembersPassword()) {
            putEncryptedPassword(editor, userPassword);
        } else {
            editor.remove(CREDENTIALS_PREFERENCES_USER_PASSWORD);
        }

        editor.commit();
    }

    public void setUserId(String userId) {
        SharedPreferences.Editor editor = mCredentialsPrefrences.edit();
        editor.putString(CREDENTIALS_PREFERENCES_USER_ID, userId);
        editor.commit();
    }

    public void setUserPassword(String userPassword) {
        SharedPreferences.Editor editor = mCredentialsPrefrences.edit();

        if (remembersPassword()) {
            putEncryptedPassword(editor, userPassword);
        } else {
            editor.remove(CREDENTIALS_PREFERENCES_USER_PASSWORD);
        }

        editor.commit();
    }

    /**
     * A null password or an encryption failure writes null, which SharedPreferences.Editor treats
     * as removing the key.
     */
    private void putEncryptedPassword(SharedPreferences.Editor editor, String s) {
        if (s != null) {
            if (mSecureAndroidId != null) {
                byte[] encrypted = encrypt(mSecureAndroidId, s.getBytes());
                if (encrypted != null) {
                    editor.putString(CREDENTIALS_PREFERENCES_USER_PASSWORD,
                            Base64.encodeToString(encrypted, 0));
                } else {
                    editor.putString(CREDENTIALS_PREFERENCES_USER_PASSWORD, null);
                }
            } else {
                editor.putString(CREDENTIALS_PREFERENCES_USER_PASSWORD, s);
            }
        } else {
            editor.putString(CREDENTIALS_PREFERENCES_USER_PASSWORD, null);
        }
    }

    /**
     * This only changes the flag; a password already stored stays until the next
     * setUserCredentials or setUserPassword call.
     */
    public void setRememberPassword(boolean remember) {
        SharedPreferences.Editor editor = mCredentialsPrefrences.edit();
        editor.putBoolean(CREDENTIALS_PREFERENCES_REMEMBER_PASSWORD, remember);
        editor.commit();
    }

    /**
     * Logs the response to analytics, then sends the result to the AutoLoginListener given to
     * autoLogin.
     */
    private class AutoLoginResponseListener implements ResponseListener {
        private AutoLoginListener mAutoLoginListener;
        private Types.Permission  mPermission;
        private Context mContext;

        public AutoLoginResponseListener(AutoLoginListener autoLoginListener, Types.Permission permission, Context context) {
            this.mAutoLoginListener = autoLoginListener;
            this.mPermission = permission;
            this.mContext = context;
        }

        @Override
        public void onSuccess(Request request, SuccessResponse response, int requestKey) {
            LogAnalyticsResolver.getInstance().logSuccessfulResponse(mContext, requestKey);

            onLogin(response, mPermission, mAutoLoginListener);
        }

        @Override
        public void onError(Request request, ErrorResponse response, int requestKey, boolean retry) {
            LogAnalyticsResolver.getInstance().logBasicFailureResponse(mContext, response, requestKey);

            // A null listener means the error is only logged. An anonymous session counts as a
            // successful auto-login even on error.
            if (mAutoLoginListener != null) {
                if (mPermission == Types.Permission.ANONYMOUS) {
                    mAutoLoginListener.onAutoLoginSuccess();
                } else {
                    mAutoLoginListener.onAutoLoginFailed();
                }
            }
        }
    }

    protected abstract void onLogin(SuccessResponse response, Types.Permission permission,
            AutoLoginListener autoLoginListener);

    protected abstract void login(ApiConnector connector, String requestTag);

    public abstract void corruptSessionId();

    protected abstract String getSecuredAndroidId(Context context);

    public abstract String getSessionId(Types.Permission permission);

    public abstract boolean isLogged(Types.Permission permission);

    public abstract boolean isUserLogged(Types.Permission permission, String userId);

    /**
     * Without a device key the input comes back unchanged. With one, the result is null if
     * encryption fails.
     */
    public byte[] encrypt(byte[] s) {
        if (mSecureAndroidId != null) {
            return encrypt(mSecureAndroidId, s);
        } else {
            return s;
        }
    }

    public byte[] decrypt(byte[] b) {
        if (mSecureAndroidId != null) {
            return decrypt(mSecureAndroidId, b);
        } else {
            return b;
        }
    }

    /**
     * Any exception from key setup or the cipher gives null, which callers treat as a failure.
     */
    private static byte[] encrypt(byte[] keyBytes, byte[] data) {
        try {
            // Ciphers
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher ci = Cipher.getInstance("AES");
            ci.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] cipherText = ci.doFinal(data);
            return cipherText;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like encrypt, this returns null on any exception, for example when data was not encrypted
     * with this key.
     */
    private static byte[] decrypt(byte[] keyBytes, byte[] data) {
        try {
            // Ciphers
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher ci = Cipher.getInstance("AES");
            ci.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] plainText = ci.doFinal(data);
            return plainText;
        } catch (Exception e) {
            return null;
        }
    }

    public static interface AutoLoginListener {
        /*
         * Called when login process with credentials stored in credentials
         * storage finished with success. At the moment of calling the method
         * all needed data to perform login request is valid.
         */
        public void onAutoLoginSuccess();

        /*
         * Called when it was not possible to login with using data stored in
         * credentials storage.
         */
        public void onAutoLoginFailed();

    }

}
