/*
 * Reads users from LDAP directories configured as realm components and copies them into local
 * users. config() flattens a component's config rows into a map, connect builds a JNDI context
 * from it, and search builds the user filter. importEntry maps one entry to a local user through
 * the attribute mapper components, linking it with federationLink and LDAP_ID and LDAP_ENTRY_DN
 * attributes. lookup, sync and syncGroups apply these to one or all providers, and
 * validatePassword and setPassword bind to, or write to, the stored entry DN. The remaining
 * methods unlink or remove imported users, and read or test a directory's features and settings.
 */
package org.keycloak.services.managers;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jakarta.ws.rs.BadRequestException;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ComponentConfigEntity;
import org.keycloak.models.jpa.entities.ComponentEntity;
import org.keycloak.models.jpa.entities.GroupEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.ComponentRepresentation;
import org.keycloak.representations.idm.GroupRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.storage.user.SynchronizationResult;

/**
 * User storage in LDAP, reached through JNDI: components of type {@code org.keycloak.storage.UserStorageProvider},
 * provider {@code ldap}, whose users are imported as local users linked to it by {@code federationLink}, their
 * attributes mapped by the component's {@code user-attribute-ldap-mapper}s and their groups by a {@code group-ldap-mapper}.
 */
public class UserStorageManager {

    public static final String PROVIDER_TYPE = "org.keycloak.storage.UserStorageProvider";
    public static final String MAPPER_TYPE = "org.keycloak.storage.ldap.mappers.LDAPStorageMapper";
    /**
     * Holds the entry's uuid attribute value, or its DN when the entry has none.
     */
    private static final String LDAP_ID = "LDAP_ID";
    /**
     * Holds the entry's DN, which is later used to bind, to write passwords and to match group
     * members.
     */
    private static final String LDAP_ENTRY_DN = "LDAP_ENTRY_DN";

    private final Session session;

    public UserStorageManager(Session session) {
        this.session = session;
    }

    /** A component's config, one value a name. */
    public static Map<String, String> config(ComponentEntity component) {
        // When names repeat, the first value wins, so a multi-valued setting collapses to one
        // value.
        return component.getComponentConfigs().stream().collect(Collectors.toMap(ComponentConfigEntity::getName,
                ComponentConfigEntity::getValue, (first, second) -> first));
    }

