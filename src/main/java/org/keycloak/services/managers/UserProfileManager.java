/*
 * Loads a realm's user profile configuration, either the JSON stored under a realm attribute or a
 * bundled default, and checks users against it. validate, getUnmanagedAttributes and getMetadata
 * each start by calling getConfiguration, so a configuration stored by setConfiguration takes
 * effect on their next call. validate and getMetadata walk the configured attributes and share
 * canEdit for the edit permission. validate reads values through value, which prefers the
 * representation's root fields over its attributes map. Its failures surface as 400 responses
 * built by error.
 */
package org.keycloak.services.managers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.UserProfileMetadata;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.representations.userprofile.config.UPConfig;
import org.keycloak.representations.userprofile.config.UPConfig.UPAttribute;
import org.keycloak.util.JsonSerialization;

/**
 * A realm's user profile (a realm attribute, or {@code META-INF/user-profile-config.json}) and its checks, in the
 * context of an administrator ({@code admin}) or of the user ({@code user}).
 */
public class UserProfileManager {

    /**
     * Context names passed to validate and getMetadata; ADMIN also lets canEdit grant every
     * attribute and, with the ADMIN_EDIT policy, unmanaged attributes.
     */
    public static final String ADMIN = "admin";
    public static final String USER = "user";
    /**
     * Key of the realm attribute holding the configuration as JSON; setConfiguration writes it and
     * getConfiguration reads it.
     */
    private static final String CONFIG = "userProfileConfig";
    /**
     * The validator names setConfiguration accepts; validate's switch checks exactly these four
     * and lets any other key pass.
     */
    private static final Set<String> VALIDATORS = Set.of("length", "email", "pattern", "options");
    /**
     * Attributes carried in the representation's own fields rather than its attributes map, so
     * validate never copies them into that map.
     */
    private static final Set<String> ROOT = Set.of("username", "email", "firstName", "lastName");
    private static final String EMAIL = "[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)*";

    /**
     * Hibernate session handed to the realm and user managers that each method builds per call.
     */
    private final Session session;

    public UserProfileManager(Session session) {
        this.session = session;
    }

