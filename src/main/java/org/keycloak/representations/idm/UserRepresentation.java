/*
 * A user as the admin API and imports exchange it; roles and groups travel by name, and
 * MemberRepresentation extends it with a membership type.
 */
package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

public class UserRepresentation {

    public String id;
    public Long createdTimestamp;
    public String username;
    public Boolean enabled;
    public Boolean emailVerified;
    public String firstName;
    public String lastName;
    public String email;
    public String federationLink;
    public String serviceAccountClientId;
    /**
     * Each attribute may hold several values.
     */
    public Map<String, List<String>> attributes;
    public List<CredentialRepresentation> credentials;
    public List<String> requiredActions;
    public List<String> realmRoles;
    /**
     * Client role names keyed by client.
     */
    public Map<String, List<String>> clientRoles;
    public List<String> groups;
    public List<FederatedIdentityRepresentation> federatedIdentities;
    public UserProfileMetadata userProfileMetadata;
}