    /** A connection to the directory of an LDAP config, bound as a DN, or anonymous (DN null). */
    public static DirContext connect(Map<String, String> config, String dn, String credential) throws NamingException {
        // Holds the JNDI environment for the standard LDAP context factory.
        Hashtable<String, Object> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, config.get("connectionUrl"));
        // The connect timeout is in milliseconds and defaults to 10000 when unset.
        environment.put("com.sun.jndi.ldap.connect.timeout", Objects.requireNonNullElse(config.get("connectionTimeout"), "10000"));
        // A null DN gives an anonymous connection; otherwise a simple bind as that DN.
        environment.put(Context.SECURITY_AUTHENTICATION, dn == null ? "none" : "simple");
        if (dn != null) {
            environment.put(Context.SECURITY_PRINCIPAL, dn);
            // A null credential is sent as an empty string.
            environment.put(Context.SECURITY_CREDENTIALS, Objects.requireNonNullElse(credential, ""));
        }
        // The context connects and binds on creation, so a failed bind throws NamingException
        // here; validatePassword and test rely on that.
        return new InitialDirContext(environment);
    }

    private static DirContext connect(Map<String, String> config) throws NamingException {
        // authType "none" connects anonymously; any other value binds with the configured bindDn
        // and bindCredential.
        return connect(config, "none".equals(config.get("authType")) ? null : config.get("bindDn"), config.get("bindCredential"));
    }

    /** The realm's enabled LDAP providers, the highest priority first. */
    public List<ComponentEntity> getProviders(String realmId) {
        return session.createQuery("from ComponentEntity where realmId = :realm and providerType = :type", ComponentEntity.class)
                .setParameter("realm", realmId).setParameter("type", PROVIDER_TYPE).getResultStream()
                .filter(component -> !"false".equals(config(component).get("enabled")))
                .sorted(Comparator.comparingInt(component -> Integer.parseInt(config(component).getOrDefault("priority", "0")))).toList();
    }

    private List<ComponentEntity> mappers(ComponentEntity provider, String providerId) {
        // Child components of the provider with the given provider id.
        return session.createQuery("from ComponentEntity where parentId = :parent and providerId = :id", ComponentEntity.class)
                .setParameter("parent", provider.getId()).setParameter("id", providerId).list();
    }

    /** Gives a new LDAP provider the mappers of the username, email, first and last name. */
    public void createDefaultMappers(ComponentEntity provider) {
        Map<String, String> config = config(provider);
        // username maps to usernameLDAPAttribute (uid by default) and the others to fixed
        // attributes; Map.of gives no fixed creation order.
        Map.of("username", config.getOrDefault("usernameLDAPAttribute", "uid"), "email", "mail", "firstName", "givenName",
                "lastName", "sn").forEach((attribute, ldapAttribute) -> {
                    ComponentRepresentation mapper = new ComponentRepresentation();
                    // "firstName" becomes "first name", "lastName" becomes "last name"; username
                    // and email stay as they are.
                    mapper.name = attribute.replace("Name", " name").toLowerCase();
                    mapper.parentId = provider.getId();
                    mapper.providerId = "user-attribute-ldap-mapper";
                    mapper.providerType = MAPPER_TYPE;
                    // read.only is "true" unless editMode is WRITABLE, so an unset editMode also
                    // yields read-only mappers.
                    mapper.config = Map.of("ldap.attribute", List.of(ldapAttribute), "user.model.attribute", List.of(attribute),
                            "read.only", List.of(String.valueOf(!"WRITABLE".equals(config.get("editMode")))),
                            "always.read.value.from.ldap", List.of("false"), "is.mandatory.in.ldap", List.of("true"));
                    new RealmManager(session).createComponent(provider.getRealmId(), mapper);
                });
    }

    /** The provider's user entries: all, those changed since a time ({@code yyyyMMddHHmmss}), or the one of a username. */
    private List<SearchResult> search(DirContext context, Map<String, String> config, String username, String changedSince)
            throws NamingException {
        // The filter ANDs object classes, the raw custom filter, the username and the timestamp.
        // E.g. classes "person, inetOrgPerson" with username "a*b" give
        // (&(objectClass=person)(objectClass=inetOrgPerson)(uid=a\*b)).
        StringBuilder filter = new StringBuilder("(&");
        for (String objectClass : config.getOrDefault("userObjectClasses", "inetOrgPerson").split("\\s*,\\s*")) {
            filter.append("(objectClass=").append(objectClass).append(')');
        }
        // The custom filter is appended as given, so it must be a complete parenthesized filter.
        filter.append(Objects.requireNonNullElse(config.get("customUserSearchFilter"), ""));
        if (username != null) {
            // Each *, (, ) and \ in the username is prefixed with a backslash.
            filter.append('(').append(config.getOrDefault("usernameLDAPAttribute", "uid")).append('=')
                    .append(username.replaceAll("([*()\\\\])", "\\\\$1")).append(')');
        }
        if (changedSince != null) {
            // The "Z" marks the value as UTC, matching the UTC form that sync stores as lastSync.
            filter.append("(modifyTimestamp>=").append(changedSince).append("Z)");
        }
        SearchControls controls = new SearchControls();
        // searchScope "1" searches one level; any other value searches the subtree.
        controls.setSearchScope("1".equals(config.get("searchScope")) ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
        // "*" returns user attributes only, so the uuid attribute is requested by name as well,
        // since it may be operational.
        controls.setReturningAttributes(new String[] { "*", config.getOrDefault("uuidLDAPAttribute", "entryUUID") });
        // The trailing ')' closes the opening "(&". Collections.list reads every result now, so
        // the caller may close the context afterwards.
        return Collections.list(context.search(config.get("usersDn"), filter.append(')').toString(), controls));
    }

    /** Creates or updates the local user of an entry, as the provider's mappers say; null for an entry with no username. */
    private UserEntity importEntry(ComponentEntity provider, SearchResult entry, SynchronizationResult result) throws NamingException {
        Map<String, String> config = config(provider);
        Attributes attributes = entry.getAttributes();
        UserRepresentation rep = new UserRepresentation();
        rep.attributes = new HashMap<>();
        // Each mapper copies the first value of its LDAP attribute. A missing attribute gives null
        // for the four standard fields and an empty list for any other attribute.
        for (ComponentEntity mapper : mappers(provider, "user-attribute-ldap-mapper")) {
            Map<String, String> mapping = config(mapper);
            Attribute attribute = attributes.get(mapping.get("ldap.attribute"));
            String value = attribute == null ? null : String.valueOf(attribute.get());
            switch (mapping.get("user.model.attribute")) {
                case "username" -> rep.username = value;
                case "email" -> rep.email = value;
                case "firstName" -> rep.firstName = value;
                case "lastName" -> rep.lastName = value;
                default -> rep.attributes.put(mapping.get("user.model.attribute"), value == null ? List.of() : List.of(value));
            }
        }
        Attribute uuid = attributes.get(config.getOrDefault("uuidLDAPAttribute", "entryUUID"));
        // LDAP_ID falls back to the full DN when the entry lacks the uuid attribute.
        rep.attributes.put(LDAP_ID, List.of(uuid == null ? entry.getNameInNamespace() : String.valueOf(uuid.get())));
        rep.attributes.put(LDAP_ENTRY_DN, List.of(entry.getNameInNamespace()));
        // An entry whose mappers produce no username counts as failed and touches no user.
        if (rep.username == null) {
            result.failed++;
            return null;
        }
        UserManager users = new UserManager(session);
        UserEntity user = users.getUserByUsername(provider.getRealmId(), rep.username);
        // A same-named local user not linked to this provider counts as failed and is left
        // unchanged.
        if (user != null && !provider.getId().equals(user.getFederationLink())) {
            result.failed++;
            return null;
        }
        if (user == null) {
            // Only newly created users are enabled and linked; updated users keep their existing
            // link.
            rep.enabled = true;
            user = users.createUser(session.find(RealmEntity.class, provider.getRealmId()), rep);
            user.setFederationLink(provider.getId());
            result.added++;
        } else {
            users.updateUser(user, rep);
            result.updated++;
        }
        return user;
    }

    /** The user of a username, looked up in the realm's LDAP providers and imported (or updated); null where none has it. */
    public UserEntity lookup(String realmId, String username) {
        // Providers are tried in getProviders order, and the first directory with a match decides
        // the result, even when importEntry returns null for that entry.
        for (ComponentEntity provider : getProviders(realmId)) {
            Map<String, String> config = config(provider);
            try {
                DirContext context = connect(config);
                List<SearchResult> entries;
                try {
                    entries = search(context, config, username, null);
                } finally {
                    // The context closes before importing; the entries were already read in full.
                    context.close();
                }
                if (!entries.isEmpty()) {
                    // Only the first matching entry is imported, and the counts go to a result
                    // that is discarded.
                    return importEntry(provider, entries.get(0), new SynchronizationResult());
                }
            } catch (NamingException e) {
                // an unreachable directory has no users to offer
            }
        }
        return null;
    }

    /** Imports the provider's users: all of them, or those changed since its last sync. */
    public SynchronizationResult sync(ComponentEntity provider, boolean changedOnly) throws NamingException {
        Map<String, String> config = config(provider);
        SynchronizationResult result = new SynchronizationResult();
        // The time is taken before searching, so entries changed while the sync runs are picked up
        // again by the next changed-only sync.
        String now = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
        DirContext context = connect(config);
        try {
            // A changed-only sync with no lastSync passes null and so imports every user.
            for (SearchResult entry : search(context, config, null, changedOnly ? config.get("lastSync") : null)) {
                importEntry(provider, entry, result);
            }
        } finally {
            context.close();
        }
        // Records this sync's start time as the provider's lastSync.
        ComponentRepresentation update = new ComponentRepresentation();
        update.config = Map.of("lastSync", List.of(now));
        new RealmManager(session).updateComponent(provider, update);
        // E.g. 3 added and 2 updated gives "3 imported users, 2 updated users"; failures are not
        // reported.
        result.status = result.added + " imported users, " + result.updated + " updated users";
        return result;
    }

    /** Whether a password is the LDAP user's, by a bind as its entry. */
    public boolean validatePassword(UserEntity user, String password) {
        ComponentEntity provider = session.find(ComponentEntity.class, user.getFederationLink());
        // A null or empty password is rejected before any bind is attempted.
        if (provider == null || password == null || password.isEmpty()) {
            return false;
        }
        try {
            // A successful bind as the user's own entry proves the password, and the connection
            // closes at once; any NamingException, an unreachable directory included, yields
            // false.
            connect(config(provider), entryDn(user), password).close();
            return true;
        } catch (NamingException e) {
            return false;
        }
    }

    private static String entryDn(UserEntity user) {
        // Uses the first LDAP_ENTRY_DN value; a user without one throws NoSuchElementException.
        return user.getAttributes().stream().filter(attribute -> attribute.getName().equals(LDAP_ENTRY_DN)).findFirst()
                .orElseThrow().getValue();
    }

    /** Sets the user's password in LDAP where its provider is writable; false where it is not (the password stays local). */
    public boolean setPassword(UserEntity user, String password) {
        ComponentEntity provider = session.find(ComponentEntity.class, user.getFederationLink());
        // READ_ONLY rejects the change as a bad request. WRITABLE writes to LDAP; any other mode,
        // or no provider, returns false so the caller keeps the password locally.
        if (provider != null && "READ_ONLY".equals(config(provider).get("editMode"))) {
            throw new BadRequestException("Can't reset password as account is read only");
        }
        if (provider == null || !"WRITABLE".equals(config(provider).get("editMode"))) {
            return false;
        }
        try {
            // Connects with the provider's configured bind settings, not as the user.
            DirContext context = connect(config(provider));
            context.modifyAttributes(entryDn(user), new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", password)) });
            context.close();
            return true;
        } catch (NamingException e) {
            // The directory's failure is rethrown with its message included.
            throw new IllegalStateException("Cannot set the password in LDAP: " + e.getMessage(), e);
        }
    }

    /** Imports the groups of a {@code group-ldap-mapper}, with the memberships of the provider's imported users. */
    public SynchronizationResult syncGroups(ComponentEntity provider, ComponentEntity mapper) throws NamingException {
        // Group settings come from the mapper's config; connection settings come from the
        // provider's.
        Map<String, String> config = config(mapper);
        SynchronizationResult result = new SynchronizationResult();
        RealmManager realms = new RealmManager(session);
        UserManager users = new UserManager(session);
        DirContext context = connect(config(provider));
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String nameAttribute = config.getOrDefault("group.name.ldap.attribute", "cn");
        String membership = config.getOrDefault("membership.ldap.attribute", "member");
        try {
            NamingEnumeration<SearchResult> groups = context.search(config.get("groups.dn"), "(objectClass="
                    + config.getOrDefault("group.object.classes", "groupOfNames").split("\\s*,\\s*")[0] + ")", controls);
            for (SearchResult entry : Collections.list(groups)) {
                String name = String.valueOf(entry.getAttributes().get(nameAttribute).get());
                // Groups are matched and created by name at the realm root, with no parent.
                GroupEntity group = realms.getGroupByPath(provider.getRealmId(), "/" + name);
                if (group == null) {
                    GroupRepresentation rep = new GroupRepresentation();
                    rep.name = name;
                    group = realms.createGroup(provider.getRealmId(), null, rep);
                    result.added++;
                } else {
                    // An existing group counts as updated even when nothing about it changes.
                    result.updated++;
                }
                Attribute members = entry.getAttributes().get(membership);
                // Member DNs are lowercased so that they compare case-insensitively with each
                // user's stored entry DN.
                List<String> dns = members == null ? List.of() : Collections.list(members.getAll()).stream().map(String::valueOf)
                        .map(String::toLowerCase).toList();
                String groupId = group.getId();
                // Candidates are users linked to this provider that have an entry DN and are not
                // yet in the group; those whose DN is listed as a member join it. Memberships are
                // only added, never removed.
                session.createQuery("select a.user from UserAttributeEntity a where a.name = :name and a.user.federationLink = :provider"
                        + " and a.user not in (select m.user from UserGroupMembershipEntity m where m.groupId = :group)", UserEntity.class)
                        .setParameter("name", LDAP_ENTRY_DN).setParameter("provider", provider.getId()).setParameter("group", groupId)
                        .getResultStream().filter(user -> dns.contains(entryDn(user).toLowerCase())).toList().forEach(user -> users.joinGroup(user, groupId));
            }
        } finally {
            context.close();
        }
        // E.g. "2 imported groups, 1 updated groups".
        result.status = result.added + " imported groups, " + result.updated + " updated groups";
        return result;
    }

    /** Removes the users imported from a provider. */
    public void removeImportedUsers(String providerId) {
        UserManager users = new UserManager(session);
        // Each user linked to the provider is removed through UserManager.removeUser.
        new ArrayList<>(linkedUsers(providerId)).forEach(users::removeUser);
    }

    /** Keeps the users imported from a provider as local users, no longer linked to it. */
    public void unlinkUsers(String providerId) {
        // The users are managed entities, so clearing the link needs no explicit save; their
        // LDAP_ID and LDAP_ENTRY_DN attributes stay.
        linkedUsers(providerId).forEach(user -> user.setFederationLink(null));
    }

    private List<UserEntity> linkedUsers(String providerId) {
        return session.createQuery("from UserEntity where federationLink = :provider", UserEntity.class).setParameter("provider", providerId)
                .list();
    }

    /** The root DSE's supported controls, extensions and features of a directory. */
    public static List<Map<String, String>> capabilities(Map<String, String> config) throws NamingException {
        DirContext context = connect(config);
        List<Map<String, String>> capabilities = new ArrayList<>();
        try {
            // The empty name addresses the root DSE.
            Attributes root = context.getAttributes("", new String[] { "supportedControl", "supportedExtension", "supportedFeatures" });
            for (String[] kind : new String[][] { { "supportedControl", "CONTROL" }, { "supportedExtension", "EXTENSION" },
                { "supportedFeatures", "FEATURE" } }) {
                Attribute values = root.get(kind[0]);
                if (values != null) {
                    // One map per value, in the order controls, then extensions, then features;
                    // e.g. two controls and one extension give three maps.
                    Collections.list(values.getAll()).forEach(oid -> capabilities.add(Map.of("oid", String.valueOf(oid), "type", kind[1])));
                }
            }
        } finally {
            context.close();
        }
        return capabilities;
    }

    /** Tests an LDAP config: {@code testConnection} connects, {@code testAuthentication} binds; the error, or null. */
    public static String test(Map<String, String> config, String action) {
        try {
            // Any action other than testAuthentication connects anonymously, as for
            // testConnection.
            connect(config, "testAuthentication".equals(action) ? config.get("bindDn") : null, config.get("bindCredential")).close();
            return null;
        } catch (NamingException e) {
            // Returns a fixed error key for the action rather than the directory's message.
            return "testAuthentication".equals(action) ? "LDAPErrorAuthenticationFailed" : "LDAPErrorConnectionFailed";
        }
    }
}