    /**
     * Parses the stored JSON when the realm attribute is set; otherwise it reads the bundled
     * default from the classpath on every call, wrapping an I/O failure as UncheckedIOException.
     */
    public UPConfig getConfiguration(RealmEntity realm) {
        String stored = new RealmManager(session).toRepresentation(realm).attributes.get(CONFIG);
        if (stored != null) {
            return JsonSerialization.readValue(stored, UPConfig.class);
        }
        try (InputStream json = UserProfileManager.class.getResourceAsStream("/META-INF/user-profile-config.json")) {
            return JsonSerialization.mapper.readValue(json, UPConfig.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a configuration; one with an unnamed attribute or an unknown validator is refused (400). */
    public void setConfiguration(RealmEntity realm, UPConfig config) {
        // A null attribute list counts as empty, so it is stored without checks. An attribute with
        // validations length and regex is refused because regex is not in VALIDATORS, and an
        // unnamed one yields an error whose field is null.
        for (UPAttribute attribute : config.attributes == null ? List.<UPAttribute>of() : config.attributes) {
            if (attribute.name == null || attribute.validations != null && !VALIDATORS.containsAll(attribute.validations.keySet())) {
                throw error(attribute.name, "error-invalid-configuration");
            }
        }
        RealmRepresentation rep = new RealmRepresentation();
        // The representation passed to updateRealm carries only this one attribute.
        rep.attributes = Map.of(CONFIG, JsonSerialization.writeValueAsString(config));
        new RealmManager(session).updateRealm(realm, rep);
    }

    /**
     * Checks a user as the representation would leave it (over the existing user, where there is one) against the
     * profile, in a context: required attributes, then validations; 400 with the first error. The representation's
     * attributes keep only those the context may edit: managed ones, and unmanaged ones where the profile's policy lets it.
     */
    public void validate(RealmEntity realm, UserRepresentation rep, UserEntity existing, String context) {
        UPConfig config = getConfiguration(realm);
        // For a new user the base is an empty representation, so only values in rep count.
        UserRepresentation current = existing == null ? new UserRepresentation() : new UserManager(session).toRepresentation(existing);
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (UPAttribute attribute : config.attributes) {
            // A value missing from rep falls back to the existing user's, so a partial update is
            // checked against the merged result; an empty list in rep is not null and does not
            // fall back.
            List<String> values = value(rep, attribute.name);
            if (values == null) {
                values = value(current, attribute.name);
            }
            // Missing means null, an empty list, or only empty strings; such an attribute skips
            // validations and is not copied into the result map.
            if (values == null || values.isEmpty() || values.stream().allMatch(String::isEmpty)) {
                // Required applies to the context when the required map exists and its roles list
                // is absent, empty or names the context. For example, roles [admin] makes the
                // attribute optional in the user context. username is required in every context.
                List<String> roles = attribute.required == null ? null : attribute.required.get("roles");
                if (attribute.required != null && (roles == null || roles.isEmpty() || roles.contains(context))
                        || attribute.name.equals("username")) {
                    throw error(attribute.name, "error-user-attribute-required");
                }
                continue;
            }
            for (Map.Entry<String, Map<String, Object>> validation : attribute.validations == null
                    ? Set.<Map.Entry<String, Map<String, Object>>>of() : attribute.validations.entrySet()) {
                Map<String, Object> options = validation.getValue();
                for (String value : values) {
                    // Each value of a multivalued attribute is checked by each validator in turn,
                    // and the first failure throws.
                    boolean valid = switch (validation.getKey()) {
                        // min and max are inclusive and default to 0 and Integer.MAX_VALUE: with
                        // min 3, the value ab fails with error-invalid-length.
                        case "length" -> value.length() >= number(options.get("min"), 0) && value.length() <= number(options.get("max"), Integer.MAX_VALUE);
                        case "email" -> value.matches(EMAIL);
                        // String.matches needs the whole value to match the pattern, not just a
                        // part of it.
                        case "pattern" -> value.matches((String) options.get("pattern"));
                        case "options" -> ((List<?>) options.get("options")).contains(value);
                        default -> true;
                    };
                    if (!valid) {
                        // A configured error-message replaces the default key, which is
                        // error-invalid- plus the validator name, except that options maps to
                        // error-invalid-value.
                        throw error(attribute.name, options.containsKey("error-message") ? (String) options.get("error-message")
                                : "error-invalid-" + (validation.getKey().equals("options") ? "value" : validation.getKey()));
                    }
                }
            }
            // Only attributes that rep itself sends are kept, and only where the context may edit
            // them; values taken from the existing user are validated but not copied.
            if (rep.attributes != null && rep.attributes.containsKey(attribute.name) && canEdit(attribute, context)
                    && !ROOT.contains(attribute.name)) {
                attributes.put(attribute.name, rep.attributes.get(attribute.name));
            }
        }
        if (rep.attributes != null) {
            String policy = config.unmanagedAttributePolicy;
            // Unmanaged attributes are writable under ENABLED in every context and under
            // ADMIN_EDIT only in the admin context; any other or null policy leaves them
            // unwritable here.
            boolean unmanaged = "ENABLED".equals(policy) || ADMIN.equals(context) && "ADMIN_EDIT".equals(policy);
            rep.attributes.forEach((name, values) -> {
                if (unmanaged && config.attributes.stream().noneMatch(attribute -> attribute.name.equals(name))) {
                    attributes.put(name, values);
                }
            });
            // When unmanaged attributes are not writable, the existing user's are carried over, so
            // the replaced map keeps their stored values instead of rep's.
            if (!unmanaged && existing != null) {
                current.attributes.forEach((name, values) -> {
                    if (config.attributes.stream().noneMatch(attribute -> attribute.name.equals(name))) {
                        attributes.put(name, values);
                    }
                });
            }
            // rep is changed in place; when it has no attributes map, the map stays null and all
            // of this filtering is skipped.
            rep.attributes = attributes;
        }
    }

    /** The unmanaged attributes of a user, where the profile's policy lets an administrator see them. */
    public Map<String, List<String>> getUnmanagedAttributes(RealmEntity realm, UserEntity user) {
        UPConfig config = getConfiguration(realm);
        // Copies the user's attributes and removes every configured name, leaving the unmanaged
        // ones; any non-null policy returns them, and a null policy returns an empty map.
        Map<String, List<String>> unmanaged = new LinkedHashMap<>(new UserManager(session).toRepresentation(user).attributes);
        config.attributes.forEach(attribute -> unmanaged.remove(attribute.name));
        return config.unmanagedAttributePolicy == null ? Map.of() : unmanaged;
    }

    /** The profile as a form of a context shows it. */
    public UserProfileMetadata getMetadata(RealmEntity realm, String context) {
        UPConfig config = getConfiguration(realm);
        UserProfileMetadata metadata = new UserProfileMetadata();
        metadata.groups = config.groups;
        metadata.attributes = new ArrayList<>();
        for (UPAttribute attribute : config.attributes) {
            List<String> roles = attribute.required == null ? null : attribute.required.get("roles");
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("name", attribute.name);
            field.put("displayName", attribute.displayName);
            // Same required rule as validate, except that username is not forced to required here.
            field.put("required", attribute.required != null && (roles == null || roles.isEmpty() || roles.contains(context)));
            field.put("readOnly", !canEdit(attribute, context));
            field.put("validators", attribute.validations == null ? Map.of() : attribute.validations);
            // A null multivalued flag is reported as false.
            field.put("multivalued", Boolean.TRUE.equals(attribute.multivalued));
            if (attribute.group != null) {
                field.put("group", attribute.group);
            }
            metadata.attributes.add(field);
        }
        return metadata;
    }

    /**
     * An attribute with no edit permission list is editable in every context, and the admin
     * context can edit every attribute.
     */
    private static boolean canEdit(UPAttribute attribute, String context) {
        List<String> edit = attribute.permissions == null ? null : attribute.permissions.get("edit");
        return edit == null || edit.contains(context) || ADMIN.equals(context);
    }

    private static List<String> value(UserRepresentation rep, String name) {
        String root = switch (name) {
            case "username" -> rep.username;
            case "email" -> rep.email;
            case "firstName" -> rep.firstName;
            case "lastName" -> rep.lastName;
            default -> null;
        };
        // A non-null root field wins over an attributes entry of the same name: with email a@x and
        // attributes.email [b@y], the result is [a@x].
        return root != null ? List.of(root) : rep.attributes == null ? null : rep.attributes.get(name);
    }

    private static int number(Object value, int fallback) {
        // Parses the option's string form, so 3 and "3" both give 3; a non-numeric option throws
        // NumberFormatException.
        return value == null ? fallback : Integer.parseInt(value.toString());
    }

    /**
     * Builds a 400 JSON body of field, errorMessage and params, where params holds the field name,
     * or an empty string when the field is null; callers throw the result.
     */
    private static WebApplicationException error(String field, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("field", field);
        body.put("errorMessage", message);
        body.put("params", List.of(field == null ? "" : field));
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(body).type(MediaType.APPLICATION_JSON).build());
    }
}
