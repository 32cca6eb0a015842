/*
 * Runs each single-role operation through run: the caller's lookup finds the role inside a new
 * transaction, a missing role or one of another realm gives 404, the job then works on it with a
 * RealmManager, and an admin event is recorded only when an operation name is passed. Reads (get,
 * composites by container, users, groups) pass none, while update, delete and composite changes
 * pass UPDATE, DELETE or CREATE/DELETE. List results are built with toList inside the transaction
 * and only then turned into streams.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.managers.UserManager;

/**
 * What the role resources by name and by id share: the operations on one role, found by the given lookup (404 when
 * it finds none), in a transaction, changes recorded.
 */
abstract class Roles {

    protected final AdminAuth auth;
    protected final RealmEntity realm;

    Roles(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    private <T> T run(Function<Session, RoleEntity> lookup, String operation, Object rep, Job<T> job) {
        return runJobInTransaction(session -> {
            RoleEntity role = lookup.apply(session);
            if (role == null || !role.getRealmId().equals(realm.getId())) {
                throw new NotFoundException("Could not find role");
            }
            // The event below is written only after the job returns, so a job that throws, such as
            // the 400 for a default role, records nothing.
            T result = job.apply(session, role, new RealmManager(session));
            if (operation != null) {
                // The event path uses roles-by-id and the role's id even when the lookup went by
                // name.
                auth.adminEvent(session, realm, operation, role.isClientRole() ? "CLIENT_ROLE" : "REALM_ROLE", "roles-by-id/" + role.getId(),
                        rep);
            }
            return result;
        });
    }

    private interface Job<T> {
        T apply(Session session, RoleEntity role, RealmManager realms);
    }

    protected RoleRepresentation get(Function<Session, RoleEntity> lookup) {
        return run(lookup, null, null, (session, role, realms) -> realms.toRepresentation(role));
    }

    protected void update(Function<Session, RoleEntity> lookup, RoleRepresentation rep) {
        run(lookup, "UPDATE", rep, (session, role, realms) -> {
            // A null name keeps the current one, but the description is taken as given, so a
            // representation without one clears it.
            role.setName(rep.name == null ? role.getName() : rep.name);
            role.setDescription(rep.description);
            return null;
        });
    }

    /** Removes a role; the realm's default role stays (400). */
    protected void delete(Function<Session, RoleEntity> lookup) {
        run(lookup, "DELETE", null, (session, role, realms) -> {
            // The realm is read again in this session so the check uses its current default role
            // id.
            if (role.getId().equals(session.find(RealmEntity.class, realm.getId()).getDefaultRoleId())) {
                throw new BadRequestException("You cannot delete a default role");
            }
            realms.removeRole(role);
            return null;
        });
    }

    /** Adds (or removes) composites, each named by id, or by name for a realm role. */
    protected void composites(Function<Session, RoleEntity> lookup, List<RoleRepresentation> roles, boolean add) {
        run(lookup, add ? "CREATE" : "DELETE", roles, (session, role, realms) -> {
            for (RoleRepresentation rep : roles) {
                // With an id, any role is found and then held to this realm by the check below;
                // without one, only a realm role of that name matches, as the null client argument
                // asks.
                RoleEntity child = rep.id != null ? session.find(RoleEntity.class, rep.id) : realms.getRole(realm.getId(), null, rep.name);
                if (child == null || !child.getRealmId().equals(realm.getId())) {
                    // One unknown or foreign child ends the whole request with 404.
                    throw new NotFoundException("Could not find composite role");
                }
                if (add) {
                    role.getCompositeRoles().add(child);
                } else {
                    role.getCompositeRoles().remove(child);
                }
            }
            return null;
        });
    }

    /** The composites of a role: all, or those of a container (the realm, or a client, by id). */
    protected Stream<RoleRepresentation> composites(Function<Session, RoleEntity> lookup, String containerId) {
        // A null containerId keeps every composite; otherwise a child is kept when its
        // getClientRealmConstraint equals the id given.
        return run(lookup, null, null, (session, role, realms) -> role.getCompositeRoles().stream()
                .filter(child -> containerId == null || child.getClientRealmConstraint().equals(containerId)).map(realms::toRepresentation)
                .toList()).stream();
    }

    /** The users the role is mapped to directly. */
    protected Stream<UserRepresentation> users(Function<Session, RoleEntity> lookup, Integer first, Integer max) {
        // Users are ordered by username, and first and max are applied in the query as offset and
        // row limit.
        return run(lookup, null, null, (session, role, realms) -> session.createQuery("select u from UserRoleMappingEntity m join m.user u"
                + " where m.roleId = :role order by u.username", UserEntity.class)
                .setParameter("role", role.getId()).setFirstResult(first).setMaxResults(max).getResultStream()
                .map(new UserManager(session)::toRepresentation).toList()).stream();
    }

    /** The groups the role is mapped to directly. */
    protected Stream<GroupRepresentation> groups(Function<Session, RoleEntity> lookup, Integer first, Integer max) {
        // Same paging as for users, ordered by group name; groups are converted by the
        // RealmManager passed to the job.
        return run(lookup, null, null, (session, role, realms) -> session.createQuery("select g from GroupRoleMappingEntity m join m.group g"
                + " where m.roleId = :role order by g.name", GroupEntity.class)
                .setParameter("role", role.getId()).setFirstResult(first).setMaxResults(max).getResultStream()
                .map(realms::toRepresentation).toList()).stream();
    }
}
