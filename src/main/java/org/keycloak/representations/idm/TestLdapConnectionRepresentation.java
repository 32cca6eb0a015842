package org.keycloak.representations.idm;

/** The settings of an LDAP connection to test, and the test: testConnection or testAuthentication. */
public class TestLdapConnectionRepresentation {

    public String action;
    public String connectionUrl;
    public String bindDn;
    public String bindCredential;
    public String useTruststoreSpi;
    public String connectionTimeout;
    public String componentId;
    public String startTls;
    public String authType;
}
