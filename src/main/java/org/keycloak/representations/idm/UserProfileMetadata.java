package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * The user profile as a form shows it: each attribute with whether it is required or read-only and its validators.
 */
public class UserProfileMetadata {

    public List<Map<String, Object>> attributes;
    public List<Map<String, Object>> groups;
}
