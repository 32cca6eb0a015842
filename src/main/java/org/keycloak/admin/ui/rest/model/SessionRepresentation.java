package org.keycloak.admin.ui.rest.model;

import org.keycloak.representations.idm.UserSessionRepresentation;

/**
 * A user session as the admin console lists it: regular (online) or offline.
 */
public class SessionRepresentation extends UserSessionRepresentation {

    public String type;
}
