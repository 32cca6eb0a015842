/*
 * Reads and writes a client's certificate and private key as two base64 attributes, named from a
 * prefix that the parent resource takes from the request path. A pair can be generated as 2048-bit
 * RSA, taken from an uploaded keystore or PEM certificate, or exported as a keystore built in
 * memory. Every write goes through store. It encodes the values, updates a client entity found
 * anew by id in its own transaction, removes the private key attribute when no key is given, and
 * records an ACTION admin event. Reads also find the client again by id in a new transaction, so
 * they see the stored attributes.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.jboss.resteasy.reactive.server.core.multipart.FormData;
import org.jboss.resteasy.reactive.server.multipart.FormValue;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.KeyStoreConfig;
import org.keycloak.representations.idm.CertificateRepresentation;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.KeyManager;

/**
 * A client's key and certificate kept under an attribute prefix ({@code jwt.credential}, {@code saml.signing}…):
 * {@code <prefix>.certificate} and {@code <prefix>.private.key}, base64.
 */
public class ClientAttributeCertificateResource {

    private final AdminAuth auth;
    private final RealmEntity realm;
    private final ClientEntity client;
    /**
     * Used unchanged in both attribute names and the admin event path: saml.signing gives
     * saml.signing.certificate and saml.signing.private.key.
     */
    private final String prefix;

