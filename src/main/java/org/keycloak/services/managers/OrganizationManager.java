/*
 * Manages organizations stored as OrganizationEntity rows, each tied to a backing group named by
 * the organization id. That group holds the organization's attributes, and its user memberships
 * are the organization's members. create makes the group first and then runs update, which checks
 * name and domain clashes against the realm's other organizations before replacing domains and
 * group attributes. Members are memberships of that group tagged with a MembershipType, and
 * removing a MANAGED member deletes the user. Identity providers belong to an organization through
 * their organizationId, which link sets or clears; redirectProvider combines them with the domains
 * to pick a provider for a login name.
 */
package org.keycloak.services.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.OrganizationDomainEntity;
import org.keycloak.models.jpa.entities.OrganizationEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.entities.UserGroupMembershipEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.IdentityProviderRepresentation;
import org.keycloak.representations.idm.MemberRepresentation;
import org.keycloak.representations.idm.MembershipType;
import org.keycloak.representations.idm.OrganizationRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.util.JsonSerialization;

/**
 * The realm's organizations: each with its domains, and a group of its own (of type 1, named by the organization's
 * id, holding its attributes) whose memberships are its members, {@code MANAGED} or {@code UNMANAGED}.
 */
public class OrganizationManager {

    /**
     * Type stamped on each organization's backing group in create.
     */
    public static final int GROUP_TYPE = 1;
    public static final String INVITATION = "ORGIVT";

    private final Session session;

    public OrganizationManager(Session session) {
        this.session = session;
    }

    /**
     * Wraps an error body in a 409 Conflict response for the caller to throw.
     */
    private static WebApplicationException conflict(String message) {
        return new WebApplicationException(ErrorResponseException.error(message, Response.Status.CONFLICT));
    }

    /**
     * Ordered by name, which also fixes the order in which redirectProvider tries organizations.
     */
    public List<OrganizationEntity> getOrganizations(String realmId) {
        return session.createQuery("from OrganizationEntity where realmId = :realm order by name", OrganizationEntity.class)
                .setParameter("realm", realmId).list();
    }

    public OrganizationEntity create(RealmEntity realm, OrganizationRepresentation rep) {
        OrganizationEntity organization = new OrganizationEntity();
        organization.setId(KeycloakModelUtils.generateId());
        organization.setRealmId(realm.getId());
        GroupRepresentation group = new GroupRepresentation();
        // The group takes the new organization's generated id as its name, so it is independent of
        // the organization's display name.
        group.name = organization.getId();
        GroupEntity entity = new RealmManager(session).createGroup(realm.getId(), null, group);
        entity.setType(GROUP_TYPE);
        organization.setGroupId(entity.getId());
        // update runs before persist and needs the group to exist already, because it writes the
        // attributes to that group.
        update(organization, rep);
        session.persist(organization);
        return organization;
    }

    /** Sets an organization's settings, attributes and domains: 409 for a name or domain another one has. */
    public void update(OrganizationEntity organization, OrganizationRepresentation rep) {
        // The organization itself is excluded, so saving an unchanged name or domain is not
        // treated as a clash.
        List<OrganizationEntity> others = getOrganizations(organization.getRealmId()).stream()
                .filter(other -> !other.getId().equals(organization.getId())).toList();
        // A missing or blank name is rejected with the same 409 as a taken one.
        if (rep.name == null || rep.name.isBlank() || others.stream().anyMatch(other -> other.getName().equals(rep.name))) {
            throw conflict("A organization with the same name already exists.");
        }
        List<OrganizationRepresentation.Domain> domains = Objects.requireNonNullElse(rep.domains, List.of());
        // Requested domains are compared case-insensitively with every domain of the other
        // organizations.
        if (domains.stream().anyMatch(domain -> others.stream().anyMatch(other -> other.getDomains().stream()
                .anyMatch(taken -> taken.getName().equalsIgnoreCase(domain.name))))) {
            throw conflict("Domain is already linked to another organization");
        }
        organization.setName(rep.name);
        // The alias is set once: an existing alias is never changed, and a new organization takes
        // the given alias or, failing that, its name.
        organization.setAlias(organization.getAlias() != null ? organization.getAlias() : rep.alias != null ? rep.alias : rep.name);
        // The organization is enabled unless explicitly false, so a null enabled turns it on.
        organization.setEnabled(!Boolean.FALSE.equals(rep.enabled));
        organization.setDescription(rep.description);
        organization.setRedirectUrl(rep.redirectUrl);
        // Domains are replaced wholesale: the old rows are deleted and the collection emptied
        // before the new ones are added.
        organization.getDomains().forEach(session::remove);
        organization.getDomains().clear();
        for (OrganizationRepresentation.Domain domain : domains) {
            OrganizationDomainEntity entity = new OrganizationDomainEntity();
            entity.setId(KeycloakModelUtils.generateId());
            // Stored lowercase, which redirectProvider relies on when comparing with the
            // lowercased email domain.
            entity.setName(domain.name.toLowerCase());
            entity.setVerified(Boolean.TRUE.equals(domain.verified));
            entity.setOrganization(organization);
            session.persist(entity);
            organization.getDomains().add(entity);
        }
        GroupRepresentation group = new GroupRepresentation();
        // A null attributes value becomes an empty map, which updateGroup treats as a replacement,
        // so an update without attributes clears them. The name stays null, so the group keeps its
        // id-based name.
        group.attributes = Objects.requireNonNullElse(rep.attributes, Map.of());
        new RealmManager(session).updateGroup(session.find(GroupEntity.class, organization.getGroupId()), group);
    }

