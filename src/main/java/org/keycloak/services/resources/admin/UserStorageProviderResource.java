/*
 * Serves the admin actions on one user storage provider component of the realm: reading its name,
 * importing its users or a group mapper's groups, and unlinking or removing the users it imported.
 * Every endpoint goes through run, which opens a transaction, loads the component by id and checks
 * its realm, then applies the endpoint's job. For every endpoint but the name lookup, run then
 * records an admin event under user-storage/{id} plus the action path. A NamingException from a
 * sync is turned into a 400 with the directory's message.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.Map;
import java.util.function.BiFunction;

import javax.naming.NamingException;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.ComponentEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.managers.UserStorageManager;
import org.keycloak.storage.user.SynchronizationResult;

/** The realm's user storage providers ({@code /admin/realms/{realm}/user-storage}): sync, unlink and removal of their users. */
public class UserStorageProviderResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public UserStorageProviderResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    /** Runs a job on a provider, in a transaction, recorded as an admin event; a directory that fails gives 400. */
    private <T> T run(String id, String path, BiFunction<Session, ComponentEntity, T> job) {
        return runJobInTransaction(session -> {
            ComponentEntity provider = session.find(ComponentEntity.class, id);
            // A component of another realm gets the same 404 as an unknown id, so ids cannot reach
            // across realms.
            if (provider == null || !provider.getRealmId().equals(realm.getId())) {
                throw new NotFoundException("Could not find component");
            }
            T result = job.apply(session, provider);
            // The event is written only after the job returned, so a job that throws records no
            // event; a null path means no event at all.
            if (path != null) {
                auth.adminEvent(session, realm, "ACTION", "USER_STORAGE", "user-storage/" + id + path, null);
            }
            return result;
        });
    }

    @GET
    @Path("{id}/name")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> getSimpleName(@PathParam("id") String id) {
        // Passes a null path, so reading the name records no admin event; the id in the result is
        // the one from the path.
        return run(id, null, (session, provider) -> Map.of("id", id, "name", provider.getName()));
    }

    /** Imports the provider's users: {@code triggerFullSync} all, {@code triggerChangedUsersSync} those changed since the last. */
    @POST
    @Path("{id}/sync")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public SynchronizationResult syncUsers(@PathParam("id") String id, @QueryParam("action") String action) {
        // Any other action, a missing one included, is a 404 before any transaction is opened.
        if (!"triggerFullSync".equals(action) && !"triggerChangedUsersSync".equals(action)) {
            throw new NotFoundException("Unknown action: " + action);
        }
        return run(id, "/sync", (session, provider) -> {
            try {
                // The flag is true only for triggerChangedUsersSync, so triggerFullSync passes
                // false.
                return new UserStorageManager(session).sync(provider, "triggerChangedUsersSync".equals(action));
            } catch (NamingException e) {
                throw new BadRequestException("LDAP sync failed: " + e.getMessage());
            }
        });
    }

    @POST
    @Path("{id}/remove-imported-users")
    @NoCache
    public void removeImportedUsers(@PathParam("id") String id) {
        run(id, "/remove-imported-users", (session, provider) -> {
            // The manager works by the id alone; the loaded component only serves the realm check
            // in run.
            new UserStorageManager(session).removeImportedUsers(id);
            return null;
        });
    }

    @POST
    @Path("{id}/unlink-users")
    @NoCache
    public void unlinkUsers(@PathParam("id") String id) {
        run(id, "/unlink-users", (session, provider) -> {
            new UserStorageManager(session).unlinkUsers(id);
            return null;
        });
    }

    /** Imports the groups of a group mapper ({@code direction} {@code fedToKeycloak}). */
    @POST
    @Path("{parentId}/mappers/{id}/sync")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public SynchronizationResult syncMapperData(@PathParam("parentId") String parentId, @PathParam("id") String mapperId,
            @QueryParam("direction") String direction) {
        // Any other direction, null included, is refused with 400 before the provider is loaded.
        if (!"fedToKeycloak".equals(direction)) {
            throw new BadRequestException("Only fedToKeycloak is supported");
        }
        // run checks the parent provider against the realm; the mapper is then checked against
        // that parent, so a mapper of another provider gives 404.
        return run(parentId, "/mappers/" + mapperId + "/sync", (session, provider) -> {
            ComponentEntity mapper = session.find(ComponentEntity.class, mapperId);
            if (mapper == null || !parentId.equals(mapper.getParentId())) {
                throw new NotFoundException("Mapper model not found");
            }
            try {
                return new UserStorageManager(session).syncGroups(provider, mapper);
            } catch (NamingException e) {
                throw new BadRequestException("LDAP sync failed: " + e.getMessage());
            }
        });
    }
}
