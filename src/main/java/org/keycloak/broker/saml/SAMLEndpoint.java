/*
 * Serves the realm's side of a SAML login brokered to an outside identity provider. login builds
 * the AuthnRequest, saves its ID in the authentication session's notes and passes the session key
 * as RelayState. The provider's reply reaches one of four binding endpoints, and each of them
 * calls handle with a binding flag and, for logins the provider starts, a client id. For a
 * LogoutRequest, handle ends the matching user sessions. For a login Response, it finds the
 * authentication session, lets identity validate the assertion and hands the result to
 * BrokerManager. realm and provider are fixed per instance and are read on every call.
 */
package org.keycloak.broker.saml;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.BrokerManager;
import org.keycloak.services.managers.BrokerManager.BrokeredIdentity;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.LoginFormsManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.services.managers.UserSessionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The realm as the SAML service provider of a SAML identity provider ({@code /realms/{realm}/broker/{alias}/endpoint}):
 * its metadata, the signed AuthnRequest, and the provider's Response (signature, status, conditions, audience and
 * {@code InResponseTo} checked) or LogoutRequest.
 */
public class SAMLEndpoint {

    /**
     * login stores the AuthnRequest ID under this note key. handle reads it back so that identity
     * can require the Response's InResponseTo to equal it.
     */
    private static final String REQUEST_ID = "broker_saml_request_id";

    /**
     * The field is used only for the realm's id and name. handle looks the entity up again inside
     * each transaction.
     */
    private final RealmEntity realm;
    private final IdentityProviderRepresentation provider;

    public SAMLEndpoint(RealmEntity realm, IdentityProviderRepresentation provider) {
        this.realm = realm;
        this.provider = provider;
    }

    /**
     * Uses the provider's configured entityId when it is set, otherwise the server base URL plus
     * /realms/ and the realm name, for example .../realms/demo. The same value identifies the SP
     * in the AuthnRequest, the LogoutResponse and the descriptor, and it is the audience a
     * Response must name.
     */
    private static String entityId(RealmEntity realm, IdentityProviderRepresentation provider) {
        return provider.config.getOrDefault("entityId", HttpRequests.baseUrl() + "/realms/" + realm.getName());
    }

    /** The AuthnRequest for a login in progress (signed where the provider wants it), posted or redirected to the provider. */
    public static Response login(Session session, RealmEntity realm, IdentityProviderRepresentation provider,
            AuthenticationSessionEntity authSession) {
        String id = SamlManager.id();
        // The ID is saved before the request is sent so the Response can be tied to this login. A
        // later login in the same session overwrites the note, so only the newest request's
        // Response passes the InResponseTo check.
        authSession.notes.put(REQUEST_ID, id);
        String destination = provider.config.get("singleSignOnServiceUrl");
        Document request = SamlManager.parse(SamlManager.authnRequest(entityId(realm, provider), destination,
                BrokerManager.endpoint(realm, provider.alias), provider.config.getOrDefault("nameIDPolicyFormat",
                        SamlManager.NAME_ID_FORMATS.get("persistent")), id));
        boolean signed = "true".equals(provider.config.get("wantAuthnRequestsSigned"));
        // Signing uses the realm's active key and is applied to the parsed DOM before serialising,
        // so the signature covers the XML that is sent.
        if (signed) {
            SamlManager.sign(request.getDocumentElement(), new KeyManager(session).getActiveKey(realm.getId()));
        }
        String xml = SamlManager.toString(request);
        // A signed request is always posted as a form, and so is any request when
        // postBindingAuthnRequest is "true". Otherwise the browser gets a 302 to the redirect URL.
        // In both cases the RelayState is the authentication session's key, which handle later
        // uses to find the session again.
        return signed || "true".equals(provider.config.get("postBindingAuthnRequest"))
                ? SamlManager.postForm(destination, "SAMLRequest", xml, authSession.key())
                : Response.status(Response.Status.FOUND).location(URI.create(SamlManager.redirectUrl(destination, "SAMLRequest", xml,
                        authSession.key()))).build();
    }

