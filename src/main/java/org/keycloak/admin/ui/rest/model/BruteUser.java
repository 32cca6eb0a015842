package org.keycloak.admin.ui.rest.model;

import java.util.Map;

import org.keycloak.representations.idm.UserRepresentation;

/**
 * A user with its brute-force status.
 */
public class BruteUser extends UserRepresentation {

    public Map<String, Object> bruteForceStatus;
}
