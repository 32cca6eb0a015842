/*
 * Serves the admin REST endpoints for one identity provider of a realm: reading, updating and
 * deleting it, exporting SAML metadata, and managing its mappers. Most endpoints hand their work
 * to run, which opens a transaction and reloads the provider by id in that session. For writes,
 * run also records an admin event after the job succeeds. The constructor's provider is read only
 * for its id, alias and provider id. The mapper endpoints look mappers up through mapper, which
 * also checks that they belong to this provider. Mapper types come from a static catalog filtered
 * by the provider's protocol, outside any transaction.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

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
import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.IdentityProviderEntity;
import org.keycloak.models.jpa.entities.IdentityProviderMapperEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.IdentityProviderMapperRepresentation;
import org.keycloak.representations.idm.IdentityProviderMapperTypeRepresentation;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationFlowManager;
import org.keycloak.services.managers.IdentityProviderManager;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.SamlManager;
import org.keycloak.util.JsonSerialization;

/** One identity provider of the realm, and its mappers. */
public class IdentityProviderResource {

    /**
     * The caller's admin context, used here only to record admin events.
     */
    private final AdminAuth auth;
    private final RealmEntity realm;
    /**
     * The provider as handed in; the jobs work on the entity that their own session finds by this
     * provider's id.
     */
    private final IdentityProviderEntity provider;

    public IdentityProviderResource(AdminAuth auth, RealmEntity realm, IdentityProviderEntity provider) {
        this.auth = auth;
        this.realm = realm;
        this.provider = provider;
    }

    /** Runs a job on the provider, in a transaction; with an operation given, the change is recorded as an admin event. */
    private <T> T run(String operation, String type, String path, Object rep, BiFunction<Session, IdentityProviderEntity, T> job) {
        return runJobInTransaction(session -> {
            // The job gets the provider as its own session loads it, so any change it makes
            // belongs to that session's transaction.
            T result = job.apply(session, session.find(IdentityProviderEntity.class, provider.getId()));
            // Reads pass a null operation and record nothing. The event is written after the job,
            // so a job that throws records none. An error response that the job returns as a
            // value, such as update's conflict, is still recorded.
            if (operation != null) {
                // For alias google and path /mappers/abc the event path is
                // identity-provider/instances/google/mappers/abc; the alias is taken from the
                // field, not from the entity the job works on.
                auth.adminEvent(session, realm, operation, type, "identity-provider/instances/" + provider.getAlias() + path, rep);
            }
            return result;
        });
    }

    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityProviderRepresentation getIdentityProvider() {
        return run(null, null, "", null, (session, entity) -> new IdentityProviderManager(session).toRepresentation(entity));
    }

    @DELETE
    @NoCache
    public Response delete() {
        return run("DELETE", "IDENTITY_PROVIDER", "", null, (session, entity) -> {
            new IdentityProviderManager(session).remove(entity);
            return Response.noContent().build();
        });
    }

    @PUT
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response update(IdentityProviderRepresentation providerRep) {
        return run("UPDATE", "IDENTITY_PROVIDER", "", providerRep, (session, entity) -> {
            IdentityProviderManager providers = new IdentityProviderManager(session);
            // A null alias skips the lookup. The conflict is raised only when the alias belongs to
            // a different provider, so saving a provider under its own alias passes.
            IdentityProviderEntity named = providerRep.alias == null ? null : providers.getProvider(realm.getId(), providerRep.alias);
            if (named != null && !named.getId().equals(entity.getId())) {
                return ErrorResponseException.error("Identity Provider " + providerRep.alias + " already exists", Response.Status.CONFLICT);
            }
            // Taken before update, which may change the alias, so the query below can still find
            // the links stored under the old one.
            String oldAlias = entity.getAlias();
            providers.update(entity, providerRep);
            // Repoints this realm's federated identities from the old alias to the new one, e.g.
            // from github to gh after a rename; with the alias unchanged, each row gets the value
            // it already has.
            session.createMutationQuery("update FederatedIdentityEntity set identityProvider = :alias where identityProvider = :old"
                    + " and realmId = :realm").setParameter("alias", entity.getAlias()).setParameter("old", oldAlias)
                    .setParameter("realm", realm.getId()).executeUpdate();
            return Response.noContent().build();
        });
    }

    /** The realm's SAML service provider metadata for a SAML provider; no content for the others. */
    @GET
    @Path("export")
    @NoCache
    public Response export(@QueryParam("format") String format) {
        return run(null, null, "", null, (session, entity) -> {
            IdentityProviderRepresentation rep = new IdentityProviderManager(session).toRepresentation(entity);
            // Compared exactly with saml, so any other provider id, a null one included, gets 204.
            if (!"saml".equals(rep.providerId)) {
                return Response.noContent().build();
            }
            // The issuer is the realm URL, e.g. base/realms/demo. It serves as the default entity
            // id and as the prefix of the broker endpoint
            // base/realms/demo/broker/<alias>/endpoint. The certificate is the one of the realm's
            // active key, and the name-id format defaults to the persistent one. Signed requests
            // are asked for only when the setting is the exact string true.
            String issuer = HttpRequests.baseUrl() + "/realms/" + realm.getName();
            return Response.ok(SamlManager.descriptor(rep.config.getOrDefault("entityId", issuer), false, issuer + "/broker/" + rep.alias
                    + "/endpoint", new KeyManager(session).getActiveKey(realm.getId()).encodedCertificate(), rep.config.getOrDefault(
                            "nameIDPolicyFormat", SamlManager.NAME_ID_FORMATS.get("persistent")), "true".equals(rep.config.get(
                                    "wantAuthnRequestsSigned"))), MediaType.APPLICATION_XML).build();
        });
    }

