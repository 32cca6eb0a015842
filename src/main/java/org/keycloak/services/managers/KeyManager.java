/*
 * Keeps a realm's signing keys as key-provider components and uses them to sign and verify RS256
 * tokens. prepare fills a component's config with key material before it is stored, and
 * generateRsaKey uses it to add a generated key and then evicts the realm from the keys cache.
 * getKeys rebuilds RealmKey records from the stored config through toKey and caches the sorted
 * list per realm id. getActiveKey, sign and verify all read from that list. Because getKeys
 * reloads only on a cache miss, any change to key components must be followed by removing the
 * realm's entry from the keys cache.
 */
package org.keycloak.services.managers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.ws.rs.BadRequestException;


import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.hibernate.Session;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.lang.JoseException;
import org.keycloak.models.jpa.entities.ComponentConfigEntity;
import org.keycloak.models.jpa.entities.ComponentEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ComponentRepresentation;

/**
 * The realm keys: components of type {@code org.keycloak.keys.KeyProvider} holding an RSA key pair and its
 * certificate. The highest-priority active key signs; each enabled key verifies what was signed under its kid.
 */
public class KeyManager {

    /**
     * Provider type that marks a component as a realm key: getKeys selects components by it and
     * generateRsaKey stamps it on the component it creates.
     */
    public static final String KEY_PROVIDER = "org.keycloak.keys.KeyProvider";

