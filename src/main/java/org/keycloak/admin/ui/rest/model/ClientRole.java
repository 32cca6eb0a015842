package org.keycloak.admin.ui.rest.model;

/**
 * A client role as the admin console lists it, with its client.
 */
public class ClientRole {

    public String id;
    public String role;
    public String client;
    public String clientId;
    public String description;
}
