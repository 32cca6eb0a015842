/*
 * Describes identity provider factories from the bundled server-info.json, builds provider config
 * from an OpenID Connect discovery document or SAML metadata, lists and creates the realm's
 * providers, and hands an alias to an IdentityProviderResource. Both import endpoints, the
 * multipart upload and the JSON body with fromUrl, pass the raw document to importConfig.
 * importConfig chooses SAML parsing only for providerId "saml" and reads everything else as
 * discovery JSON. Listing, creating and alias lookups each run in their own transaction through
 * runJobInTransaction.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.jboss.resteasy.reactive.server.multipart.FormValue;
import org.keycloak.broker.provider.IdentityProviderFactory;
import org.keycloak.models.jpa.entities.IdentityProviderEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.representations.info.ServerInfoRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.IdentityProviderManager;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.services.resources.admin.info.ServerInfoAdminResource;
import org.keycloak.util.JsonSerialization;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The realm's identity providers ({@code /admin/realms/{realm}/identity-provider}). */
public class IdentityProvidersResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public IdentityProvidersResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Path("/providers/{provider_id}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityProviderFactory getIdentityProviderFactory(@PathParam("provider_id") String providerId) {
        // The factory entry is matched by its "id" and converted with the Jackson mapper. An
        // unknown id gives 400, not 404.
        return ServerInfoAdminResource.read("/META-INF/server-info.json", ServerInfoRepresentation.class).identityProviders.stream()
                .filter(type -> providerId.equals(type.get("id"))).findFirst()
                .map(type -> JsonSerialization.mapper.convertValue(type, IdentityProviderFactory.class))
                .orElseThrow(() -> new BadRequestException("Could not find factory with id: " + providerId));
    }

    /** The config of a provider read from an uploaded file ({@code file}, {@code providerId}). */
    @POST
    @Path("import-config")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> importFrom() {
        // The "file" form field arrives either as a file item stored on disk or as an inline
        // value. Both cases are handled below.
        FormValue file = CurrentRequestManager.get().getFormData().getFirst("file");
        try {
            // The provider id comes from the same multipart form.
            return importConfig(HttpRequests.formParam("providerId"), file.isFileItem()
                    ? Files.readString(file.getFileItem().getFile(), StandardCharsets.UTF_8) : file.getValue());
        } catch (IOException e) {
            throw new BadRequestException("Unreadable file");
        }
    }

    /** The config of a provider read from its OpenID Connect discovery document or SAML metadata at {@code fromUrl}. */
    @POST
    @Path("import-config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> importFrom(Map<String, Object> data) {
        try {
            // A new JDK HttpClient fetches the URL for each call. A malformed URL makes URI.create
            // throw IllegalArgumentException, which is caught below as 400.
            HttpResponse<String> document = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create((String) data.get("fromUrl")))
                    .build(), HttpResponse.BodyHandlers.ofString());
            Map<String, String> config = importConfig((String) data.get("providerId"), document.body());
            // The source URL is kept in the returned config.
            config.put("metadataDescriptorUrl", (String) data.get("fromUrl"));
            return config;
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            throw new BadRequestException("Cannot read " + data.get("fromUrl"));
        }
    }

    private static Map<String, String> importConfig(String providerId, String document) {
        Map<String, String> config = new LinkedHashMap<>();
        // Any providerId other than "saml", including null, is parsed as an OpenID Connect
        // discovery document.
        if (!"saml".equals(providerId)) {
            Map<?, ?> discovery = JsonSerialization.readValue(document, Map.class);
            // Config names map to discovery fields, and only the fields present in the document
            // are copied.
            Map.of("authorizationUrl", "authorization_endpoint", "tokenUrl", "token_endpoint", "userInfoUrl", "userinfo_endpoint",
                    "logoutUrl", "end_session_endpoint", "issuer", "issuer", "jwksUrl", "jwks_uri").forEach((name, field) -> {
                        if (discovery.get(field) != null) {
                            config.put(name, (String) discovery.get(field));
                        }
                    });
            // Both flags are "true" exactly when jwks_uri was present. A document without it gets
            // "false" for both.
            config.put("validateSignature", String.valueOf(config.containsKey("jwksUrl")));
            config.put("useJwksUrl", String.valueOf(config.containsKey("jwksUrl")));
            return config;
        }
        try {
            Document xml = SamlManager.parse(document);
            config.put("idpEntityId", xml.getDocumentElement().getAttribute("entityID"));
            // Only the first IDPSSODescriptor is used. If there is none, idp is null, and the
            // resulting exception ends in the 400 below.
            Element idp = (Element) xml.getElementsByTagNameNS(SamlManager.METADATA, "IDPSSODescriptor").item(0);
            // Only the literal "true" enables this flag.
            config.put("wantAuthnRequestsSigned", String.valueOf("true".equals(idp.getAttribute("WantAuthnRequestsSigned"))));
            for (String service : List.of("SingleSignOnService", "SingleLogoutService")) {
                NodeList services = idp.getElementsByTagNameNS(SamlManager.METADATA, service);
                // Walking backwards, the last endpoint fills the slot first, and each HTTP-POST
                // binding then overwrites it. The outcome is the earliest POST endpoint in
                // document order, or else the last endpoint. For [Redirect A, POST B, POST C], C
                // is written, then B replaces it, and A is skipped, giving B with the post flag
                // "true".
                for (int i = services.getLength() - 1; i >= 0; i--) {
                    Element element = (Element) services.item(i);
                    if (!config.containsKey(service) || element.getAttribute("Binding").endsWith("HTTP-POST")) {
                        config.put(service, element.getAttribute("Location"));
                        config.put(service + "Post", String.valueOf(element.getAttribute("Binding").endsWith("HTTP-POST")));
                    }
                }
            }
            // The temporary keys are renamed to config names. A missing service leaves a null
            // value here, which is removed further down. The response binding copies the authn
            // request flag.
            config.put("singleSignOnServiceUrl", config.remove("SingleSignOnService"));
            config.put("postBindingAuthnRequest", config.remove("SingleSignOnServicePost"));
            config.put("postBindingResponse", config.get("postBindingAuthnRequest"));
            config.put("singleLogoutServiceUrl", config.remove("SingleLogoutService"));
            config.put("postBindingLogout", config.remove("SingleLogoutServicePost"));
            NodeList formats = idp.getElementsByTagNameNS(SamlManager.METADATA, "NameIDFormat");
            if (formats.getLength() > 0) {
                // Only the first NameIDFormat is used, trimmed.
                config.put("nameIDPolicyFormat", formats.item(0).getTextContent().trim());
            }
            // The first certificate anywhere under the descriptor is taken with all whitespace
            // stripped, and its presence turns on signature validation.
            NodeList certificates = idp.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
            if (certificates.getLength() > 0) {
                config.put("signingCertificate", certificates.item(0).getTextContent().replaceAll("\\s", ""));
                config.put("validateSignature", "true");
            }
            // This removes the nulls left by absent services. For example, metadata without
            // SingleLogoutService ends up with neither singleLogoutServiceUrl nor
            // postBindingLogout.
            config.values().removeIf(value -> value == null);
            return config;
        } catch (Exception e) {
            throw new BadRequestException("Unreadable SAML metadata");
        }
    }

    /** The providers, by a search of the alias ({@code *} as a wildcard) and page; brief ones carry no config. */
    @GET
    @Path("instances")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<IdentityProviderRepresentation> getIdentityProviders(@QueryParam("search") String search,
            @QueryParam("briefRepresentation") Boolean briefRepresentation, @QueryParam("first") Integer firstResult,
            @QueryParam("max") Integer maxResults, @QueryParam("realmOnly") Boolean realmOnly) {
        // No search means matching everything. A leading quote strips every quote and uses the
        // rest as the pattern. Otherwise the search is wrapped in .* and each * becomes .*, so
        // "goo*le" becomes ".*goo.*le.*". In "*abc", the doubled ".*.*" collapses to ".*abc.*".
        String pattern = search == null ? ".*" : search.startsWith("\"") ? search.replace("\"", "")
                : (".*" + search.replace("*", ".*") + ".*").replace(".*.*", ".*");
        return runJobInTransaction(session -> {
            IdentityProviderManager providers = new IdentityProviderManager(session);
            // The alias and the pattern are both lowercased, so matching ignores case. realmOnly
            // keeps only providers with no organizationId. Paging applies after both filters, and
            // a brief representation drops its config.
            return providers.getProviders(realm.getId()).stream().filter(provider -> provider.getAlias().toLowerCase().matches(
                    pattern.toLowerCase())).filter(provider -> !Boolean.TRUE.equals(realmOnly)
                    || providers.toRepresentation(provider).organizationId == null).skip(firstResult == null ? 0 : firstResult)
                    .limit(maxResults == null ? Long.MAX_VALUE : maxResults)
                    .map(provider -> {
                        IdentityProviderRepresentation rep = providers.toRepresentation(provider);
                        if (Boolean.TRUE.equals(briefRepresentation)) {
                            rep.config = null;
                        }
                        return rep;
                    }).toList();
        }).stream();
    }

    /** Creates a provider: 201, or 409 for a taken alias. */
    @POST
    @Path("instances")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response create(IdentityProviderRepresentation representation) {
        return runJobInTransaction(session -> {
            IdentityProviderManager providers = new IdentityProviderManager(session);
            // Alias and providerId are validated inside the transaction, before the uniqueness
            // check.
            if (representation.alias == null || representation.alias.isBlank() || representation.providerId == null) {
                return ErrorResponseException.error("Invalid identity provider: alias and providerId are required", Response.Status.BAD_REQUEST);
            }
            // Aliases are unique per realm, and the check runs in the same transaction as the
            // insert.
            if (providers.getProvider(realm.getId(), representation.alias) != null) {
                return ErrorResponseException.error("Identity Provider " + representation.alias + " already exists",
                        Response.Status.CONFLICT);
            }
            providers.create(realm.getId(), representation);
            auth.adminEvent(session, realm, "CREATE", "IDENTITY_PROVIDER", "identity-provider/instances/" + representation.alias,
                    representation);
            // The Location header uses the alias, which is also the key for the instances/{alias}
            // lookup.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName()
                    + "/identity-provider/instances/" + representation.alias)).build();
        });
    }

    @Path("instances/{alias}")
    public IdentityProviderResource getIdentityProvider(@PathParam("alias") String alias) {
        // The provider is looked up by alias in this realm. An unknown alias gives 404.
        IdentityProviderEntity provider = runJobInTransaction(session -> new IdentityProviderManager(session).getProvider(realm.getId(), alias));
        if (provider == null) {
            throw new NotFoundException("Could not find identity provider");
        }
        return new IdentityProviderResource(auth, realm, provider);
    }
}