    /** The mapper types that apply to the provider's protocol, by id. */
    @GET
    @Path("mapper-types")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, IdentityProviderMapperTypeRepresentation> getMapperTypes() {
        Map<String, IdentityProviderMapperTypeRepresentation> types = new LinkedHashMap<>();
        // Each catalog entry is a JSON node whose protocols node is turned into text and searched
        // for the provider id in quotes. So id oidc matches ["oidc"] but not ["keycloak-oidc"].
        // Entries keep catalog order, and a repeated id keeps the later entry.
        StreamSupport.stream(AuthenticationFlowManager.catalog("identityProviderMappers").spliterator(), false)
                .filter(type -> type.get("protocols").toString().contains("\"" + provider.getProviderId() + "\""))
                .forEach(type -> types.put(type.get("id").asText(), JsonSerialization.mapper.convertValue(type,
                        IdentityProviderMapperTypeRepresentation.class)));
        return types;
    }

    @GET
    @Path("mappers")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<IdentityProviderMapperRepresentation> getMappers() {
        // The representations are collected into a list inside the job, so the returned stream
        // holds only values built while the session was open.
        return run(null, null, "", null, (session, entity) -> new IdentityProviderManager(session).getMappers(entity).stream()
                .map(IdentityProviderManager::toRepresentation).toList()).stream();
    }

    /** Adds a mapper: 201, or 400 for a type that does not apply to the provider. */
    @POST
    @Path("mappers")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addMapper(IdentityProviderMapperRepresentation mapper) {
        // Checked before any transaction, against the same types the mapper-types endpoint lists,
        // so an unknown type gets 400 and records no event.
        if (!getMapperTypes().containsKey(mapper.identityProviderMapper)) {
            return ErrorResponseException.error("Unknown mapper type " + mapper.identityProviderMapper, Response.Status.BAD_REQUEST);
        }
        return run("CREATE", "IDENTITY_PROVIDER_MAPPER", "/mappers", mapper, (session, entity) -> {
            IdentityProviderMapperEntity added = new IdentityProviderMapperEntity();
            // The new mapper gets a freshly generated id, which the Location header then carries.
            added.setId(KeycloakModelUtils.generateId());
            added.setIdentityProvider(entity);
            added.setRealmId(realm.getId());
            added.setName(mapper.name);
            added.setIdentityProviderMapper(mapper.identityProviderMapper);
            // A null config is taken as an empty one.
            added.getConfig().putAll(Objects.requireNonNullElse(mapper.config, Map.of()));
            session.persist(added);
            // 201 with a Location of
            // base/admin/realms/<realm>/identity-provider/instances/<alias>/mappers/<id>.
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName() + "/identity-provider/instances/"
                    + entity.getAlias() + "/mappers/" + added.getId())).build();
        });
    }

    /**
     * Finds a mapper by id and returns it only if it belongs to the given provider. An unknown id
     * and another provider's mapper both end in 404, thrown inside the job, so run records no
     * event.
     */
    private static IdentityProviderMapperEntity mapper(Session session, IdentityProviderEntity provider, String id) {
        IdentityProviderMapperEntity mapper = session.find(IdentityProviderMapperEntity.class, id);
        if (mapper == null || !mapper.getIdentityProvider().getId().equals(provider.getId())) {
            throw new NotFoundException("Model not found");
        }
        return mapper;
    }

    @GET
    @Path("mappers/{id}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public IdentityProviderMapperRepresentation getMapperById(@PathParam("id") String id) {
        return run(null, null, "", null, (session, entity) -> IdentityProviderManager.toRepresentation(mapper(session, entity, id)));
    }

    @PUT
    @Path("mappers/{id}")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public void update(@PathParam("id") String id, IdentityProviderMapperRepresentation rep) {
        run("UPDATE", "IDENTITY_PROVIDER_MAPPER", "/mappers/" + id, rep, (session, entity) -> {
            IdentityProviderMapperEntity mapper = mapper(session, entity, id);
            // A null name keeps the old one; the mapper type is not changed here.
            mapper.setName(rep.name == null ? mapper.getName() : rep.name);
            // A config that is given replaces the old one whole, and keys absent from it are
            // dropped; a null config leaves the old one as it is.
            if (rep.config != null) {
                mapper.getConfig().clear();
                mapper.getConfig().putAll(rep.config);
            }
            return null;
        });
    }

    @DELETE
    @Path("mappers/{id}")
    @NoCache
    public void delete(@PathParam("id") String id) {
        run("DELETE", "IDENTITY_PROVIDER_MAPPER", "/mappers/" + id, null, (session, entity) -> {
            session.remove(mapper(session, entity, id));
            return null;
        });
    }

    /** Forgets the provider's cached signing keys, to fetch them again from its JWKS URL: whether it has one. */
    @GET
    @Path("reload-keys")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public boolean reloadKeys() {
        // The entry is dropped before the answer is read, so the next key lookup for this provider
        // finds nothing cached. The cache key is idp: followed by the provider's id.
        CacheManagerFactory.getCache(CacheManagerFactory.KEYS).remove("idp:" + provider.getId());
        // True only for the exact string true; the read runs in a transaction of its own.
        return "true".equals(getIdentityProvider().config.get("useJwksUrl"));
    }
}
