/*
 * A realm's name and its display name, for the admin console.
 */
package org.keycloak.admin.ui.rest.model;

public class RealmNameRepresentation {

    public String name;
    public String displayName;
}
