/*
 * Holds a public key with its crypto algorithm, owning service name and expiry time in public
 * fields, and answers the base key class's queries from them. A key can be processed only when
 * both algorithm and key bytes are set. It is invalid once the current time passes
 * validTillTimestamp. It matches only an id equal to its service name.
 */
package com.evtevex.android.data.encryption;

import com.garlaro.android.ease.data.Base64;
import com.garlaro.android.ease.data.encryption.EncryptionKey;
import com.garlaro.android.ease.data.fabric.Types;

public class EvteVexEncryptionKey extends EncryptionKey {

    public String keyFormat;
    public Types.CryptoAlgorithm cryptoAlgorithm;
    public String serviceName;
    public byte[] publicKey;
    public long validTillTimestamp;

    @Override
    public boolean canBeProcessed() {
        return cryptoAlgorithm != null && publicKey != null;
    }

    @Override
    public Types.CryptoAlgorithm getCryptoAlgorithm() {
        return cryptoAlgorithm;
    }

    @Override
    public String processEncryptedValue(String docId, byte[] encryptedValue) {
        // The result is the document id, an "@" separator, then the encrypted bytes as Base64 text
        // from the helper called with flag 0.
        return docId + "@" + Base64.encodeToString(encryptedValue, 0);
    }

    @Override
    public byte[] getPublicKey() {
        return publicKey;
    }

    @Override
    public boolean isInvalid() {
        // Both sides are milliseconds since the epoch. A timestamp equal to the current time still
        // counts as valid, and the default 0 makes the key invalid at once.
        return validTillTimestamp < System.currentTimeMillis();
    }

    @Override
    public boolean matchesKeyId(String encryptionKeyId) {
        // A null id never matches, and the comparison is the exact, case-sensitive String.equals
        // against serviceName.
        return encryptionKeyId != null && encryptionKeyId.equals(this.serviceName);
    }
}
