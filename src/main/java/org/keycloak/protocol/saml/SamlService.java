/*
 * Runs the realm's SAML identity provider endpoints, with database work in transactions from
 * runJobInTransaction. The browser bindings decode a client request in handle: a LogoutRequest
 * ends a session through logout, and an AuthnRequest starts a browser login with notes that hold
 * the checked ACS URL. The SOAP routes read the envelope body in body, and send an ECP
 * AuthnRequest to the ECP profile, an ArtifactResolve to resolve, and anything else to logout.
 * client links every path to a registered client by the message's Issuer, and checks the signature
 * where the client asks for one.
 */
package org.keycloak.protocol.saml;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.protocol.saml.profile.ecp.SamlEcpProfileService;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.LoginFormsManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.services.managers.UserSessionManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The realm as a SAML identity provider ({@code /realms/{realm}/protocol/saml}): its metadata, the login and logout
 * requests of its SAML clients in the HTTP-Redirect, HTTP-POST and SOAP bindings, artifact resolution, and IdP-initiated
 * logins.
 */
public class SamlService {

    /**
     * The realm of every route; each transaction re-reads its entity and settings by id.
     */
    protected final RealmEntity realm;

    public SamlService(RealmEntity realm) {
        this.realm = realm;
    }

    /**
     * The Issuer written into the LogoutResponse and ArtifactResponse messages this service
     * builds.
     */
    protected String issuer() {
        return HttpRequests.baseUrl() + "/realms/" + realm.getName();
    }

    @GET
    @NoCache
    @Path("descriptor")
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    public String getDescriptor() {
        return runJobInTransaction(session -> descriptor(session, realm));
    }

    /** The realm's IdP metadata. */
    public static String descriptor(Session session, RealmEntity realm) {
        // Builds the same issuer as issuer() without an instance, so it can be called statically.
        // The SSO endpoint is issuer plus /protocol/saml, and the key is the realm's active
        // certificate.
        String issuer = HttpRequests.baseUrl() + "/realms/" + realm.getName();
        return SamlManager.descriptor(issuer, true, issuer + "/protocol/saml", new KeyManager(session).getActiveKey(realm.getId())
                .encodedCertificate(), SamlManager.NAME_ID_FORMATS.get("username"), false);
    }

    /**
     * The HTTP-Redirect binding: true makes handle decode the query form of the message and check
     * its signature in the query.
     */
    @GET
    public Response redirectBinding(@QueryParam("SAMLRequest") String samlRequest, @QueryParam("SAMLResponse") String samlResponse,
            @QueryParam("SAMLart") String samlArt, @QueryParam("RelayState") String relayState) {
        return handle(samlRequest, relayState, true);
    }

    /**
     * The HTTP-POST binding: the message arrives as a form value and is decoded the POST way.
     */
    @POST
    @NoCache
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response postBinding(@FormParam("SAMLRequest") String samlRequest, @FormParam("SAMLResponse") String samlResponse,
            @FormParam("SAMLart") String samlArt, @FormParam("RelayState") String relayState) {
        return handle(samlRequest, relayState, false);
    }

