package org.keycloak.admin.ui.rest.model;

import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.userprofile.config.UPConfig;

/**
 * A realm's settings with its user profile, as the admin console saves them together.
 */
public class UIRealmRepresentation extends RealmRepresentation {

    /**
     * User profile configuration carried along with the realm's settings.
     */
    public UPConfig upConfig;
}
