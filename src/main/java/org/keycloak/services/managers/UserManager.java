/*
 * Reads and writes a realm's users through a Hibernate session: creation, profile updates,
 * required actions, groups, role grants, credentials and password policy, consents and federated
 * identities. createUser runs addUser, which grants the realm's default role, then updateUser,
 * then credentials, roles and groups. setPassword and checkPasswordPolicy both parse the realm
 * policy with getPasswordPolicies and read stored passwords newest first through getCredentials;
 * for users with a federation link, UserStorageManager is asked first. getEffectiveRoles and
 * expandComposites supply the role set that TokenManager narrows by client scope.
 */
package org.keycloak.services.managers;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.keycloak.credential.hash.Pbkdf2PasswordHashProvider;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.models.jpa.entities.FederatedIdentityEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserConsentClientScopeEntity;
import org.keycloak.models.jpa.entities.UserConsentEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.entities.UserGroupMembershipEntity;
import org.keycloak.models.jpa.entities.UserRequiredActionEntity;
import org.keycloak.models.jpa.entities.UserRoleMappingEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.FederatedIdentityRepresentation;
import org.keycloak.representations.idm.MembershipType;
import org.keycloak.representations.idm.UserRepresentation;

/**
 * Users of a realm: their creation, password and roles.
 */
public class UserManager {

    /**
     * PASSWORD marks the current hash, PASSWORD_HISTORY marks earlier hashes kept for the
     * passwordHistory rule; UPDATE_PASSWORD is the required action added for temporary passwords.
     */
    public static final String PASSWORD = "password";
    public static final String PASSWORD_HISTORY = "password-history";
    public static final String UPDATE_PASSWORD = "UPDATE_PASSWORD";

    private static final String BY_USER = " where USER_ID = :user";
    /**
     * SQL deletes bound to the :user parameter for removeUser; rows that refer to a user consent
     * or to the user come before the rows they refer to, and the user row comes last.
     */
    private static final List<String> USER_DELETES = List.of("CREDENTIAL" + BY_USER, "USER_ATTRIBUTE" + BY_USER,
            "USER_ROLE_MAPPING" + BY_USER, "USER_GROUP_MEMBERSHIP" + BY_USER, "USER_REQUIRED_ACTION" + BY_USER, "FEDERATED_IDENTITY" + BY_USER,
            "USER_CONSENT_CLIENT_SCOPE where USER_CONSENT_ID in (select ID from USER_CONSENT" + BY_USER + ")", "USER_CONSENT" + BY_USER,
            "USER_ENTITY where ID = :user");

    /**
     * Message key and English text for each rule name, with %s filled by the rule's number; rules
     * not listed here, such as hashIterations, never yield an error.
     */
    private static final Map<String, String[]> POLICY_ERRORS = Map.of(
            "length", new String[] { "invalidPasswordMinLengthMessage", "Invalid password: minimum length %s." },
            "digits", new String[] { "invalidPasswordMinDigitsMessage", "Invalid password: must contain at least %s numerical digits." },
            "upperCase", new String[] { "invalidPasswordMinUpperCaseCharsMessage",
                "Invalid password: must contain at least %s upper case characters." },
            "lowerCase", new String[] { "invalidPasswordMinLowerCaseCharsMessage",
                "Invalid password: must contain at least %s lower case characters." },
            "specialChars", new String[] { "invalidPasswordMinSpecialCharsMessage",
                "Invalid password: must contain at least %s special characters." },
            "notUsername", new String[] { "invalidPasswordNotUsernameMessage", "Invalid password: must not be equal to the username." },
            "passwordHistory", new String[] { "invalidPasswordHistoryMessage",
                "Invalid password: must not be equal to any of last %s passwords." });

    private final Session session;

    public UserManager(Session session) {
        this.session = session;
    }

