package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Base64;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Encrypted payloads. Each installation has an EC P-256 key pair and a random auth secret, sent to
 * the push server at registration (public key as a JWK, auth secret in base64url). The server puts
 * the message's data into a JWT signed with its own key (ES256; its public JWK comes with the
 * remote configuration) whose claims are "auth" (the installation's auth secret) and "data" (the
 * message's data keys and values), and encrypts that JWT for the installation's public key
 * (JWE, ECDH-ES with A256GCM). The result is sent as "PNS-Encrypted-Payload".
 */
final class DPNSEncryptionHelper {

    private static final String KEY_ENCRYPTION_KEY_PAIR = "encryptionKeyPair";
    private static final String KEY_ENCRYPTION_AUTH_SECRET = "encryptionAuthSecret";
    private static final String KEY_ENCRYPTED_PAYLOAD = "PNS-Encrypted-Payload";

    private DPNSEncryptionHelper() {
    }

    static boolean isEncryptionEnabled(final Context context) {
        return Boolean.TRUE.equals(DPNSPreferences.getInstance(context).isEncryptionEnabled());
    }

    static boolean isPayloadEncrypted(final Map<String, String> data) {
        return data.containsKey(KEY_ENCRYPTED_PAYLOAD);
    }

    /**
     * @return This installation's public key as a JWK, created on first use; null if it cannot be made.
     */
    static String getPublicKeyStr(final Context context) {
        final ECKey keyPair = getKeyPair(DPNSPreferences.getInstance(context));
        return keyPair != null ? keyPair.toPublicJWK().toJSONString() : null;
    }

    static synchronized String getAuthSecretStr(final Context context) {
        final DPNSPreferences preferences = DPNSPreferences.getInstance(context);
        String authSecret = preferences.getString(KEY_ENCRYPTION_AUTH_SECRET, null);
        if (authSecret == null) {
            final byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            authSecret = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.putString(KEY_ENCRYPTION_AUTH_SECRET, authSecret);
            preferences.apply();
        }
        return authSecret;
    }

    /**
     * Decrypts the payload, checks the server's signature and the auth secret.
     *
     * @return The message's data keys and values.
     * @throws DPNSException If the payload cannot be decrypted or is not genuine.
     */
    static Map<String, String> decryptFromJwt(final Context context, final String payload) throws DPNSException {
        final DPNSPreferences preferences = DPNSPreferences.getInstance(context);
        try {
            final JWEObject jwe = JWEObject.parse(payload);
            jwe.decrypt(new ECDHDecrypter(getKeyPair(preferences)));
            final SignedJWT jwt = jwe.getPayload().toSignedJWT();
            final ECKey serverKey = ECKey.parse(preferences.getEncryptionRemotePublicKey());
            if (jwt == null || !jwt.verify(new ECDSAVerifier(serverKey))) {
                throw new DPNSException("The encrypted payload is not signed by the push server.");
            }
            final JWTClaimsSet claims = jwt.getJWTClaimsSet();
            if (!getAuthSecretStr(context).equals(claims.getStringClaim("auth"))) {
                throw new DPNSException("The encrypted payload is not meant for this installation.");
            }
            final Map<String, String> data = new HashMap<>();
            for (Map.Entry<String, Object> entry : claims.getJSONObjectClaim("data").entrySet()) {
                data.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return data;
        } catch (DPNSException e) {
            throw e;
        } catch (Exception e) {
            throw new DPNSException("Failed to decrypt the payload.", e);
        }
    }

    private static synchronized ECKey getKeyPair(final DPNSPreferences preferences) {
        try {
            final String stored = preferences.getString(KEY_ENCRYPTION_KEY_PAIR, null);
            if (stored != null) {
                return ECKey.parse(stored);
            }
            final ECKey keyPair = new ECKeyGenerator(Curve.P_256).generate();
            preferences.putString(KEY_ENCRYPTION_KEY_PAIR, keyPair.toJSONString());
            preferences.apply();
            return keyPair;
        } catch (Exception e) {
            if (DPNSLog.LOG_ENABLED) {
                android.util.Log.e("DPNS", "Failed to get the encryption key pair.", e);
            }
            return null;
        }
    }
}
