package org.keycloak.admin.ui.rest.model;

/**
 * What the admin console needs to know of a realm beside its settings.
 */
public class UIRealmInfo {

    public boolean userProfileProvidersEnabled;
}
