/*
 * Serves a realm's public description as JSON and answers CORS preflight for it. The realm entity
 * is fixed at construction. getRealm opens its own transaction to read the realm's active public
 * key and its not-before value. It builds the token and account service URLs from the request's
 * base URL and the realm name.
 */
package org.keycloak.services.resources;

import java.util.Base64;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.PublishedRealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.RealmManager;

/**
 * What anyone may read of a realm.
 */
public class PublicRealmResource {

    private final RealmEntity realm;

    public PublicRealmResource(RealmEntity realm) {
        this.realm = realm;
    }

    @OPTIONS
    @Path("/")
    public Response accountPreflight() {
        return Cors.preflight("GET");
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public PublishedRealmRepresentation getRealm() {
        return KeycloakModelUtils.runJobInTransaction(session -> {
            PublishedRealmRepresentation rep = new PublishedRealmRepresentation();
            // For example, realm demo gives the base URL followed by /realms/demo, and the two
            // service URLs below add /protocol/openid-connect and /account to that.
            String realmUrl = HttpRequests.baseUrl() + "/realms/" + realm.getName();
            rep.realm = realm.getName();
            // The key is sent in its standard getEncoded form as padded standard Base64, with no
            // PEM header or footer lines.
            rep.publicKeyPem = Base64.getEncoder().encodeToString(
                    new KeyManager(session).getActiveKey(realm.getId()).publicKey().getEncoded());
            rep.tokenServiceUrl = realmUrl + "/protocol/openid-connect";
            rep.accountServiceUrl = realmUrl + "/account";
            rep.notBefore = new RealmManager(session).toRepresentation(realm).notBefore;
            return rep;
        });
    }
}
