package org.keycloak.representations.idm;

/** A member of an organization: the user, and how it belongs. */
public class MemberRepresentation extends UserRepresentation {

    public MembershipType membershipType;
}