    @GET
    @NoCache
    @Path("descriptor")
    public Response getSPDescriptor() {
        // The metadata is built on every call inside a transaction, so the certificate always
        // comes from the realm's currently active key.
        return runJobInTransaction(session -> Response.ok(SamlManager.descriptor(entityId(realm, provider), false,
                BrokerManager.endpoint(realm, provider.alias), new KeyManager(session).getActiveKey(realm.getId()).encodedCertificate(),
                provider.config.getOrDefault("nameIDPolicyFormat", SamlManager.NAME_ID_FORMATS.get("persistent")),
                "true".equals(provider.config.get("wantAuthnRequestsSigned"))), MediaType.APPLICATION_XML).build());
    }

    @GET
    public Response redirectBinding(@QueryParam("SAMLRequest") String samlRequest, @QueryParam("SAMLResponse") String samlResponse,
            @QueryParam("SAMLart") String samlArt, @QueryParam("RelayState") String relayState) {
        // The true flag tells SamlManager.decode that the message came in the query string. A null
        // client id means the RelayState must name a login the realm started.
        return handle(samlRequest, samlResponse, relayState, true, null);
    }

    @POST
    @NoCache
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response postBinding(@FormParam("SAMLRequest") String samlRequest, @FormParam("SAMLResponse") String samlResponse,
            @FormParam("SAMLart") String samlArt, @FormParam("RelayState") String relayState) {
        return handle(samlRequest, samlResponse, relayState, false, null);
    }

    /**
     * These are logins started by the provider. The client id in the path selects the realm client
     * that gets a new authentication session.
     */
    @GET
    @Path("clients/{client_id}")
    public Response redirectBindingIdpInitiated(@QueryParam("SAMLRequest") String samlRequest, @QueryParam("SAMLResponse") String samlResponse,
            @QueryParam("RelayState") String relayState, @PathParam("client_id") String clientId) {
        return handle(samlRequest, samlResponse, relayState, true, clientId);
    }

    @POST
    @NoCache
    @Path("clients/{client_id}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response postBindingIdpInitiated(@FormParam("SAMLRequest") String samlRequest, @FormParam("SAMLResponse") String samlResponse,
            @FormParam("RelayState") String relayState, @PathParam("client_id") String clientId) {
        return handle(samlRequest, samlResponse, relayState, false, clientId);
    }

