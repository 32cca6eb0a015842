package org.keycloak.representations.idm;

/**
 * How a user belongs to a group: added by hand, or managed by an organization.
 */
public enum MembershipType {
    UNMANAGED,
    MANAGED
}
