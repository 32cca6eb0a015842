package org.keycloak.credential.hash;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.util.JsonSerialization;

/**
 * Stores passwords as salted PBKDF2 (HMAC SHA-512) hashes, never in clear.
 */
public class Pbkdf2PasswordHashProvider {

    public static final String ALGORITHM = "pbkdf2-sha512";
    public static final int ITERATIONS = 210000;
    private static final int KEY_BITS = 512;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Sets the credential's secret data (hash and salt) and credential data (algorithm and iterations) for a password. */
    public void encode(String password, CredentialEntity credential) {
        encode(password, credential, ITERATIONS);
    }

    /** Encodes a password with the given number of iterations. */
    public void encode(String password, CredentialEntity credential, int iterations) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        credential.setSecretData("{\"value\":\"" + hash(password, salt, iterations) + "\",\"salt\":\""
                + Base64.getEncoder().encodeToString(salt) + "\",\"additionalParameters\":{}}");
        credential.setCredentialData("{\"hashIterations\":" + iterations + ",\"algorithm\":\"" + ALGORITHM
                + "\",\"additionalParameters\":{}}");
    }

    /** Whether a password is the one whose hash the credential holds, with the salt and iterations it was stored with. */
    public boolean verify(String password, CredentialEntity credential) {
        Map<?, ?> secret = JsonSerialization.readValue(credential.getSecretData(), Map.class);
        Map<?, ?> data = JsonSerialization.readValue(credential.getCredentialData(), Map.class);
        byte[] salt = Base64.getDecoder().decode((String) secret.get("salt"));
        return MessageDigest.isEqual(hash(password, salt, (Integer) data.get("hashIterations")).getBytes(),
                ((String) secret.get("value")).getBytes());
    }

    private static String hash(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }
}
