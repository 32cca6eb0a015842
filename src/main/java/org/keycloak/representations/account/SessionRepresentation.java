package org.keycloak.representations.account;

import java.util.List;

/** One of the user's sessions (times in seconds), with its clients; current where the call is made in it. */
public class SessionRepresentation {

    public String id;
    public String ipAddress;
    public int started;
    public int lastAccess;
    public int expires;
    public List<ClientRepresentation> clients;
    public String browser;
    public boolean current;
}