    public OrganizationRepresentation toRepresentation(OrganizationEntity organization, boolean brief) {
        OrganizationRepresentation rep = new OrganizationRepresentation();
        rep.id = organization.getId();
        rep.name = organization.getName();
        rep.alias = organization.getAlias();
        rep.enabled = organization.isEnabled();
        rep.description = organization.getDescription();
        rep.redirectUrl = organization.getRedirectUrl();
        rep.domains = organization.getDomains().stream().map(domain -> {
            OrganizationRepresentation.Domain entry = new OrganizationRepresentation.Domain();
            entry.name = domain.getName();
            entry.verified = domain.isVerified();
            return entry;
        }).toList();
        // The brief form skips the group lookup and leaves attributes null.
        rep.attributes = brief ? null : new RealmManager(session).toRepresentation(session.find(GroupEntity.class,
                organization.getGroupId())).attributes;
        return rep;
    }

    /** Removes an organization: its group and memberships, its managed members, and its links to identity providers. */
    public void remove(OrganizationEntity organization) {
        // Members go first, which deletes managed users, then provider links, then the group. The
        // member list is copied before the loop starts removing memberships.
        new ArrayList<>(getMembers(organization)).forEach(member -> removeMember(organization, member));
        getIdentityProviders(organization).forEach(provider -> link(organization, provider, false));
        new RealmManager(session).removeGroup(session.find(GroupEntity.class, organization.getGroupId()));
        session.remove(organization);
    }

    private List<UserGroupMembershipEntity> memberships(OrganizationEntity organization) {
        return session.createQuery("from UserGroupMembershipEntity where groupId = :group", UserGroupMembershipEntity.class)
                .setParameter("group", organization.getGroupId()).list();
    }

    public List<UserEntity> getMembers(OrganizationEntity organization) {
        // Members are the users of the memberships in the organization's group.
        return memberships(organization).stream().map(UserGroupMembershipEntity::getUser).toList();
    }

    public MemberRepresentation toRepresentation(OrganizationEntity organization, UserEntity user) {
        // The user's full representation is converted field by field into a MemberRepresentation
        // through Jackson.
        MemberRepresentation member = JsonSerialization.mapper.convertValue(new UserManager(session).toRepresentation(user),
                MemberRepresentation.class);
        // Null when the user has no membership in this organization's group.
        member.membershipType = memberships(organization).stream().filter(membership -> membership.getUser().getId().equals(user.getId()))
                .findFirst().map(UserGroupMembershipEntity::getMembershipType).orElse(null);
        return member;
    }

    /** Makes a user a member: 409 where it already is one. */
    public void addMember(OrganizationEntity organization, UserEntity user, MembershipType type) {
        if (getMembers(organization).stream().anyMatch(member -> member.getId().equals(user.getId()))) {
            throw conflict("User is already a member of the organization.");
        }
        new UserManager(session).joinGroup(user, organization.getGroupId());
        // The membership that joinGroup made is found again through the query and given the
        // requested type.
        memberships(organization).stream().filter(membership -> membership.getUser().getId().equals(user.getId()))
                .forEach(membership -> membership.setMembershipType(type));
    }

    /** Ends a membership; a managed member, made through the organization, is removed. */
    public void removeMember(OrganizationEntity organization, UserEntity user) {
        for (UserGroupMembershipEntity membership : memberships(organization)) {
            if (membership.getUser().getId().equals(user.getId())) {
                session.remove(membership);
                // Only MANAGED members are deleted as users; any other member just loses the
                // membership.
                if (membership.getMembershipType() == MembershipType.MANAGED) {
                    new UserManager(session).removeUser(user);
                }
            }
        }
    }

    /** The organizations a user is a member of. */
    public List<OrganizationEntity> getByMember(UserEntity user) {
        // Joins organizations with memberships through the group id, ordered by organization name.
        return session.createQuery("select o from OrganizationEntity o, UserGroupMembershipEntity m where m.user = :user"
                + " and m.groupId = o.groupId order by o.name", OrganizationEntity.class).setParameter("user", user).list();
    }

    public List<IdentityProviderRepresentation> getIdentityProviders(OrganizationEntity organization) {
        IdentityProviderManager providers = new IdentityProviderManager(session);
        // An organization's providers are those of its realm whose organizationId equals its id.
        return providers.getProviders(organization.getRealmId()).stream().map(providers::toRepresentation)
                .filter(provider -> organization.getId().equals(provider.organizationId)).toList();
    }

    /** Links a provider to an organization, or unlinks it. */
    public void link(OrganizationEntity organization, IdentityProviderRepresentation provider, boolean linked) {
        IdentityProviderManager providers = new IdentityProviderManager(session);
        // Unlinking clears organizationId; the stored provider with this alias is then updated
        // from this representation.
        provider.organizationId = linked ? organization.getId() : null;
        providers.update(providers.getProvider(organization.getRealmId(), provider.alias), provider);
    }

    /**
     * The provider to send a user to at login: that of the enabled organization whose domain is the email's, where the
     * provider's {@code kc.org.domain} is that domain and it redirects when the email matches.
     */
    public IdentityProviderRepresentation redirectProvider(String realmId, String username) {
        String domain = username.contains("@") ? username.substring(username.indexOf('@') + 1).toLowerCase() : null;
        // Enabled organizations that own the domain are tried in name order. The first enabled
        // provider whose kc.org.domain equals the domain and whose email-matches redirect flag is
        // the text true wins; otherwise the result is null.
        return getOrganizations(realmId).stream().filter(organization -> organization.isEnabled() && domain != null
                && organization.getDomains().stream().anyMatch(entry -> entry.getName().equals(domain)))
                .flatMap(organization -> getIdentityProviders(organization).stream()).filter(provider -> provider.enabled
                        && domain.equals(provider.config.get("kc.org.domain"))
                        && "true".equals(provider.config.get("kc.org.broker.redirect.mode.email-matches"))).findFirst().orElse(null);
    }
}
