/*
 * Serves admin operations on one client of a realm. Most endpoints go through run, which finds the
 * client again by id in a new transaction and applies a job to it. When run is given an operation
 * name, it also records an admin event under clients/<id> plus a path. Sub-resources for roles,
 * scope mappings, protocol mappers, scope evaluation and certificates are built on each request
 * from the held auth, realm and client. Installation files, SAML adapter XML, the mod_auth_mellon
 * zip, session lists and node actions are assembled here from the client's representation and
 * attributes.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.protocol.saml.SamlService;
import org.keycloak.representations.adapters.action.GlobalRequestResult;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.ClientScopeRepresentation;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.representations.idm.UserSessionRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.RoleMappingManager;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.services.managers.TokenManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.managers.UserSessionManager;
import org.keycloak.util.JsonSerialization;

/**
 * One client of the realm: its settings, secret, scopes, mappers, certificates, installation, sessions and nodes.
 */
public class ClientResource {

    private final AdminAuth auth;
    private final RealmEntity realm;
    /**
     * Within this class only its id is read, and jobs work on the entity that run finds by that
     * id.
     */
    private final ClientEntity client;

    public ClientResource(AdminAuth auth, RealmEntity realm, ClientEntity client) {
        this.auth = auth;
        this.realm = realm;
        this.client = client;
    }