    /** Adds an enabled user with the realm's default roles; usernames are kept in lower case. */
    public UserEntity addUser(String realmId, String username) {
        UserEntity user = new UserEntity();
        user.setId(KeycloakModelUtils.generateId());
        // Usernames are stored lower-cased, and getUserByUsername lower-cases its argument to
        // match; the realm must exist, since its default role is granted right away.
        user.setUsername(username.toLowerCase());
        user.setRealmId(realmId);
        user.setEnabled(true);
        user.setCreatedTimestamp(System.currentTimeMillis());
        session.persist(user);
        grantRole(user, session.find(RealmEntity.class, realmId).getDefaultRoleId());
        return user;
    }

    /**
     * Creates a user from a representation: its profile, attributes and required actions, its credentials, roles and
     * groups, and the realm's default groups.
     */
    public UserEntity createUser(RealmEntity realm, UserRepresentation rep) {
        // updateUser sets the username again, with the same lower-casing; a timestamp in the
        // representation replaces the creation time set by addUser.
        UserEntity user = addUser(realm.getId(), rep.username);
        if (rep.createdTimestamp != null) {
            user.setCreatedTimestamp(rep.createdTimestamp);
        }
        updateUser(user, rep);
        // A credential with a plain value is hashed through setPassword, so policy and history
        // apply and a second such credential replaces the first; one without a value is stored as
        // given, already hashed.
        for (CredentialRepresentation credential : rep.credentials == null ? List.<CredentialRepresentation>of() : rep.credentials) {
            if (credential.value != null) {
                setPassword(user, credential.value);
                if (Boolean.TRUE.equals(credential.temporary)) {
                    addRequiredAction(user, UPDATE_PASSWORD);
                }
            } else {
                CredentialEntity stored = new CredentialEntity();
                stored.setId(KeycloakModelUtils.generateId());
                stored.setUser(user);
                stored.setType(credential.type);
                stored.setSecretData(credential.secretData);
                stored.setCredentialData(credential.credentialData);
                stored.setCreatedDate(credential.createdDate);
                session.persist(stored);
            }
        }
        RealmManager realms = new RealmManager(session);
        // Realm and client role names are resolved by RealmManager; default groups are joined
        // after the listed ones.
        realms.getRoles(realm.getId(), rep.realmRoles, rep.clientRoles).forEach(role -> grantRole(user, role.getId()));
        if (rep.groups != null) {
            rep.groups.forEach(path -> joinGroup(user, realms.getGroupByPath(realm.getId(), path).getId()));
        }
        realm.getDefaultGroupIds().forEach(groupId -> joinGroup(user, groupId));
        return user;
    }

    /** Sets what the representation carries of the user's profile, attributes and required actions. */
    public void updateUser(UserEntity user, UserRepresentation rep) {
        // A null field means unchanged; an empty email clears it, and any other email is
        // lower-cased.
        if (rep.username != null) {
            user.setUsername(rep.username.toLowerCase());
        }
        if (rep.email != null) {
            user.setEmail(rep.email.isEmpty() ? null : rep.email.toLowerCase());
        }
        if (rep.firstName != null) {
            user.setFirstName(rep.firstName);
        }
        if (rep.lastName != null) {
            user.setLastName(rep.lastName);
        }
        if (rep.enabled != null) {
            user.setEnabled(rep.enabled);
        }
        if (rep.emailVerified != null) {
            user.setEmailVerified(rep.emailVerified);
        }
        // A non-null attribute map replaces every stored attribute, so an empty map clears them
        // all; each value of a name becomes its own row.
        if (rep.attributes != null) {
            user.getAttributes().forEach(session::remove);
            user.getAttributes().clear();
            rep.attributes.forEach((name, values) -> values.forEach(value -> {
                UserAttributeEntity attribute = new UserAttributeEntity();
                attribute.setId(KeycloakModelUtils.generateId());
                attribute.setUser(user);
                attribute.setName(name);
                attribute.setValue(value);
                session.persist(attribute);
                user.getAttributes().add(attribute);
            }));
        }
        // Required actions are replaced the same way: all are deleted, then each listed one is
        // added without duplicates.
        if (rep.requiredActions != null) {
            session.createMutationQuery("delete from UserRequiredActionEntity where user = :user").setParameter("user", user)
                    .executeUpdate();
            rep.requiredActions.forEach(action -> addRequiredAction(user, action));
        }
    }