    public ClientAttributeCertificateResource(AdminAuth auth, RealmEntity realm, ClientEntity client, String prefix) {
        this.auth = auth;
        this.realm = realm;
        this.client = client;
        this.prefix = prefix;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public CertificateRepresentation getKeyInfo() {
        // Only the client's id is taken from the held entity; a missing attribute leaves that
        // field of the result null.
        return runJobInTransaction(session -> {
            Map<String, String> attributes = new ClientManager(session).toRepresentation(session.find(ClientEntity.class, client.getId()))
                    .attributes;
            CertificateRepresentation rep = new CertificateRepresentation();
            rep.certificate = attributes.get(prefix + ".certificate");
            rep.privateKey = attributes.get(prefix + ".private.key");
            return rep;
        });
    }

    /** A new key pair and self-signed certificate for the client, both kept. */
    @POST
    @Path("generate")
    @Produces(MediaType.APPLICATION_JSON)
    public CertificateRepresentation generate() throws Exception {
        KeyPair pair = generatePair();
        // The certificate is self-signed with the new key and carries the client's clientId; both
        // values replace whatever the prefix held before.
        return store(KeyManager.selfSignedCertificate(pair, client.getClientId()), pair.getPrivate());
    }

    /** Takes the certificate, and the key, of an uploaded keystore or PEM certificate. */
    @POST
    @Path("upload")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public CertificateRepresentation uploadJks() throws Exception {
        // true lets a keystore's private key be kept, but only when a keyPassword part is also
        // sent.
        return upload(true);
    }

    /** Takes the certificate of an uploaded keystore or PEM certificate. */
    @POST
    @Path("upload-certificate")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public CertificateRepresentation uploadJksCertificate() throws Exception {
        // false means store gets a null key, so any private key attribute under this prefix is
        // deleted as well.
        return upload(false);
    }

    /** A keystore with the client's key and certificate, and the realm's certificate where asked. */
    @POST
    @Path("/download")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_JSON)
    public byte[] getKeystore(final KeyStoreConfig config) throws Exception {
        // Reuses getKeyInfo, so the keystore holds the stored values, and both of them must be
        // present.
        CertificateRepresentation info = getKeyInfo();
        if (info.privateKey == null || info.certificate == null) {
            throw new BadRequestException("The client has no key");
        }
        // The stored key is decoded from base64 as PKCS#8 and parsed with an RSA KeyFactory; the
        // certificate is parsed as X.509 from its decoded bytes.
        return keystore(config, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder()
                .decode(info.privateKey))), certificate(new ByteArrayInputStream(Base64.getDecoder().decode(info.certificate))));
    }

    /** A keystore with a new key and certificate; the client keeps only the certificate. */
    @POST
    @Path("/generate-and-download")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_JSON)
    public byte[] generateAndGetKeystore(final KeyStoreConfig config) throws Exception {
        KeyPair pair = generatePair();
        Certificate certificate = KeyManager.selfSignedCertificate(pair, client.getClientId());
        // Storing with a null key deletes the private key attribute, so after this call the server
        // keeps only the certificate and the key exists only in the returned keystore.
        store(certificate, null);
        return keystore(config, pair.getPrivate(), certificate);
    }

    /**
     * Makes a fresh pair on each call, with an RSA modulus of 2048 bits.
     */
    private static KeyPair generatePair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Parses one X.509 certificate from the stream; CertificateFactory accepts DER bytes or a
     * PEM-wrapped certificate.
     */
    private static Certificate certificate(InputStream data) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(data);
    }

    /**
     * Both passwords are required, or the call answers 400. The format defaults to JKS and the key
     * alias to the client's clientId.
     */
    private byte[] keystore(KeyStoreConfig config, PrivateKey key, Certificate certificate) throws Exception {
        if (config == null || config.storePassword == null || config.keyPassword == null) {
            throw new BadRequestException("Need to specify a store password and a key password");
        }
        KeyStore store = KeyStore.getInstance(config.format == null ? "JKS" : config.format);
        // Loading from a null stream sets up an empty store; without this step setKeyEntry throws
        // KeyStoreException.
        store.load(null, null);
        store.setKeyEntry(config.keyAlias == null ? client.getClientId() : config.keyAlias, key, config.keyPassword.toCharArray(),
                new Certificate[] { certificate });
        // Only an explicit true adds the realm certificate, so null counts as false. Its alias
        // defaults to the realm name, and the certificate is the realm's active key's, read in a
        // separate transaction.
        if (Boolean.TRUE.equals(config.realmCertificate)) {
            store.setCertificateEntry(config.realmAlias == null ? realm.getName() : config.realmAlias, runJobInTransaction(session ->
                    new KeyManager(session).getActiveKey(realm.getId()).certificate()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The store password protects the whole file, while the key password set above protects
        // only the key entry.
        store.store(bytes, config.storePassword.toCharArray());
        return bytes.toByteArray();
    }

    private CertificateRepresentation upload(boolean withKey) throws Exception {
        // Reads the multipart form of the current request. keystoreFormat picks the parsing path,
        // and the file part carries the bytes.
        FormData form = CurrentRequestManager.get().getFormData();
        String format = value(form, "keystoreFormat");
        FormValue file = form.getFirst("file");
        // A file part is read from its temporary file; a plain text field is turned into bytes
        // with the platform default charset.
        byte[] data = file.isFileItem() ? Files.readAllBytes(file.getFileItem().getFile()) : file.getValue().getBytes();
        // The format Certificate PEM stores only the certificate with a null key, whatever withKey
        // says, so any stored private key is removed.
        if ("Certificate PEM".equals(format)) {
            return store(certificate(new ByteArrayInputStream(data)), null);
        }
        // Any other format value is used as a KeyStore type such as JKS or PKCS12, and a
        // storePassword part must be sent to open it.
        KeyStore store = KeyStore.getInstance(format);
        store.load(new ByteArrayInputStream(data), value(form, "storePassword").toCharArray());
        String alias = value(form, "keyAlias");
        // The key is read only when withKey is set and a keyPassword is given; otherwise key is
        // null and store deletes the private key attribute. The same alias names both the key and
        // the certificate.
        PrivateKey key = withKey && value(form, "keyPassword") != null
                ? (PrivateKey) store.getKey(alias, value(form, "keyPassword").toCharArray()) : null;
        return store(store.getCertificate(alias), key);
    }

    /**
     * Returns the text of the first form part with this name, or null when no such part exists.
     */
    private static String value(FormData form, String name) {
        FormValue value = form.getFirst(name);
        return value == null ? null : value.getValue();
    }

    private CertificateRepresentation store(Certificate certificate, PrivateKey key) throws Exception {
        // Builds the returned representation before the transaction starts, with base64 of each
        // object's encoded form.
        CertificateRepresentation rep = new CertificateRepresentation();
        rep.certificate = Base64.getEncoder().encodeToString(certificate.getEncoded());
        rep.privateKey = key == null ? null : Base64.getEncoder().encodeToString(key.getEncoded());
        return runJobInTransaction(session -> {
            ClientRepresentation update = new ClientRepresentation();
            // The map is copied into a HashMap because Map.of is immutable and the private key may
            // be put into it next.
            update.attributes = new HashMap<>(Map.of(prefix + ".certificate", rep.certificate));
            ClientEntity entity = session.find(ClientEntity.class, client.getId());
            if (rep.privateKey != null) {
                update.attributes.put(prefix + ".private.key", rep.privateKey);
            } else {
                // With no key, the old private key attribute is removed from the entity itself
                // instead of being sent in the update.
                entity.getAttributes().removeIf(attribute -> attribute.getName().equals(prefix + ".private.key"));
            }
            new ClientManager(session).updateClient(entity, update);
            // The event path names the prefix, for example clients/<id>/certificates/saml.signing.
            auth.adminEvent(session, realm, "ACTION", "CLIENT", "clients/" + client.getId() + "/certificates/" + prefix, null);
            return rep;
        });
    }
}