    /** A realm key as the signer and the verifier use it. */
    public record RealmKey(String kid, String providerId, String componentId, PrivateKey privateKey, PublicKey publicKey,
            X509Certificate certificate, long priority, boolean active, boolean enabled, String algorithm) {

        /** The certificate, DER in base64. */
        public String encodedCertificate() {
            // The certificate is null for keys built without a private key, such as secret keys,
            // so this is meaningful only on RSA keys; an encoding failure surfaces as an unchecked
            // IllegalStateException.
            try {
                return Base64.getEncoder().encodeToString(certificate.getEncoded());
            } catch (CertificateEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Hibernate session used for the key-component query in getKeys and handed to RealmManager
     * when a key component is created.
     */
    private final Session session;

    public KeyManager(Session session) {
        this.session = session;
    }

    /** Adds a generated 2048-bit RSA key, with a self-signed certificate for the realm, as an {@code rsa-generated} component. */
    public void generateRsaKey(RealmEntity realm, String name, long priority) {
        ComponentRepresentation component = new ComponentRepresentation();
        component.name = name;
        component.providerId = "rsa-generated";
        component.providerType = KEY_PROVIDER;
        // Wrapped in a HashMap because Map.of is immutable, and prepare adds privateKey,
        // certificate and algorithm entries to this same map.
        component.config = new HashMap<>(Map.of("priority", List.of(String.valueOf(priority))));
        // The key material must be in the config before createComponent writes the config rows
        // from this map.
        prepare(realm.getName(), component);
        new RealmManager(session).createComponent(realm.getId(), component);
        // Evicts the cached key list so that the next getKeys call reloads it and includes the new
        // key.
        CacheManagerFactory.getCache(CacheManagerFactory.KEYS).remove(realm.getId());
    }

    /**
     * Completes the config of a key provider with its key: a generated RSA key pair ({@code rsa-generated}), an uploaded
     * PEM key with its certificate or a self-signed one ({@code rsa}), or a generated secret ({@code hmac-generated},
     * {@code aes-generated}).
     */
    public static void prepare(String realmName, ComponentRepresentation rep) {
        Map<String, List<String>> config = rep.config;
        // Reads the first value of a config entry; a missing name and an empty list both give
        // null.
        Function<String, String> value = name -> config.containsKey(name) && !config.get(name).isEmpty() ? config.get(name).get(0) : null;
        try {
            // Every provider id starting with rsa takes this branch. Only the exact id rsa parses
            // an uploaded key; the others generate one unless a privateKey is already present.
            if (rep.providerId.startsWith("rsa")) {
                KeyPair pair;
                if ("rsa".equals(rep.providerId)) {
                    // A PEM holding a full key pair parses to PEMKeyPair and a PKCS#8 key to
                    // PrivateKeyInfo; anything else fails the cast and ends in a 400. A missing
                    // privateKey also fails here, because StringReader rejects null.
                    Object pem = new PEMParser(new StringReader(value.apply("privateKey"))).readObject();
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                    // The cast requires an RSA CRT private key, whose modulus and public exponent
                    // let the public key be rebuilt without a certificate.
                    RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) converter.getPrivateKey(pem instanceof PEMKeyPair keyPair
                            ? keyPair.getPrivateKeyInfo() : (PrivateKeyInfo) pem);
                    pair = new KeyPair(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(privateKey.getModulus(),
                            privateKey.getPublicExponent())), privateKey);
                } else if (value.apply("privateKey") == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(Integer.parseInt(Objects.requireNonNullElse(value.apply("keySize"), "2048")));
                    pair = generator.generateKeyPair();
                } else {
                    // A generated-key provider whose config already holds a privateKey is left
                    // untouched, so it is not given a new key.
                    return;
                }
                String certificate = value.apply("certificate");
                // The private key is stored as base64 of its PKCS#8 encoding, which toKey later
                // decodes with PKCS8EncodedKeySpec.
                config.put("privateKey", List.of(Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())));
                // An uploaded certificate has its PEM armor lines and all whitespace stripped,
                // leaving the bare base64 DER. Without an uploaded certificate, a self-signed one
                // is made with the realm name as subject.
                config.put("certificate", List.of(certificate != null ? certificate.replaceAll("-----[A-Z ]+-----|\\s", "")
                        : Base64.getEncoder().encodeToString(selfSignedCertificate(pair, realmName).getEncoded())));
                // putIfAbsent keeps an algorithm the caller chose; RS256 only fills a gap.
                config.putIfAbsent("algorithm", List.of(AlgorithmIdentifiers.RSA_USING_SHA256));
            } else if (value.apply("secret") == null) {
                // Secret length in bytes is secretSize if set, else 64 for hmac-generated and 16
                // otherwise. For example, 64 bytes encode to 86 unpadded base64url characters.
                byte[] secret = new byte[Integer.parseInt(Objects.requireNonNullElse(value.apply("secretSize"),
                        "hmac-generated".equals(rep.providerId) ? "64" : "16"))];
                new SecureRandom().nextBytes(secret);
                config.put("secret", List.of(Base64.getUrlEncoder().withoutPadding().encodeToString(secret)));
                // The kid here is a fresh random UUID, unlike RSA keys, whose kid toKey derives
                // from the public key.
                config.put("kid", List.of(UUID.randomUUID().toString()));
                config.putIfAbsent("algorithm", List.of("hmac-generated".equals(rep.providerId) ? "HS512" : "AES"));
            }
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            throw new BadRequestException("Invalid key: " + e.getMessage());
        }
    }

    /** A certificate for a key pair, signed by its own key, valid for ten years. */
    public static X509Certificate selfSignedCertificate(KeyPair pair, String subject) {
        // The same name is used as issuer and subject, and the key pair's own private key signs
        // it, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=" + subject);
        long now = System.currentTimeMillis();
        try {
            // The serial number is the current time in milliseconds. notBefore is one minute back,
            // so a verifier whose clock lags slightly already accepts it. The 3650L literal keeps
            // the product long: 3650*24*3600*1000 is 315,360,000,000, beyond the int range.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 60000), new Date(now + 3650L * 24 * 3600 * 1000), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Cannot make a certificate", e);
        }
    }

    /** The realm's keys, enabled or not, the highest priority first; kept in the {@code keys} cache. */
    public List<RealmKey> getKeys(String realmId) {
        // computeIfAbsent runs the query only when the realm has no cached list. Sorting by
        // descending priority puts the signer first, and a stable sort keeps equal priorities in
        // query order.
        return CacheManagerFactory.<String, List<RealmKey>>getCache(CacheManagerFactory.KEYS).computeIfAbsent(realmId,
                id -> session.createQuery("from ComponentEntity where realmId = :realm and providerType = :type", ComponentEntity.class)
                        .setParameter("realm", id).setParameter("type", KEY_PROVIDER).getResultStream().map(KeyManager::toKey)
                        .sorted(Comparator.comparingLong(RealmKey::priority).reversed()).toList());
    }