    public UserRepresentation toRepresentation(UserEntity user) {
        UserRepresentation rep = new UserRepresentation();
        rep.id = user.getId();
        rep.createdTimestamp = user.getCreatedTimestamp();
        rep.username = user.getUsername();
        rep.enabled = user.isEnabled();
        rep.emailVerified = user.isEmailVerified();
        rep.firstName = user.getFirstName();
        rep.lastName = user.getLastName();
        rep.email = user.getEmail();
        // Attributes are grouped by name into a TreeMap, so names come out sorted and each name's
        // values keep their stored order.
        rep.attributes = user.getAttributes().stream().collect(Collectors.groupingBy(UserAttributeEntity::getName, TreeMap::new,
                Collectors.mapping(UserAttributeEntity::getValue, Collectors.toList())));
        rep.requiredActions = getRequiredActions(user);
        rep.federationLink = user.getFederationLink();
        return rep;
    }

    public List<String> getRequiredActions(UserEntity user) {
        return session.createQuery("select action from UserRequiredActionEntity where user = :user", String.class)
                .setParameter("user", user).list();
    }

    public void addRequiredAction(UserEntity user, String action) {
        // Adding an action the user already has does nothing; removing one the user lacks deletes
        // no rows.
        if (!getRequiredActions(user).contains(action)) {
            UserRequiredActionEntity required = new UserRequiredActionEntity();
            required.setUser(user);
            required.setAction(action);
            session.persist(required);
        }
    }

    public void removeRequiredAction(UserEntity user, String action) {
        session.createMutationQuery("delete from UserRequiredActionEntity where user = :user and action = :action")
                .setParameter("user", user).setParameter("action", action).executeUpdate();
    }

    public void joinGroup(UserEntity user, String groupId) {
        UserGroupMembershipEntity membership = new UserGroupMembershipEntity();
        membership.setUser(user);
        membership.setGroupId(groupId);
        membership.setMembershipType(MembershipType.UNMANAGED);
        session.persist(membership);
    }

    public UserEntity getUserByUsername(String realmId, String username) {
        // Stored usernames are lower case, so the lookup is case-insensitive; uniqueResult expects
        // at most one match per realm.
        return session.createQuery("from UserEntity where realmId = :realm and username = :username", UserEntity.class)
                .setParameter("realm", realmId).setParameter("username", username.toLowerCase()).uniqueResult();
    }

    public UserEntity getUserByEmail(String realmId, String email) {
        List<UserEntity> users = session.createQuery("from UserEntity where realmId = :realm and lower(email) = :email", UserEntity.class)
                .setParameter("realm", realmId).setParameter("email", email.toLowerCase()).list();
        // Email matching ignores case; null comes back both when no user matches and when several
        // do.
        return users.size() == 1 ? users.get(0) : null;
    }

    public void grantRole(UserEntity user, String roleId) {
        UserRoleMappingEntity mapping = new UserRoleMappingEntity();
        mapping.setUser(user);
        mapping.setRoleId(roleId);
        session.persist(mapping);
    }

