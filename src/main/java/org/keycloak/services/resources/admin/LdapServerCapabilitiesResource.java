/*
 * Answers a POST carrying LDAP connection settings with the capabilities the LDAP server reports,
 * as JSON. TestLdapConnectionResource.settings builds the settings from the request body for this
 * realm, and UserStorageManager then queries the server with them.
 */
package org.keycloak.services.resources.admin;

import javax.naming.NamingException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.TestLdapConnectionRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.managers.UserStorageManager;

/** The capabilities of an LDAP server ({@code /admin/realms/{realm}/ldap-server-capabilities}): its controls, extensions and features. */
public class LdapServerCapabilitiesResource {

    private final RealmEntity realm;

    public LdapServerCapabilitiesResource(RealmEntity realm) {
        this.realm = realm;
    }

    @POST
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response ldapServerCapabilities(TestLdapConnectionRepresentation config) {
        try {
            return Response.ok(UserStorageManager.capabilities(TestLdapConnectionResource.settings(realm, config)),
                    MediaType.APPLICATION_JSON).build();
        } catch (NamingException e) {
            // Only a NamingException from building the settings or from the query becomes a 400
            // with this message key; other exceptions leave the method.
            return ErrorResponseException.error("ldapErrorCantObtainCapabilities", Response.Status.BAD_REQUEST);
        }
    }
}