    /**
     * A LogoutRequest of the provider (the sessions it made end) or its Response to a login: of the login the RelayState
     * names, or, sent unasked for a client of the realm, of a new login to that client.
     */
    private Response handle(String request, String response, String relayState, boolean redirect, String clientId) {
        return runJobInTransaction(session -> {
            // Looks the realm up again by id in this transaction's session instead of using the
            // instance held in the field.
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            RealmRepresentation settings = new RealmManager(session).toRepresentation(entity);
            LoginFormsManager forms = new LoginFormsManager(session, settings, null);
            // Any SAMLRequest is treated as a LogoutRequest. A SAMLResponse is examined only when
            // no request is present.
            if (request != null) {
                Element logout = SamlManager.decode(request, redirect).getDocumentElement();
                // The signature is checked only when validateSignature is "true". The check uses
                // the public key of the first certificate in the comma-separated
                // signingCertificate setting. A failure returns before any session is touched.
                if ("true".equals(provider.config.get("validateSignature")) && !SamlManager.verify(logout, SamlManager.certificate(
                        provider.config.getOrDefault("signingCertificate", "").split(",")[0]).getPublicKey(), redirect)) {
                    return forms.error("invalidFederatedIdentityActionMessage");
                }
                String nameId = SamlManager.text(logout, SamlManager.ASSERTION, "NameID");
                UserSessionManager sessions = new UserSessionManager(session);
                // Removes each realm user session whose notes name this provider's alias and the
                // same NameID. With no NameID in the request nothing matches, so nothing is
                // removed.
                sessions.getUserSessions(realm.getId(), false).stream().filter(userSession -> provider.alias.equals(userSession.notes.get(
                        "identity_provider")) && nameId != null && nameId.equals(userSession.notes.get("identity_provider_identity")))
                        .forEach(sessions::removeUserSession);
                // The LogoutResponse answers the request's ID with a success status. Without a
                // singleLogoutServiceUrl it is not sent and the user sees the logged-out page.
                // Otherwise it is posted to that URL with the incoming RelayState.
                String answer = SamlManager.statusResponse("LogoutResponse", entityId(realm, provider), provider.config.get(
                        "singleLogoutServiceUrl"), logout.getAttribute("ID"), SamlManager.SUCCESS);
                return provider.config.get("singleLogoutServiceUrl") == null ? forms.info("loggedOutMessage")
                        : SamlManager.postForm(provider.config.get("singleLogoutServiceUrl"), "SAMLResponse", answer, relayState);
            }
            if (response == null) {
                return forms.error("invalidFederatedIdentityActionMessage");
            }
            Document document = SamlManager.decode(response, redirect);
            // A LogoutResponse ends the flow with the logged-out page, and nothing else in it is
            // checked.
            if ("LogoutResponse".equals(document.getDocumentElement().getLocalName())) {
                return forms.info("loggedOutMessage");
            }
            // When a client id is present, unsolicited builds a new session. Otherwise the
            // RelayState must be the key that login handed out. A missing RelayState and one no
            // longer in the cache both lead to the expired-code page.
            AuthenticationSessionEntity authSession = clientId == null ? relayState == null ? null
                    : AuthenticationProcessor.cache().get(relayState) : unsolicited(session, entity, settings, clientId);
            if (authSession == null) {
                return forms.error("expiredCodeMessage");
            }
            // Only a login the realm started has a stored request ID to match. For an unsolicited
            // login, null skips the InResponseTo check.
            BrokeredIdentity identity = identity(document, clientId == null ? authSession.notes.get(REQUEST_ID) : null);
            if (identity == null) {
                return forms.error("invalidFederatedIdentityActionMessage");
            }
            return new BrokerManager(session, entity).authenticated(authSession, provider, identity);
        });
    }

    /** A login to a client of the realm that the provider started. */
    private AuthenticationSessionEntity unsolicited(Session session, RealmEntity realm, RealmRepresentation settings, String clientId) {
        // An unknown client id returns null, which handle shows as an expired code.
        ClientEntity client = new ClientManager(session).getClientByClientId(realm.getId(), clientId);
        if (client == null) {
            return null;
        }
        ClientRepresentation rep = new ClientManager(session).toRepresentation(client);
        // The target is the client's base URL when set, otherwise its first redirect URI, resolved
        // for the client in either case. A client with neither gets no session.
        String target = rep.baseUrl != null ? AuthenticationProcessor.resolve(rep, rep.baseUrl) : rep.redirectUris.isEmpty() ? null
                : AuthenticationProcessor.resolve(rep, rep.redirectUris.get(0));
        // The new session is an authorization-code request whose redirect_uri is that target.
        return target == null ? null : AuthenticationProcessor.createAuthSession(realm, settings, client, Map.of("redirect_uri", target,
                "response_type", "code"));
    }