    /**
     * Replaces the user's password by a new hash of it, with the iterations of the realm's {@code hashIterations} policy;
     * under a {@code passwordHistory} policy, the passwords before are kept as history. A user of a writable LDAP
     * provider has it set in LDAP instead.
     */
    public void setPassword(UserEntity user, String password) {
        // When the user has a federation link and the storage provider reports it stored the
        // password, nothing is stored locally; otherwise it falls through to a local hash.
        if (user.getFederationLink() != null && new UserStorageManager(session).setPassword(user, password)) {
            return;
        }
        Map<String, String> policies = getPasswordPolicies(user);
        // A rule of passwordHistory(3) keeps 2 earlier hashes, which with the new one makes 3; a
        // missing or non-numeric count means 3.
        int history = number(policies.get("passwordHistory"), 3) - 1;
        List<CredentialEntity> old = getCredentials(user, PASSWORD, PASSWORD_HISTORY);
        // Old credentials come newest first. Example: with history 2 and [current, h1, h2],
        // current and h1 become history and h2 is removed; without the rule, all are removed.
        for (int i = 0; i < old.size(); i++) {
            if (i < history && policies.containsKey("passwordHistory")) {
                old.get(i).setType(PASSWORD_HISTORY);
            } else {
                session.remove(old.get(i));
            }
        }
        CredentialEntity credential = new CredentialEntity();
        credential.setId(KeycloakModelUtils.generateId());
        credential.setUser(user);
        credential.setType(PASSWORD);
        credential.setCreatedDate(System.currentTimeMillis());
        new Pbkdf2PasswordHashProvider().encode(password, credential,
                number(policies.get("hashIterations"), Pbkdf2PasswordHashProvider.ITERATIONS));
        session.persist(credential);
    }

    /** The rules of the realm's password policy, such as {@code length(8) and digits(1)}, by name. */
    public Map<String, String> getPasswordPolicies(UserEntity user) {
        String policy = new RealmManager(session).toRepresentation(session.find(RealmEntity.class, user.getRealmId())).passwordPolicy;
        Map<String, String> policies = new LinkedHashMap<>();
        // Each name(value) pair is collected, so "length(8) and digits(1)" gives {length=8,
        // digits=1}; a null policy gives an empty map, and a repeated name keeps its first
        // position with the later value.
        Matcher rule = Pattern.compile("(\\w+)\\(([^)]*)\\)").matcher(policy == null ? "" : policy);
        while (rule.find()) {
            policies.put(rule.group(1), rule.group(2));
        }
        return policies;
    }

    /** The first rule of the password policy that a password breaks, as its message key and text; null when none. */
    public String[] checkPasswordPolicy(UserEntity user, String password) {
        Pbkdf2PasswordHashProvider hashes = new Pbkdf2PasswordHashProvider();
        for (Map.Entry<String, String> policy : getPasswordPolicies(user).entrySet()) {
            // A missing or non-numeric value defaults to 8 for length, 3 for passwordHistory and 1
            // for every other rule.
            int value = number(policy.getValue(), policy.getKey().equals("length") ? 8 : policy.getKey().equals("passwordHistory") ? 3 : 1);
            boolean broken = switch (policy.getKey()) {
                case "length" -> password.length() < value;
                case "digits" -> password.chars().filter(Character::isDigit).count() < value;
                case "upperCase" -> password.chars().filter(Character::isUpperCase).count() < value;
                case "lowerCase" -> password.chars().filter(Character::isLowerCase).count() < value;
                // Spaces and punctuation count as special, since anything that is not a letter or
                // digit does.
                case "specialChars" -> password.chars().filter(c -> !Character.isLetterOrDigit(c)).count() < value;
                case "notUsername" -> password.equalsIgnoreCase(user.getUsername());
                // Compares against the newest value stored hashes, the current password included.
                case "passwordHistory" -> getCredentials(user, PASSWORD, PASSWORD_HISTORY).stream().limit(value)
                        .anyMatch(credential -> hashes.verify(password, credential));
                default -> false;
            };
            String[] error = POLICY_ERRORS.get(policy.getKey());
            // Rules are checked in policy order and the first broken one is reported. Example:
            // digits(2) against "abc1" gives the digits key and "...at least 2 numerical digits.".
            if (broken && error != null) {
                return new String[] { error[0], String.format(error[1], value) };
            }
        }
        return null;
    }

    /** The user's credentials of the given types, the newest first. */
    public List<CredentialEntity> getCredentials(UserEntity user, String... types) {
        // The newest-first order is what setPassword's history loop and passwordHistory's limit
        // rely on.
        return session.createQuery("from CredentialEntity where user = :user and type in :types order by createdDate desc",
                CredentialEntity.class).setParameter("user", user).setParameter("types", List.of(types)).list();
    }