    /** Runs a job on the client, in a transaction; with an operation given, the change is recorded as an admin event. */
    private <T> T run(String operation, String path, Object rep, BiFunction<Session, ClientEntity, T> job) {
        // The event is written after the job, in the same transaction, so a job that throws
        // records no event. path is appended to clients/<id>, for example /client-secret, and rep
        // is the event payload.
        return runJobInTransaction(session -> {
            T result = job.apply(session, session.find(ClientEntity.class, client.getId()));
            if (operation != null) {
                auth.adminEvent(session, realm, operation, "CLIENT", "clients/" + client.getId() + path, rep);
            }
            return result;
        });
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ClientRepresentation getClient() {
        return run(null, "", null, (session, entity) -> new ClientManager(session).toRepresentation(entity));
    }

    /** Updates what the representation carries; 409 for a client id that another client has. */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(final ClientRepresentation rep) {
        return run("UPDATE", "", rep, (session, entity) -> {
            ClientManager clients = new ClientManager(session);
            // A null clientId skips the check. Only a different entity with the same clientId
            // conflicts, compared by reference, since both entities come from the same session.
            ClientEntity other = rep.clientId == null ? null : clients.getClientByClientId(realm.getId(), rep.clientId);
            if (other != null && other != entity) {
                return ErrorResponseException.error("Client already exists", Response.Status.CONFLICT);
            }
            clients.updateClient(entity, rep);
            return Response.noContent().build();
        });
    }

    @DELETE
    public void deleteClient() {
        run("DELETE", "", null, (session, entity) -> {
            // The DELETE event is recorded after the removal, in the same transaction.
            new ClientManager(session).removeClient(entity);
            return null;
        });
    }

    @GET
    @Path("client-secret")
    @Produces(MediaType.APPLICATION_JSON)
    public CredentialRepresentation getClientSecret() {
        // Reads the secret from the client representation and wraps it with type secret.
        return run(null, "", null, (session, entity) -> secret(new ClientManager(session).toRepresentation(entity).secret));
    }

    /** A new secret for the client; the old one is refused from now on. */
    @POST
    @Path("client-secret")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public CredentialRepresentation regenerateSecret() {
        return run("ACTION", "/client-secret", null, (session, entity) -> {
            ClientRepresentation rep = new ClientRepresentation();
            // The new value is returned in this response, and GET client-secret later reads it
            // back from the stored client.
            rep.secret = ClientManager.generateSecret();
            new ClientManager(session).updateClient(entity, rep);
            return secret(rep.secret);
        });
    }

    private static CredentialRepresentation secret(String value) {
        CredentialRepresentation secret = new CredentialRepresentation();
        secret.type = "secret";
        secret.value = value;
        return secret;
    }

    /** Secrets are not rotated here: there is no rotated secret. */
    @GET
    @Path("client-secret/rotated")
    @Produces(MediaType.APPLICATION_JSON)
    public CredentialRepresentation getClientRotatedSecret() {
        throw new NotFoundException("Client does not have a rotated secret");
    }

    @DELETE
    @Path("client-secret/rotated")
    @Produces(MediaType.APPLICATION_JSON)
    public Response invalidateRotatedSecret() {
        // With no rotated secret there is nothing to invalidate, so this always answers 204.
        return Response.noContent().build();
    }

    /** A new registration access token, which the client registration service takes for this client. */
    @POST
    @Path("registration-access-token")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ClientRepresentation regenerateRegistrationAccessToken() {
        return run("ACTION", "/registration-access-token", null, (session, entity) -> {
            ClientManager clients = new ClientManager(session);
            ClientRepresentation rep = clients.toRepresentation(entity);
            // The token is set on a full representation of the client, which is what the caller
            // receives.
            rep.registrationAccessToken = clients.createRegistrationAccessToken(
                    new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm)), entity);
            return rep;
        });
    }

    @GET
    @Path("service-account-user")
    @Produces(MediaType.APPLICATION_JSON)
    public UserRepresentation getServiceAccountUser() {
        return run(null, "", null, (session, entity) -> {
            var user = new ClientManager(session).getServiceAccount(entity);
            // A client with no service account answers 404.
            if (user == null) {
                throw new NotFoundException("Service account not enabled for the client");
            }
            return new UserManager(session).toRepresentation(user);
        });
    }

    @GET
    @Path("default-client-scopes")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientScopeRepresentation> getDefaultClientScopes() {
        return scopes(true);
    }

    @PUT
    @Path("default-client-scopes/{clientScopeId}")
    public void addDefaultClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateScope(clientScopeId, true, true);
    }

    @DELETE
    @Path("default-client-scopes/{clientScopeId}")
    public void removeDefaultClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateScope(clientScopeId, true, false);
    }

    @GET
    @Path("optional-client-scopes")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ClientScopeRepresentation> getOptionalClientScopes() {
        return scopes(false);
    }

    @PUT
    @Path("optional-client-scopes/{clientScopeId}")
    public void addOptionalClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateScope(clientScopeId, false, true);
    }

    @DELETE
    @Path("optional-client-scopes/{clientScopeId}")
    public void removeOptionalClientScope(@PathParam("clientScopeId") String clientScopeId) {
        updateScope(clientScopeId, false, false);
    }

    private Stream<ClientScopeRepresentation> scopes(boolean defaultScope) {
        // Only id and name are filled in, and the list is built inside the transaction before it
        // is streamed again.
        return run(null, "", null, (session, entity) -> new ClientManager(session).getClientScopes(entity, defaultScope).stream().map(scope -> {
            ClientScopeRepresentation rep = new ClientScopeRepresentation();
            rep.id = scope.getId();
            rep.name = scope.getName();
            return rep;
        }).toList()).stream();
    }

    private void updateScope(String clientScopeId, boolean defaultScope, boolean add) {
        // Serves both lists. The event is CREATE or DELETE, with a path under
        // default-client-scopes or optional-client-scopes.
        run(add ? "CREATE" : "DELETE", (defaultScope ? "/default-client-scopes/" : "/optional-client-scopes/") + clientScopeId, null,
                (session, entity) -> {
                    ClientScopeEntity scope = session.find(ClientScopeEntity.class, clientScopeId);
                    // A scope of another realm is treated as missing, so it cannot be linked to
                    // this client.
                    if (scope == null || !scope.getRealmId().equals(realm.getId())) {
                        throw new NotFoundException("Client scope not found");
                    }
                    // Deletes any link between this client and scope, whatever its list. So adding
                    // moves a scope between default and optional, and removing clears it from both
                    // lists.
                    session.createMutationQuery("delete from ClientScopeClientMappingEntity where client = :client and clientScopeId = :scope")
                            .setParameter("client", entity).setParameter("scope", clientScopeId).executeUpdate();
                    if (add) {
                        // Only an add links the scope again, with the requested default flag.
                        new ClientManager(session).addClientScope(entity, scope, defaultScope);
                    }
                    return null;
                });
    }

    @Path("roles")
    public RoleContainerResource getRoleContainerResource() {
        return new RoleContainerResource(auth, realm, client);
    }

    @Path("scope-mappings")
    public ScopeMappedResource getScopeMappedResource() {
        // The client is the owner, by its id, and the last argument is the event path given to the
        // sub-resource.
        return new ScopeMappedResource(auth, realm, RoleMappingManager.Owner.CLIENT, client.getId(),
                "clients/" + client.getId() + "/scope-mappings");
    }

    @Path("protocol-mappers")
    public ProtocolMappersResource getProtocolMappers() {
        return new ProtocolMappersResource(auth, realm, client, null);
    }

    @Path("evaluate-scopes")
    public ClientScopeEvaluateResource clientScopeEvaluateResource() {
        return new ClientScopeEvaluateResource(realm, client);
    }

    @Path("certificates/{attr}")
    public ClientAttributeCertificateResource getCertficateResource(@PathParam("attr") String attributePrefix) {
        // The path segment becomes the attribute prefix unchanged, so certificates/saml.signing
        // works on the saml.signing attributes.
        return new ClientAttributeCertificateResource(auth, realm, client, attributePrefix);
    }

    /** The client's adapter configuration: {@code keycloak-oidc-keycloak-json}, or the JBoss subsystem XML of it. */
    @GET
    @Path("installation/providers/{providerId}")
    public Response getInstallationProvider(@PathParam("providerId") String providerId) {
        return run(null, "", null, (session, entity) -> {
            // The adapter config is built from the realm found in this session and from the
            // client.
            ClientManager.InstallationAdapterConfig config = new ClientManager(session).toInstallationRepresentation(
                    session.find(RealmEntity.class, realm.getId()), entity);
            return switch (providerId) {
                case "keycloak-oidc-keycloak-json" -> Response.ok(JsonSerialization.writeValueAsString(config), MediaType.APPLICATION_JSON)
                        .build();
                // A client with no credentials gets public-client true, and any other client gets
                // its secret as a credential element. sslRequired is upper-cased, so external
                // becomes EXTERNAL.
                case "keycloak-oidc-keycloak-oidc-jboss-subsystem" -> Response.ok("<secure-deployment name=\"WAR MODULE NAME.war\">\n"
                        + "    <realm>" + config.realm + "</realm>\n    <auth-server-url>" + config.authServerUrl + "</auth-server-url>\n"
                        + "    <ssl-required>" + config.sslRequired.toUpperCase() + "</ssl-required>\n    <resource>" + config.resource
                        + "</resource>\n" + (config.credentials == null ? "    <public-client>true</public-client>\n"
                                : "    <credential name=\"secret\">" + config.credentials.get("secret") + "</credential>\n")
                        + "</secure-deployment>\n", MediaType.TEXT_PLAIN).build();
                // Carries only the realm's IdP descriptor, with no client data.
                case "saml-idp-descriptor" -> Response.ok(SamlService.descriptor(session, realm), MediaType.APPLICATION_XML).build();
                case "keycloak-saml" -> Response.ok("<keycloak-saml-adapter>" + samlSp(session, entity) + "</keycloak-saml-adapter>",
                        MediaType.APPLICATION_XML).build();
                case "keycloak-saml-subsystem" -> Response.ok("<secure-deployment name=\"YOUR-WAR.war\">" + samlSp(session, entity)
                        + "</secure-deployment>", MediaType.APPLICATION_XML).build();
                case "mod-auth-mellon" -> mellon(session, entity);
                // Any other provider id answers 404.
                default -> throw new NotFoundException("Unknown installation format");
            };
        });
    }

    /** The SAML adapter's SP element: the client's keys, and the realm as its IdP. */
    private String samlSp(Session session, ClientEntity entity) {
        Map<String, String> attributes = new ClientManager(session).toRepresentation(entity).attributes;
        // The form is <base URL>/realms/<realm name>/protocol/saml, and the same URL is used for
        // every binding below.
        String url = HttpRequests.baseUrl() + "/realms/" + realm.getName() + "/protocol/saml";
        // Signing is on unless saml.client.signature is exactly false, so a missing attribute
        // gives true.
        String signed = String.valueOf(!"false".equals(attributes.get("saml.client.signature")));
        // The client Keys element appears only when a signing certificate exists, and a missing
        // private key leaves PrivateKeyPem empty. The IdP key is the certificate of the realm's
        // active key.
        return "<SP entityID=\"" + entity.getClientId() + "\" sslPolicy=\"EXTERNAL\" logoutPage=\"SPECIFY YOUR LOGOUT PAGE!\">"
                + (attributes.containsKey("saml.signing.certificate") ? "<Keys><Key signing=\"true\"><PrivateKeyPem>" + attributes
                        .getOrDefault("saml.signing.private.key", "") + "</PrivateKeyPem><CertificatePem>" + attributes.get(
                                "saml.signing.certificate") + "</CertificatePem></Key></Keys>" : "")
                + "<IDP entityID=\"idp\" signaturesRequired=\"" + signed + "\"><SingleSignOnService signRequest=\"" + signed
                + "\" validateResponseSignature=\"true\" requestBinding=\"POST\" bindingUrl=\"" + url + "\"/><SingleLogoutService"
                + " signRequest=\"" + signed + "\" signResponse=\"" + signed + "\" validateRequestSignature=\"true\""
                + " validateResponseSignature=\"true\" requestBinding=\"POST\" responseBinding=\"POST\" postBindingUrl=\"" + url
                + "\" redirectBindingUrl=\"" + url + "\"/><Keys><Key signing=\"true\"><CertificatePem>" + new KeyManager(session)
                        .getActiveKey(realm.getId()).encodedCertificate() + "</CertificatePem></Key></Keys></IDP></SP>";
    }

    /** The files mod_auth_mellon reads, zipped: the realm's IdP metadata and the client's SP metadata. */
    private Response mellon(Session session, ClientEntity entity) {
        Map<String, String> attributes = new ClientManager(session).toRepresentation(entity).attributes;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The SP metadata uses the POST assertion consumer URL and the signing certificate
            // attributes, each empty when absent, plus the username NameID format. Map.of fixes no
            // order, so the order of the zip entries is unspecified.
            for (Map.Entry<String, String> file : Map.of("idp-metadata.xml", SamlService.descriptor(session, realm), "sp-metadata.xml",
                    SamlManager.descriptor(entity.getClientId(), false, attributes.getOrDefault("saml_assertion_consumer_url_post", ""),
                            attributes.getOrDefault("saml.signing.certificate", ""), SamlManager.NAME_ID_FORMATS.get("username"),
                            true)).entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The zip is written to memory; IOException is wrapped unchecked because the
            // BiFunction job cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
        // Closing the ZipOutputStream in try-with-resources writes the zip's central directory
        // before the bytes are taken here.
        return Response.ok(zip.toByteArray(), "application/zip").build();
    }

    @GET
    @Path("user-sessions")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<UserSessionRepresentation> getUserSessions(@QueryParam("first") Integer firstResult, @QueryParam("max") Integer maxResults) {
        return sessions(false, firstResult, maxResults);
    }

    @GET
    @Path("offline-sessions")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<UserSessionRepresentation> getOfflineUserSessions(@QueryParam("first") Integer firstResult,
            @QueryParam("max") Integer maxResults) {
        return sessions(true, firstResult, maxResults);
    }

    @GET
    @Path("session-count")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Long> getApplicationSessionCount() {
        // Counts the whole filtered list, with no paging, through the same path as the listing.
        return Map.of("count", sessions(false, null, null).count());
    }

    @GET
    @Path("offline-session-count")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Long> getOfflineSessionCount() {
        return Map.of("count", sessions(true, null, null).count());
    }

    private Stream<UserSessionRepresentation> sessions(boolean offline, Integer first, Integer max) {
        // Loads all sessions of the realm of the given kind and keeps those whose clientSessions
        // has this client's id. Paging applies after the filter, so first 10 and max 5 return
        // matches 11 to 15. A null first means 0, and a null max means no limit.
        return run(null, "", null, (session, entity) -> {
            UserSessionManager sessions = new UserSessionManager(session);
            return sessions.getUserSessions(realm.getId(), offline).stream()
                    .filter(userSession -> userSession.clientSessions.containsKey(client.getId())).skip(first == null ? 0 : first)
                    .limit(max == null ? Long.MAX_VALUE : max).map(sessions::toRepresentation).toList();
        }).stream();
    }

    /** Sets the client's not-before time to now, which invalidates its tokens issued before, and posts it to its admin URL. */
    @POST
    @Path("push-revocation")
    @Produces(MediaType.APPLICATION_JSON)
    public GlobalRequestResult pushRevocation() {
        return run("ACTION", "/push-revocation", null, (session, entity) -> {
            ClientManager clients = new ClientManager(session);
            ClientRepresentation rep = new ClientRepresentation();
            // The not-before time is written first, so the representation posted below already
            // carries it.
            rep.notBefore = UserSessionManager.currentTime();
            clients.updateClient(entity, rep);
            GlobalRequestResult result = new GlobalRequestResult();
            // The representation is read after the update, and the outcome of the post is
            // collected into result.
            ClientManager.postAdminAction(tokens(session), clients.toRepresentation(entity), "PUSH_NOT_BEFORE", "/k_push_not_before",
                    null, result);
            return result;
        });
    }

    /** Registers a cluster node of the client ({@code node}: its host), as now. */
    @POST
    @Path("nodes")
    @Consumes(MediaType.APPLICATION_JSON)
    public void registerNode(Map<String, String> formParams) {
        // The host is read from the node field of the JSON body.
        updateNodes(formParams.get("node"), true);
    }

    @DELETE
    @Path("nodes/{node}")
    public void unregisterNode(final @PathParam("node") String node) {
        updateNodes(node, false);
    }

    private void updateNodes(String node, boolean add) {
        run(add ? "CREATE" : "DELETE", "/nodes/" + node, null, (session, entity) -> {
            // A false result from updateNode answers 404, and the exception is thrown before run
            // records the event.
            if (!new ClientManager(session).updateNode(entity, node, add)) {
                throw new NotFoundException("Client does not have node " + node);
            }
            return null;
        });
    }

    /** Asks each registered node of the client, at its admin URL, whether it is available. */
    @GET
    @Path("test-nodes-available")
    @Produces(MediaType.APPLICATION_JSON)
    public GlobalRequestResult testNodesAvailable() {
        return run("ACTION", "/test-nodes-available", null, (session, entity) -> {
            ClientRepresentation rep = new ClientManager(session).toRepresentation(entity);
            GlobalRequestResult result = new GlobalRequestResult();
            (rep.registeredNodes == null ? Map.<String, Integer>of() : rep.registeredNodes).keySet().forEach(node ->
                    ClientManager.postAdminAction(tokens(session), rep, "TEST_AVAILABLE", "/k_test_available", node, result));
            return result;
        });
    }

    private TokenManager tokens(Session session) {
        // Built on each call from the realm's representation in the given session.
        return new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
    }
}
