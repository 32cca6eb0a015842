package org.keycloak.representations.account;

import java.util.List;
import java.util.Map;

import org.keycloak.representations.idm.UserProfileMetadata;

/** The user's own profile, as the account API shows and takes it. */
public class UserRepresentation {

    public String id;
    public String username;
    public String firstName;
    public String lastName;
    public String email;
    public boolean emailVerified;
    public UserProfileMetadata userProfileMetadata;
    public Map<String, List<String>> attributes;
}
