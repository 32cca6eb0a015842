package org.keycloak.representations.idm;

public class AdminEventRepresentation {

    public long time;
    public String realmId;
    public AuthDetails authDetails;
    public String operationType;
    public String resourceType;
    public String resourcePath;
    public String representation;

    /** Who made the change: the realm, client, user and address of the caller. */
    public static class AuthDetails {

        public String realmId;
        public String clientId;
        public String userId;
        public String ipAddress;
    }
}
