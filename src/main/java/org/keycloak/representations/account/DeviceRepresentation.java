package org.keycloak.representations.account;

import java.util.List;

/** A browser or program the user has sessions from, with those sessions. */
public class DeviceRepresentation {

    public String id;
    public String ipAddress;
    public String browser;
    public int lastAccess;
    public boolean current;
    public List<SessionRepresentation> sessions;
}