    /** A credential as it is shown: its secret left out. */
    public static CredentialRepresentation toRepresentation(CredentialEntity credential) {
        // secretData is not copied, so the hash and salt stay out of the representation.
        CredentialRepresentation rep = new CredentialRepresentation();
        rep.id = credential.getId();
        rep.type = credential.getType();
        rep.userLabel = credential.getUserLabel();
        rep.createdDate = credential.getCreatedDate();
        rep.credentialData = credential.getCredentialData();
        return rep;
    }

    private static int number(String value, int fallback) {
        // Only digit-only strings parse, so null, "" and "-1" give the fallback; a digit string
        // beyond int range makes parseInt throw.
        return value == null || !value.matches("\\d+") ? fallback : Integer.parseInt(value);
    }

    /** Whether a password is the user's: its stored one, or, for an LDAP user with none stored, by a bind. */
    public boolean validatePassword(UserEntity user, String password) {
        // A federated user with no locally stored password is checked by the storage provider
        // alone.
        if (user.getFederationLink() != null && getCredentials(user, PASSWORD).isEmpty()) {
            return new UserStorageManager(session).validatePassword(user, password);
        }
        Pbkdf2PasswordHashProvider hashes = new Pbkdf2PasswordHashProvider();
        // Only current PASSWORD credentials are compared, not history; a null password gives
        // false.
        return password != null && session.createQuery("from CredentialEntity where user = :user and type = :type", CredentialEntity.class)
                .setParameter("user", user).setParameter("type", PASSWORD).getResultStream()
                .anyMatch(credential -> hashes.verify(password, credential));
    }

    /** The user's roles: those mapped to it or to its groups and their parents, with all the roles composites hold. */
    public Set<RoleEntity> getEffectiveRoles(UserEntity user) {
        Deque<RoleEntity> pending = new ArrayDeque<>(session.createQuery("select r from UserRoleMappingEntity m, RoleEntity r"
                + " where m.user = :user and r.id = m.roleId", RoleEntity.class).setParameter("user", user).list());
        for (String groupId : session.createQuery("select groupId from UserGroupMembershipEntity where user = :user", String.class)
                .setParameter("user", user).list()) {
            // For each membership, the walk climbs through the parent groups and adds each group's
            // roles; it stops at a group with no parent or a parent that can't be found.
            for (GroupEntity group = session.find(GroupEntity.class, groupId); group != null;
                    group = group.getParentId() == null ? null : session.find(GroupEntity.class, group.getParentId())) {
                pending.addAll(session.createQuery("select r from GroupRoleMappingEntity m, RoleEntity r where m.group = :group"
                        + " and r.id = m.roleId", RoleEntity.class).setParameter("group", group).list());
            }
        }
        return expandComposites(pending);
    }

    /** The roles, with all the roles that the composites among them hold. */
    public static Set<RoleEntity> expandComposites(Collection<RoleEntity> roles) {
        // Worklist expansion: a role is expanded only the first time it enters the set, so shared
        // or cyclic composites end and chains such as A holding B holding C include all three. The
        // result is a new mutable set in no set order.
        Deque<RoleEntity> pending = new ArrayDeque<>(roles);
        Set<RoleEntity> expanded = new HashSet<>();
        while (!pending.isEmpty()) {
            RoleEntity role = pending.pop();
            if (expanded.add(role)) {
                pending.addAll(role.getCompositeRoles());
            }
        }
        return expanded;
    }

    /** Removes a user with all it holds, and ends its sessions. */
    public void removeUser(UserEntity user) {
        // Sessions are ended before the rows are deleted; detaching keeps the session from
        // flushing changes to the user row that the SQL deletes removed.
        new UserSessionManager(session).removeUserSessions(user.getRealmId(), user.getId());
        KeycloakModelUtils.deleteRows(session, "user", user.getId(), USER_DELETES);
        session.detach(user);
    }

