/*
 * Lists, creates, reads, updates and removes the realm's components. On read, each secret config
 * value is replaced by a mask, and on update any masked value is dropped so the placeholder is
 * never written back. Every write removes the realm's entry from the KEYS cache and records an
 * admin event in the same transaction. Lookups by id go through one helper that rejects unknown
 * ids and components of other realms with 404. Subcomponent types come from the bundled
 * server-info.json rather than the database.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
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
import org.keycloak.models.jpa.entities.ComponentEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.ComponentRepresentation;
import org.keycloak.representations.idm.ComponentTypeRepresentation;
import org.keycloak.representations.info.ServerInfoRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.KeyManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.UserStorageManager;
import org.keycloak.services.resources.admin.info.ServerInfoAdminResource;

/**
 * The realm's components ({@code /admin/realms/{realm}/components}): key providers, user storage providers and their
 * mappers, registration policies. Secrets are masked when read.
 */
public class ComponentResource {

    /**
     * This placeholder is returned in place of a secret. During an update, any config entry whose
     * values contain it is dropped.
     */
    public static final String MASK = "**********";
    /**
     * These are the config names whose values are masked on read.
     */
    private static final Set<String> SECRETS = Set.of("privateKey", "secret", "bindCredential");

    private final AdminAuth auth;
    private final RealmEntity realm;

    public ComponentResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    /**
     * The representation's config is rewritten so that each secret name maps to a one-element list
     * holding MASK. Other entries are left as they are.
     */
    private static ComponentRepresentation masked(Session session, ComponentEntity component) {
        ComponentRepresentation rep = new RealmManager(session).toRepresentation(component);
        rep.config.replaceAll((name, values) -> SECRETS.contains(name) ? List.of(MASK) : values);
        return rep;
    }

    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ComponentRepresentation> getComponents(@QueryParam("parent") String parent, @QueryParam("type") String type,
            @QueryParam("name") String name) {
        // When a type is given without a parent, the parent defaults to the realm id. For example,
        // ?type=X lists only components of type X whose parent is the realm. With neither
        // parameter there is no parent filter.
        String parentId = parent == null && type != null ? realm.getId() : parent;
        // All of the realm's components are loaded ordered by name, then filtered in memory.
        // Masking happens inside the transaction.
        return runJobInTransaction(session -> session.createQuery("from ComponentEntity where realmId = :realm order by name",
                ComponentEntity.class).setParameter("realm", realm.getId()).getResultStream()
                .filter(component -> (parentId == null || parentId.equals(component.getParentId()))
                        && (type == null || type.equals(component.getProviderType())) && (name == null || name.equals(component.getName())))
                .map(component -> masked(session, component)).toList()).stream();
    }

    /** Creates a component: a key provider gets its key, an LDAP provider its default mappers. */
    @POST
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response create(ComponentRepresentation rep) {
        // This check runs before any transaction is opened.
        if (rep.providerType == null || rep.providerId == null) {
            throw new BadRequestException("Component type and provider are required");
        }
        // The config is copied into a mutable map, and a missing config becomes empty, so the
        // later steps always get a map they can change.
        rep.config = new HashMap<>(rep.config == null ? Map.of() : rep.config);
        // Only key providers are prepared with the realm name before they are stored.
        if (KeyManager.KEY_PROVIDER.equals(rep.providerType)) {
            KeyManager.prepare(realm.getName(), rep);
        }
        return runJobInTransaction(session -> {
            ComponentEntity component = new RealmManager(session).createComponent(realm.getId(), rep);
            // An LDAP user storage provider gets its default mappers only after the component
            // itself has been created.
            if (UserStorageManager.PROVIDER_TYPE.equals(rep.providerType) && "ldap".equals(rep.providerId)) {
                new UserStorageManager(session).createDefaultMappers(component);
            }
            // The realm's KEYS cache entry is dropped on every create, update and delete, so
            // cached keys are not served after a change.
            CacheManagerFactory.getCache(CacheManagerFactory.KEYS).remove(realm.getId());
            auth.adminEvent(session, realm, "CREATE", "COMPONENT", "components/" + component.getId(), rep);
            return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName() + "/components/"
                    + component.getId())).build();
        });
    }

    /**
     * Returns 404 for an unknown id or for a component of another realm.
     */
    private ComponentEntity component(Session session, String id) {
        ComponentEntity component = session.find(ComponentEntity.class, id);
        if (component == null || !component.getRealmId().equals(realm.getId())) {
            throw new NotFoundException("Could not find component");
        }
        return component;
    }

    @GET
    @Path("{id}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public ComponentRepresentation getComponent(@PathParam("id") String id) {
        return runJobInTransaction(session -> masked(session, component(session, id)));
    }

    /** Updates a component; a masked secret keeps the stored one. */
    @PUT
    @Path("{id}")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateComponent(@PathParam("id") String id, ComponentRepresentation rep) {
        return runJobInTransaction(session -> {
            ComponentEntity component = component(session, id);
            // For example, {"secret":["**********"], "priority":["100"]} reaches updateComponent
            // as {"priority":["100"]}. The copy lets the removal work even if the incoming map is
            // immutable. Any key whose values contain the mask is dropped, not only the names in
            // SECRETS.
            if (rep.config != null) {
                rep.config = new HashMap<>(rep.config);
                rep.config.values().removeIf(values -> values.contains(MASK));
            }
            new RealmManager(session).updateComponent(component, rep);
            CacheManagerFactory.getCache(CacheManagerFactory.KEYS).remove(realm.getId());
            auth.adminEvent(session, realm, "UPDATE", "COMPONENT", "components/" + id, rep);
            return Response.noContent().build();
        });
    }

    /** Removes a component with its subcomponents; a user storage provider takes its imported users with it. */
    @DELETE
    @Path("{id}")
    @NoCache
    public void removeComponent(@PathParam("id") String id) {
        runJobInTransaction(session -> {
            ComponentEntity component = component(session, id);
            // A user storage provider's imported users are removed before the component itself.
            if (UserStorageManager.PROVIDER_TYPE.equals(component.getProviderType())) {
                new UserStorageManager(session).removeImportedUsers(id);
            }
            // Only direct children, whose parentId is this id, are queried and removed before the
            // component.
            session.createQuery("from ComponentEntity where parentId = :id", ComponentEntity.class).setParameter("id", id)
                    .getResultStream().forEach(session::remove);
            session.remove(component);
            CacheManagerFactory.getCache(CacheManagerFactory.KEYS).remove(realm.getId());
            auth.adminEvent(session, realm, "DELETE", "COMPONENT", "components/" + id, null);
            // The lambda must return a value, so this void operation returns null.
            return null;
        });
    }

    /** The types of subcomponent (such as LDAP mappers) that a component may have. */
    @GET
    @Path("{id}/sub-component-types")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ComponentTypeRepresentation> getSubcomponentConfig(@PathParam("id") String parentId, @QueryParam("type") String subtype) {
        // The component is only checked to exist in this realm, which gives 404 otherwise. The
        // result is discarded. An unknown subtype yields an empty stream.
        runJobInTransaction(session -> component(session, parentId));
        return ServerInfoAdminResource.read("/META-INF/server-info.json", ServerInfoRepresentation.class).componentTypes
                .getOrDefault(subtype, List.of()).stream();
    }
}
