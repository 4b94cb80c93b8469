/*
 * Shared cache of encryption keys by key id, used to encrypt form field values.
 * assertEncryptionKeys finds the key ids needed by shown or force-validated fields marked for
 * encryption, evicts invalid cached keys and fetches missing ones through the activity. Once every
 * pending key has arrived, it notifies a listener. encryptValue then RSA-encrypts a value with a
 * cached key and lets that key format the ciphertext. fieldsNeedEncryption applies the same field
 * test but only answers yes or no.
 */
package com.garlaro.android.ease.data.encryption;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.mobiparking.R;

public final class EncryptionKeyStorage {

    /**
     * All key requests share this one id, so the single bound listener receives every key
     * response.
     */
    private static final int GET_CRYPTO_KEY_REQUEST = ApiConnector.ENCRYPTION_KEY_STORAGE_RESPONSE_LISTENER_ID;

    private static EncryptionKeyStorage sInstance;

    /**
     * One key object is stored under each pending id it matches.
     */
    private HashMap<String, EncryptionKey> mStoredKeys = new HashMap<>();

    private EncryptionKeyStorage() {

    }

    /**
     * Created lazily on the first call; all callers then share one cache.
     */
    public static EncryptionKeyStorage getInstance() {
        if (sInstance == null) {
            sInstance = new EncryptionKeyStorage();
        }
        return sInstance;
    }

    /**
     * True as soon as a field is shown or forced into validation, is marked for encryption and
     * names a key id. A null id array, or fields without a value description, give false.
     */
    public boolean fieldsNeedEncryption(EASEActivity activity, String[] fieldIds) {
        if (fieldIds != null) {
            for (String fieldId : fieldIds) {
                FormFieldValueDescription value = activity.getFormFieldValue(fieldId);
                if (value != null) {
                    if ((value.shown || value.forceUnshownValidation)) {
                        if (value.needsEncryption && value.cipherKeyId != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the key is not cached, the value is null, the key cannot be processed, the
     * algorithm is not RSA, or a crypto exception is thrown, which is only printed. The key bytes
     * are read as an X.509 spec, and the value is encoded with the platform default charset.
     */
    public String encryptValue(String value, String keyId) {
        String responseValue = null;
        EncryptionKey key = mStoredKeys.get(keyId);
        if (key != null && value != null && key.canBeProcessed()) {
            try {
                if (key.getCryptoAlgorithm() == Types.CryptoAlgorithm.RSA) {
                    Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1PADDING");
                    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key.getPublicKey());
                    KeyFactory keyFact = KeyFactory.getInstance("RSA");
                    PublicKey publicKey = keyFact.generatePublic(x509KeySpec);
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    byte[] encryptedData = cipher.doFinal(value.getBytes());
                    responseValue = key.processEncryptedValue(keyId, encryptedData);
                }
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidKeySpecException | BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
        return responseValue;
    }

    public void assertEncryptionKeys(EASEActivity activity, String[] fieldIds, OnEncryptionKeyAssertedListener onKeyAssertedListener) {
        // Distinct key ids from the same field test used by fieldsNeedEncryption.
        ArrayList<String> requestedEncryptionKeys = new ArrayList<>();
        if (fieldIds != null) {
            for (String fieldId : fieldIds) {
                FormFieldValueDescription value = activity.getFormFieldValue(fieldId);
                if (value != null) {
                    if ((value.shown || value.forceUnshownValidation)) {
                        if (value.needsEncryption && value.cipherKeyId != null) {
                            if (!requestedEncryptionKeys.contains(value.cipherKeyId)) {
                                requestedEncryptionKeys.add(value.cipherKeyId);
                            }
                        }
                    }
                }
            }
        }
        // Ids whose cached key is still valid are dropped; an invalid cached key is evicted and
        // its id kept so it is fetched again.
        Iterator<String> keysIterator = requestedEncryptionKeys.iterator();
        while (keysIterator.hasNext()) {
            String keyId = keysIterator.next();
            EncryptionKey storedEncryptionKey = mStoredKeys.get(keyId);
            if (storedEncryptionKey != null) {
                if (storedEncryptionKey.isInvalid()) {
                    mStoredKeys.remove(keyId);
                } else {
                    //remove key from list only if stored key is valid
                    keysIterator.remove();
                }
            }
        }

        // now if there are any keys not stored, request them
        if (requestedEncryptionKeys.size() > 0) {
            // The listener is bound before any load starts, and all loads share one loader id and
            // the single request id.
            String loaderId = activity.showLoader(activity.getResources().getString(R.string.loader_text_encrypting_data), true);
            activity.getApiConnector().bindResponseListener(GET_CRYPTO_KEY_REQUEST, new EncryptionKeysListener(requestedEncryptionKeys, onKeyAssertedListener));
            for (String keyToLoad : requestedEncryptionKeys) {
                activity.loadEncryptionKey(keyToLoad, loaderId, GET_CRYPTO_KEY_REQUEST);
            }
        } else {
            // With nothing to fetch, the callback runs synchronously, before this method returns.
            onKeyAssertedListener.onKeysAsserted();
        }
    }

    private class EncryptionKeysListener implements ResponseListener {

        private ArrayList<String> mRequestedEncryptionServices;
        private OnEncryptionKeyAssertedListener mListener;

        public EncryptionKeysListener(ArrayList<String> requestedEncryptionServices, OnEncryptionKeyAssertedListener listener) {
            // Keeps its own copy of the pending ids so it can remove them as responses arrive.
            mRequestedEncryptionServices = new ArrayList<>(requestedEncryptionServices);
            mListener = listener;
        }

        @Override
        public void onSuccess(Request request, SuccessResponse response, int requestCode) {
            try {
                // Each response body becomes one key, stored under every pending id it matches;
                // those ids leave the pending list.
                EncryptionKey encryptionKey = JsonMapperProvider.getJsonMapper().convertValue(response.getResponseBody(), EncryptionKey.class);
                Iterator<String> servicesIterator = mRequestedEncryptionServices.iterator();
                boolean addedAnyKey = false;
                while (servicesIterator.hasNext()) {
                    String keyId = servicesIterator.next();
                    if (encryptionKey != null && encryptionKey.matchesKeyId(keyId)) {
                        mStoredKeys.put(keyId, encryptionKey);
                        servicesIterator.remove();
                        addedAnyKey = true;
                    }
                }
                // Completion is signalled only when the pending list empties. With pending [a, b],
                // a response matching a leaves [b] and no callback; one matching b then calls
                // onKeysAsserted. A response matching nothing pending sends no callback, but one
                // arriving after the list is empty reports failure.
                if (mRequestedEncryptionServices.size() == 0) {
                    if (addedAnyKey) {
                        mListener.onKeysAsserted();
                    } else {
                        mListener.onKeysAssertFailure(ErrorResponse.SYSTEM_ERRROR);
                    }
                }
            } catch (IllegalArgumentException e) {
                // A body the mapper cannot convert is reported as a system error.
                mListener.onKeysAssertFailure(ErrorResponse.SYSTEM_ERRROR);
            }
        }

        @Override
        public void onError(Request request, ErrorResponse error, int requestCode, boolean isFinalServerResponse) {
            // Each failed request forwards its own error, so with several keys in flight the
            // failure callback can fire more than once.
            mListener.onKeysAssertFailure(error);
        }
    }

    /**
     * Callbacks for assertEncryptionKeys: success once every requested key is cached, or failure
     * with the error.
     */
    public interface OnEncryptionKeyAssertedListener {
        void onKeysAsserted();
        void onKeysAssertFailure(ErrorResponse error);
    }


}