    /** The key that signs new tokens: the active, enabled one of highest priority. */
    public RealmKey getActiveKey(String realmId) {
        // Keys without a public key, such as HMAC or AES secrets, are skipped. An inactive key can
        // still verify tokens but never signs.
        return getKeys(realmId).stream().filter(key -> key.active() && key.enabled() && key.publicKey() != null).findFirst()
                .orElseThrow(() -> new IllegalStateException("No active key in realm " + realmId));
    }

    /** Signs claims with the realm's active key (RS256). */
    public String sign(String realmId, JwtClaims claims) {
        // Throws IllegalStateException when the realm has no usable key, before any JWS is built.
        RealmKey key = getActiveKey(realmId);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.privateKey());
        // The kid header is what verify later uses to find the matching key.
        jws.setKeyIdHeaderValue(key.kid());
        // The header is always RS256, whatever algorithm the key's config names.
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setHeader("typ", "JWT");
        try {
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new IllegalStateException("Cannot sign a token", e);
        }
    }

    /** The claims of a token signed by an enabled key of the realm, or null when the signature does not check. */
    public JwtClaims verify(String realmId, String token) {
        try {
            // A five-part token parses to an encrypted structure rather than a JsonWebSignature
            // and is rejected by the check below.
            JsonWebStructure structure = JsonWebStructure.fromCompactSerialization(token);
            if (!(structure instanceof JsonWebSignature jws)) {
                return null;
            }
            // Matches the kid header among enabled keys that have a public key. A token without a
            // kid or with an unknown kid gives null, and a disabled key stops verifying once the
            // cache is reloaded.
            RealmKey key = getKeys(realmId).stream().filter(k -> k.enabled() && k.publicKey() != null
                    && k.kid().equals(jws.getKeyIdHeaderValue())).findFirst().orElse(null);
            if (key == null) {
                return null;
            }
            // Only RS256 is permitted, so a token whose header names another algorithm, such as
            // none or an HMAC algorithm, fails instead of being checked against the RSA public
            // key.
            jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
                    AlgorithmIdentifiers.RSA_USING_SHA256));
            jws.setKey(key.publicKey());
            return jws.verifySignature() ? JwtClaims.parse(jws.getPayload()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static RealmKey toKey(ComponentEntity component) {
        // Config rows become a map; when a name is stored twice, the first value wins.
        Map<String, String> config = component.getComponentConfigs().stream()
                .collect(Collectors.toMap(ComponentConfigEntity::getName, ComponentConfigEntity::getValue, (a, b) -> a));
        // Priority defaults to 0; active and enabled are true unless stored as exactly false.
        long priority = Long.parseLong(config.getOrDefault("priority", "0"));
        boolean active = !"false".equals(config.get("active"));
        boolean enabled = !"false".equals(config.get("enabled"));
        // Components without a private key keep their configured kid and algorithm but carry no
        // key objects, so signing and verifying skip them.
        if (!config.containsKey("privateKey")) {
            return new RealmKey(config.get("kid"), component.getProviderId(), component.getId(), null, null, null, priority, active, enabled,
                    config.get("algorithm"));
        }
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(config.get("privateKey"))));
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(config.get("certificate"))));
            // The public key comes from the certificate, not the private key, so the certificate
            // decides both the kid and what verify accepts.
            PublicKey publicKey = certificate.getPublicKey();
            // The kid is the SHA-256 of the public key's encoding in unpadded base64url, which is
            // 43 characters. It is the same on every load, and any kid stored in the config is not
            // used.
            String kid = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()));
            return new RealmKey(kid, component.getProviderId(), component.getId(), privateKey, publicKey, certificate, priority, active,
                    enabled, AlgorithmIdentifiers.RSA_USING_SHA256);
        } catch (GeneralSecurityException e) {
            // A stored key that cannot be decoded fails the whole getKeys call for the realm.
            throw new IllegalStateException("Unreadable key " + component.getId(), e);
        }
    }
}