    /** A client's AuthnRequest (a login in the browser flow) or LogoutRequest; a LogoutResponse ends at a logged-out page. */
    private Response handle(String request, String relayState, boolean redirect) {
        return runJobInTransaction(session -> {
            RealmRepresentation settings = new RealmManager(session).toRepresentation(session.find(RealmEntity.class, realm.getId()));
            LoginFormsManager forms = new LoginFormsManager(session, settings, null);
            // With no SAMLRequest, for instance when only a SAMLResponse comes back from a client
            // after logout, the user gets the logged-out page.
            if (request == null) {
                return forms.info("loggedOutMessage");
            }
            Element message = SamlManager.decode(request, redirect).getDocumentElement();
            ClientEntity client = client(session, message, redirect);
            // An unknown Issuer or a refused signature gives the same error page.
            if (client == null) {
                return forms.error("invalidRequesterMessage");
            }
            ClientRepresentation rep = new ClientManager(session).toRepresentation(client);
            if ("LogoutRequest".equals(message.getLocalName())) {
                // The session ends before the answer is chosen. A client without a POST logout URL
                // gets no LogoutResponse, only the page.
                String response = logout(session, message);
                String url = rep.attributes.get("saml_single_logout_service_url_post");
                return url == null ? forms.info("loggedOutMessage") : SamlManager.postForm(url, "SAMLResponse", response, relayState);
            }
            // DOM's getAttribute returns "" for a missing attribute, so a request without an ACS
            // URL is caught by isEmpty below, not by a null check.
            String acs = message.getAttribute("AssertionConsumerServiceURL");
            // Answering by redirect needs both a request that came by redirect and a client whose
            // force-post attribute is explicitly "false"; a missing attribute means POST.
            boolean redirectBack = redirect && "false".equals(rep.attributes.get("saml.force.post.binding"));
            acs = acs.isEmpty() ? Objects.requireNonNullElse(rep.attributes.get(redirectBack ? "saml_assertion_consumer_url_redirect"
                    : "saml_assertion_consumer_url_post"), rep.redirectUris.isEmpty() ? "" : rep.redirectUris.get(0)) : acs;
            // Whether the ACS URL was given or derived, it must pass the client's redirect URI
            // check.
            if (!AuthenticationProcessor.isValidRedirectUri(rep, acs)) {
                return forms.error("invalidParameterMessage");
            }
            // The notes go with the login and drive the SAML answer at its end: where to send it,
            // and which request ID it answers.
            Map<String, String> notes = new HashMap<>(Map.of("protocol", SamlManager.PROTOCOL, "redirect_uri", acs, "saml_request_id",
                    message.getAttribute("ID")));
            if (relayState != null) {
                notes.put("relay_state", relayState);
            }
            if (redirectBack) {
                notes.put("binding", "redirect");
            }
            return AuthenticationProcessor.startLogin(session, session.find(RealmEntity.class, realm.getId()), settings, client, notes, null);
        });
    }

    /**
     * The SAML client that issued a message: a signature, where the client asks for one and gives its certificate, must
     * check (in the query, for a message of the HTTP-Redirect binding); null for an unknown or refused requester.
     */
    protected ClientEntity client(Session session, Element message, boolean redirect) {
        // The client is looked up by the clientId that equals the Issuer text.
        ClientEntity client = new ClientManager(session).getClientByClientId(realm.getId(), SamlManager.text(message, SamlManager.ASSERTION,
                "Issuer"));
        if (client == null) {
            return null;
        }
        Map<String, String> attributes = new ClientManager(session).toRepresentation(client).attributes;
        String certificate = attributes.get("saml.signing.certificate");
        // Null only when the client does not turn signatures off ("false"), a signing certificate
        // is stored, and the signature fails against that certificate's key.
        return !"false".equals(attributes.get("saml.client.signature")) && certificate != null
                && !SamlManager.verify(message, SamlManager.certificate(certificate).getPublicKey(), redirect) ? null : client;
    }

    /** Ends the user session a LogoutRequest names by its SessionIndex; the LogoutResponse. */
    private String logout(Session session, Element request) {
        // A missing SessionIndex or an unknown session removes nothing, but the answer is still a
        // success.
        String index = SamlManager.text(request, SamlManager.PROTOCOL_NS, "SessionIndex");
        RealmRepresentation settings = new RealmManager(session).toRepresentation(session.find(RealmEntity.class, realm.getId()));
        UserSessionEntity userSession = index == null ? null : new UserSessionManager(session).getUserSession(realm.getId(), settings,
                index, false);
        if (userSession != null) {
            new UserSessionManager(session).removeUserSession(userSession);
        }
        // The LogoutResponse answers the request's ID with a success status, whether or not a
        // session was found.
        return SamlManager.statusResponse("LogoutResponse", issuer(), null, request.getAttribute("ID"), SamlManager.SUCCESS);
    }

    /** SOAP: an ECP AuthnRequest (to the ECP profile), a LogoutRequest, or an ArtifactResolve. */
    @POST
    @NoCache
    @Consumes({ "application/soap+xml", MediaType.TEXT_XML })
    public Response soapBinding(InputStream inputStream) {
        // An unreadable envelope fails here with 400 before any transaction starts.
        Element message = body(inputStream);
        // The ECP profile gets the AuthnRequest itself and does the client and login checks.
        if ("AuthnRequest".equals(message.getLocalName())) {
            return new SamlEcpProfileService(realm).authenticate(message);
        }
        if ("ArtifactResolve".equals(message.getLocalName())) {
            return resolve(message);
        }
        // Any other message is taken as a LogoutRequest: an unknown or refused client gets 403;
        // otherwise the session ends and the LogoutResponse goes back in a SOAP envelope.
        return runJobInTransaction(session -> client(session, message, false) == null ? Response.status(Response.Status.FORBIDDEN).build()
                : Response.ok(SamlManager.soap(logout(session, message)), MediaType.TEXT_XML).build());
    }

