/*
 * Tests LDAP connection settings sent either as a form or as JSON. The form endpoint copies its
 * fields into a TestLdapConnectionRepresentation and calls the JSON endpoint; settings turns that
 * into a map, swapping a masked credential for a stored one when allowed, and
 * UserStorageManager.test runs the given action on it. A null result becomes 204, and any error
 * message a 400 carrying it.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.ComponentEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.TestLdapConnectionRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.managers.UserStorageManager;

/** Tests LDAP settings ({@code /admin/realms/{realm}/testLDAPConnection}): 204, or 400 with the error. */
public class TestLdapConnectionResource {

    private final RealmEntity realm;

    public TestLdapConnectionResource(RealmEntity realm) {
        this.realm = realm;
    }

    @POST
    @NoCache
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Deprecated
    public Response testLDAPConnection(@FormParam("action") String action, @FormParam("connectionUrl") String connectionUrl,
            @FormParam("bindDn") String bindDn, @FormParam("bindCredential") String bindCredential,
            @FormParam("useTruststoreSpi") String useTruststoreSpi, @FormParam("connectionTimeout") String connectionTimeout,
            @FormParam("componentId") String componentId, @FormParam("startTls") String startTls) {
        // Only action, connectionUrl, bindDn, bindCredential, connectionTimeout and componentId
        // are copied, so authType stays unset on this path.
        TestLdapConnectionRepresentation config = new TestLdapConnectionRepresentation();
        config.action = action;
        config.connectionUrl = connectionUrl;
        config.bindDn = bindDn;
        config.bindCredential = bindCredential;
        config.connectionTimeout = connectionTimeout;
        config.componentId = componentId;
        return testLDAPConnection(config);
    }

    @POST
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testLDAPConnection(TestLdapConnectionRepresentation config) {
        String error = UserStorageManager.test(settings(realm, config), config.action);
        return error == null ? Response.noContent().build() : ErrorResponseException.error(error, Response.Status.BAD_REQUEST);
    }

    /** The settings of a test; a masked credential is the stored one of the component named, for its own connection URL. */
    static Map<String, String> settings(RealmEntity realm, TestLdapConnectionRepresentation config) {
        // Every key is put even when its value is null, which HashMap allows.
        Map<String, String> settings = new HashMap<>();
        settings.put("connectionUrl", config.connectionUrl);
        settings.put("bindDn", config.bindDn);
        settings.put("bindCredential", config.bindCredential);
        settings.put("connectionTimeout", config.connectionTimeout);
        settings.put("authType", config.authType);
        // Only the mask value together with a component id triggers the lookup; any other
        // credential, or the mask without an id, is passed on as given.
        if (ComponentResource.MASK.equals(config.bindCredential) && config.componentId != null) {
            settings.put("bindCredential", runJobInTransaction(session -> {
                ComponentEntity component = session.find(ComponentEntity.class, config.componentId);
                // The stored credential is used only if the component exists, belongs to this
                // realm and stores the same connectionUrl as the request (Objects.equals, so two
                // nulls match); otherwise bindCredential becomes null. Example: stored URL A and
                // tested URL B give null rather than the stored value.
                return component == null || !component.getRealmId().equals(realm.getId())
                        || !Objects.equals(config.connectionUrl, UserStorageManager.config(component).get("connectionUrl")) ? null
                        : UserStorageManager.config(component).get("bindCredential");
            }));
        }
        return settings;
    }
}