    /** The identity of a Response that checks: signed as the provider says, successful, in time, for this SP; null otherwise. */
    private BrokeredIdentity identity(Document document, String requestId) {
        Element response = document.getDocumentElement();
        Element assertion = SamlManager.element(response, SamlManager.ASSERTION, "Assertion");
        Element status = SamlManager.element(response, SamlManager.PROTOCOL_NS, "StatusCode");
        // Rejects a reply that has no assertion, no status code or a status other than success,
        // before any signature work is done.
        if (assertion == null || status == null || !SamlManager.SUCCESS.equals(status.getAttribute("Value"))) {
            return null;
        }
        if ("true".equals(provider.config.get("validateSignature"))) {
            var key = SamlManager.certificate(provider.config.getOrDefault("signingCertificate", "").split(",")[0]).getPublicKey();
            // A valid signature on either the whole Response or the Assertion alone is enough. The
            // reply is rejected only when both checks fail.
            if (!SamlManager.verify(response, key) && !SamlManager.verify(assertion, key)) {
                return null;
            }
        }
        Element conditions = SamlManager.element(assertion, SamlManager.ASSERTION, "Conditions");
        Instant now = Instant.now();
        // Each of three checks can reject the reply. InResponseTo must equal the stored ID when
        // one is given. NotBefore may lie up to 30 s ahead. The current time minus 30 s must still
        // be before NotOnOrAfter, so a NotOnOrAfter 10 s ago passes and one 40 s ago fails. An
        // empty attribute skips its own check, and a missing Conditions element skips both time
        // checks.
        if (requestId != null && !requestId.equals(response.getAttribute("InResponseTo")) || conditions != null
                && (!conditions.getAttribute("NotBefore").isEmpty() && now.plusSeconds(30).isBefore(Instant.parse(conditions.getAttribute("NotBefore")))
                        || !conditions.getAttribute("NotOnOrAfter").isEmpty() && !now.minusSeconds(30).isBefore(Instant.parse(
                                conditions.getAttribute("NotOnOrAfter"))))) {
            return null;
        }
        NodeList audiences = assertion.getElementsByTagNameNS(SamlManager.ASSERTION, "Audience");
        // With no Audience element the check passes. Otherwise one element whose trimmed text
        // equals the entity id is enough, so two audiences with one match still pass.
        boolean audience = audiences.getLength() == 0;
        for (int i = 0; i < audiences.getLength(); i++) {
            audience |= entityId(realm, provider).equals(audiences.item(i).getTextContent().trim());
        }
        String nameId = SamlManager.text(assertion, SamlManager.ASSERTION, "NameID");
        // A missing NameID rejects the reply, in the same way as a failed audience check.
        if (!audience || nameId == null) {
            return null;
        }
        // Collects every Attribute by its Name into a list of its value texts, in document order.
        // An Attribute with no values maps to an empty list. A repeated Name keeps only the values
        // of its last occurrence.
        Map<String, Object> attributes = new HashMap<>();
        NodeList elements = assertion.getElementsByTagNameNS(SamlManager.ASSERTION, "Attribute");
        for (int i = 0; i < elements.getLength(); i++) {
            Element attribute = (Element) elements.item(i);
            NodeList values = attribute.getElementsByTagNameNS(SamlManager.ASSERTION, "AttributeValue");
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < values.getLength(); j++) {
                texts.add(values.item(j).getTextContent());
            }
            attributes.put(attribute.getAttribute("Name"), texts);
        }
        Element authn = SamlManager.element(assertion, SamlManager.ASSERTION, "AuthnStatement");
        // email, firstName and lastName take the first value of the attributes with those names,
        // or null when absent. The assertion's XML and the AuthnStatement's SessionIndex are
        // passed along too, and SessionIndex is null when there is no AuthnStatement.
        return new BrokeredIdentity(nameId, nameId, first(attributes, "email"), first(attributes, "firstName"), first(attributes, "lastName"),
                attributes, SamlManager.toString(assertion), authn == null ? null : authn.getAttribute("SessionIndex"));
    }

    private static String first(Map<String, Object> attributes, String name) {
        // The cast holds because identity stores only List<String> values. For example, email
        // mapped to [a, b] gives a, while [] or a missing name gives null.
        List<?> values = (List<?>) attributes.get(name);
        return values == null || values.isEmpty() ? null : (String) values.get(0);
    }
}