    /** The first element in the Body of a SOAP envelope. */
    protected static Element body(InputStream inputStream) {
        try {
            // Text nodes such as whitespace may come before the first element in Body, so the loop
            // below skips to it.
            Node body = SamlManager.element(SamlManager.parse(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8)),
                    "http://schemas.xmlsoap.org/soap/envelope/", "Body").getFirstChild();
            // A Body with no element child runs out of siblings: body becomes null, and the next
            // getNextSibling throws a NullPointerException. A missing Body throws the same way.
            // Both turn into a 400.
            while (!(body instanceof Element)) {
                body = body.getNextSibling();
            }
            return (Element) body;
        } catch (IOException | NullPointerException e) {
            throw new BadRequestException("Unreadable SOAP message");
        }
    }

    /** An ArtifactResponse carrying the Response an artifact stands for (once), to the client it was for. */
    private Response resolve(Element request) {
        String artifact = SamlManager.text(request, SamlManager.PROTOCOL_NS, "Artifact");
        // The client check runs in its own transaction, and the cache is read outside it.
        ClientEntity client = runJobInTransaction(session -> client(session, request, false));
        // remove both reads and deletes the stored Response, so each artifact resolves at most
        // once. The key holds the clientId, so only the client it was stored for can resolve it.
        String response = artifact == null || client == null ? null : (String) CacheManagerFactory.getCache(CacheManagerFactory.ACTION_TOKENS)
                .remove("saml-artifact:" + client.getClientId() + ":" + artifact);
        // The answer is a success either way. Without a stored Response, the ArtifactResponse is
        // sent empty.
        String answer = SamlManager.statusResponse("ArtifactResponse", issuer(), null, request.getAttribute("ID"), SamlManager.SUCCESS);
        // The stored Response XML is spliced in just before the closing tag of the
        // ArtifactResponse.
        return Response.ok(SamlManager.soap(response == null ? answer : answer.replace("</samlp:ArtifactResponse>", response
                + "</samlp:ArtifactResponse>")), MediaType.TEXT_XML).build();
    }

    @POST
    @NoCache
    @Path("resolve")
    @Consumes({ "application/soap+xml", MediaType.TEXT_XML })
    public Response artifactResolutionService(InputStream inputStream) {
        // The dedicated resolution endpoint; it skips the SOAP dispatch and treats the body as an
        // ArtifactResolve.
        return resolve(body(inputStream));
    }

    /** A login started here for the client whose {@code saml_idp_initiated_sso_url_name} is given; it ends at the client's ACS. */
    @GET
    @Path("clients/{client}")
    @Produces("text/html; charset=utf-8")
    public Response idpInitiatedSSO(@PathParam("client") String clientUrlName, @QueryParam("RelayState") String relayState) {
        return runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            RealmEntity entity = session.find(RealmEntity.class, realm.getId());
            RealmRepresentation settings = new RealmManager(session).toRepresentation(entity);
            // Every client of the realm is scanned, and the first whose IdP-initiated URL name
            // matches starts the login.
            for (ClientEntity client : session.createQuery("from ClientEntity where realmId = :realm", ClientEntity.class)
                    .setParameter("realm", realm.getId()).list()) {
                ClientRepresentation rep = clients.toRepresentation(client);
                if (clientUrlName.equals(rep.attributes.get("saml_idp_initiated_sso_url_name"))) {
                    // The ACS URL is the client's POST ACS URL, else its first redirect URI, else
                    // its base URL. This path does not check it against the redirect URIs.
                    String acs = Objects.requireNonNullElse(rep.attributes.get("saml_assertion_consumer_url_post"), rep.redirectUris
                            .isEmpty() ? rep.baseUrl : rep.redirectUris.get(0));
                    Map<String, String> notes = new HashMap<>(Map.of("protocol", SamlManager.PROTOCOL, "redirect_uri", acs));
                    // A RelayState in the query overrides the client's default relay state, and
                    // with neither none is set.
                    String relay = relayState != null ? relayState : rep.attributes.get("saml_idp_initiated_sso_relay_state");
                    if (relay != null) {
                        notes.put("relay_state", relay);
                    }
                    return AuthenticationProcessor.startLogin(session, entity, settings, client, notes, null);
                }
            }
            // Reached only when no client carries the name in the path.
            return new LoginFormsManager(session, settings, null).error("clientNotFoundMessage");
        });
    }
}
