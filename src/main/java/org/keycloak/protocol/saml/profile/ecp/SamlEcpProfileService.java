package org.keycloak.protocol.saml.profile.ecp;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.Map;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.protocol.saml.SamlService;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.managers.UserSessionManager;
import org.w3c.dom.Element;

/**
 * The SAML ECP profile: an AuthnRequest sent over SOAP (PAOS) by an enhanced client, whose user authenticates by HTTP
 * basic; the answer is a SOAP envelope with the Response and the ECP header naming the assertion consumer service.
 */
public class SamlEcpProfileService extends SamlService {

    public SamlEcpProfileService(RealmEntity realm) {
        super(realm);
    }

    public Response authenticate(Element request) {
        // Read before the transaction. A missing header, or one without a password, counts as no
        // user.
        String[] credentials = HttpRequests.basicCredentials();
        return runJobInTransaction(session -> {
            ClientEntity client = client(session, request, false);
            UserManager users = new UserManager(session);
            UserEntity user = credentials == null || credentials.length < 2 ? null : users.getUserByUsername(realm.getId(), credentials[0]);
            // Gives one 401 with a Basic challenge for an unknown client, an unknown or disabled
            // user and a wrong password, so the answer doesn't tell these apart.
            if (client == null || user == null || !user.isEnabled() || !users.validatePassword(user, credentials[1])) {
                return Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"" + realm.getName() + "\"")
                        .build();
            }
            ClientRepresentation rep = new ClientManager(session).toRepresentation(client);
            String acs = request.getAttribute("AssertionConsumerServiceURL");
            // Becomes "" when the request names no ACS and the client has no POST ACS; the value
            // must still pass the redirect-URI check.
            acs = acs.isEmpty() ? rep.attributes.getOrDefault("saml_assertion_consumer_url_post", "") : acs;
            if (!AuthenticationProcessor.isValidRedirectUri(rep, acs)) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            UserSessionManager sessions = new UserSessionManager(session);
            UserSessionEntity userSession = sessions.createUserSession(user, user.getUsername(), HttpRequests.remoteAddress(), "saml", false);
            Map<String, String> notes = Map.of("redirect_uri", acs, "saml_request_id", request.getAttribute("ID"), "binding", "soap");
            sessions.createClientSession(userSession, client, notes);
            String envelope = (String) SamlManager.loginResponse(session, session.find(RealmEntity.class, realm.getId()), client, user,
                    userSession, notes).getEntity();
            // The ECP header is added by replacing the literal "<soap:Body>" of the login
            // response, so a Body tag written any other way would leave it out. mustUnderstand and
            // actor follow the ECP profile.
            return Response.ok(envelope.replace("<soap:Body>", "<soap:Header><ecp:Response xmlns:ecp=\"urn:oasis:names:tc:SAML:2.0:profiles"
                    + ":SSO:ecp\" soap:mustUnderstand=\"1\" soap:actor=\"http://schemas.xmlsoap.org/soap/actor/next\""
                    + " AssertionConsumerServiceURL=\"" + acs + "\"/></soap:Header><soap:Body>"), MediaType.TEXT_XML).build();
        });
    }
}