    /** The clients the user has consented to, with the scopes granted. */
    public List<Map<String, Object>> getConsents(UserEntity user) {
        return session.createQuery("from UserConsentEntity where user = :user", UserConsentEntity.class).setParameter("user", user)
                .getResultStream().map(consent -> {
                    Map<String, Object> rep = new LinkedHashMap<>();
                    // Internal client and scope ids are turned into the clientId and scope names
                    // for display.
                    rep.put("clientId", session.find(ClientEntity.class, consent.getClientId()).getClientId());
                    rep.put("grantedClientScopes", consent.getGrantedClientScopes().stream()
                            .map(scope -> session.find(ClientScopeEntity.class, scope.getScopeId()).getName()).toList());
                    rep.put("createdDate", consent.getCreatedDate());
                    rep.put("lastUpdatedDate", consent.getLastUpdatedDate());
                    return rep;
                }).toList();
    }

    /** Records the user's consent to a client for client scopes: added to those granted before, or in their place. */
    public UserConsentEntity grantConsent(UserEntity user, ClientEntity client, Collection<ClientScopeEntity> scopes, boolean replace) {
        // At most one consent row per user and client is expected.
        UserConsentEntity consent = session.createQuery("from UserConsentEntity where user = :user and clientId = :client",
                UserConsentEntity.class).setParameter("user", user).setParameter("client", client.getId()).uniqueResult();
        if (consent == null) {
            consent = new UserConsentEntity();
            consent.setId(KeycloakModelUtils.generateId());
            consent.setUser(user);
            consent.setClientId(client.getId());
            consent.setCreatedDate(System.currentTimeMillis());
            session.persist(consent);
        } else if (replace) {
            consent.getGrantedClientScopes().forEach(session::remove);
            consent.getGrantedClientScopes().clear();
        }
        consent.setLastUpdatedDate(System.currentTimeMillis());
        for (ClientScopeEntity scope : scopes) {
            UserConsentClientScopeEntity granted = new UserConsentClientScopeEntity();
            granted.setUserConsent(consent);
            granted.setScopeId(scope.getId());
            session.persist(granted);
            consent.getGrantedClientScopes().add(granted);
        }
        return consent;
    }

    /** Withdraws the user's consent to a client, and ends the client's offline sessions of the user; false when there was none. */
    public boolean revokeConsent(UserEntity user, ClientEntity client) {
        UserSessionManager sessions = new UserSessionManager(session);
        // Only offline user sessions are searched; the client's session is removed from each of
        // this user's sessions that holds one, even when no consent record exists.
        sessions.getUserSessions(user.getRealmId(), true).stream().filter(userSession -> userSession.userId.equals(user.getId())
                && userSession.clientSessions.containsKey(client.getId()))
                .forEach(userSession -> sessions.removeClientSession(userSession, client.getId()));
        UserConsentEntity consent = session.createQuery("from UserConsentEntity where user = :user and clientId = :client",
                UserConsentEntity.class).setParameter("user", user).setParameter("client", client.getId()).uniqueResult();
        if (consent != null) {
            session.remove(consent);
        }
        return consent != null;
    }

    public List<FederatedIdentityEntity> getFederatedIdentities(UserEntity user) {
        return session.createQuery("from FederatedIdentityEntity where user = :user", FederatedIdentityEntity.class)
                .setParameter("user", user).list();
    }

    public FederatedIdentityRepresentation toRepresentation(FederatedIdentityEntity identity) {
        FederatedIdentityRepresentation rep = new FederatedIdentityRepresentation();
        rep.identityProvider = identity.getIdentityProvider();
        rep.userId = identity.getFederatedUserId();
        rep.userName = identity.getFederatedUsername();
        return rep;
    }

    /** Links the user to its identity at an identity provider. */
    public void addFederatedIdentity(UserEntity user, FederatedIdentityRepresentation rep) {
        FederatedIdentityEntity identity = new FederatedIdentityEntity();
        identity.setUser(user);
        // The identity's realm is taken from the user, not from the representation.
        identity.setRealmId(user.getRealmId());
        identity.setIdentityProvider(rep.identityProvider);
        identity.setFederatedUserId(rep.userId);
        identity.setFederatedUsername(rep.userName);
        session.persist(identity);
    }
}
