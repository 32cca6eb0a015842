/*
 * Lists the realm's keys in one transaction. It builds a map from each algorithm to the key id of
 * its active key. For every key it also gives the provider component, priority, status, type and
 * use, plus the encoded public key and certificate where the key has a public key.
 */
package org.keycloak.services.resources.admin;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.KeysMetadataRepresentation;
import org.keycloak.services.managers.KeyManager;

/**
 * The realm's keys: the active one per algorithm, and each key with its provider, status and certificate.
 */
public class KeyResource {

    private final RealmEntity realm;

    public KeyResource(RealmEntity realm) {
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public KeysMetadataRepresentation getKeyMetadata() {
        return KeycloakModelUtils.runJobInTransaction(session -> {
            List<KeyManager.RealmKey> keys = new KeyManager(session).getKeys(realm.getId());
            KeysMetadataRepresentation rep = new KeysMetadataRepresentation();
            rep.active = new LinkedHashMap<>();
            // Only keys that are both active and enabled count, and putIfAbsent keeps the first
            // one listed, so of two active RS256 keys the earlier one is reported.
            keys.stream().filter(key -> key.active() && key.enabled()).forEach(key -> rep.active.putIfAbsent(key.algorithm(), key.kid()));
            rep.keys = keys.stream().map(key -> {
                KeysMetadataRepresentation.KeyMetadataRepresentation metadata = new KeysMetadataRepresentation.KeyMetadataRepresentation();
                metadata.providerId = key.componentId();
                metadata.providerPriority = key.priority();
                metadata.kid = key.kid();
                // Disabled takes precedence: a disabled key shows DISABLED whatever its active
                // flag says.
                metadata.status = !key.enabled() ? "DISABLED" : key.active() ? "ACTIVE" : "PASSIVE";
                // A key with no public key is typed OCT and is returned below without public key
                // or certificate. Only algorithm AES is marked ENC; every other algorithm is
                // marked SIG.
                metadata.type = key.publicKey() == null ? "OCT" : "RSA";
                metadata.algorithm = key.algorithm();
                metadata.use = "AES".equals(key.algorithm()) ? "ENC" : "SIG";
                if (key.publicKey() == null) {
                    return metadata;
                }
                metadata.publicKey = Base64.getEncoder().encodeToString(key.publicKey().getEncoded());
                metadata.certificate = key.encodedCertificate();
                return metadata;
            }).toList();
            return rep;
        });
    }
}
