/*
 * Abstract key contract: validity, whether it can encrypt, key-id matching, raw public key bytes,
 * algorithm, and turning ciphertext into the string sent on.
 */
package com.garlaro.android.ease.data.encryption;

import com.garlaro.android.ease.data.fabric.Types;

public abstract class EncryptionKey {

    public abstract boolean isInvalid();

    public abstract boolean canBeProcessed();

    public abstract boolean matchesKeyId(String keyId);

    public abstract byte[] getPublicKey();

    public abstract Types.CryptoAlgorithm getCryptoAlgorithm();

    public abstract String processEncryptedValue(String keyId, byte[] encryptedData);
}
