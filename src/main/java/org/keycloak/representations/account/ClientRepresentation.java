package org.keycloak.representations.account;

/** A client as the user's applications list shows it: whether it is in use, offline, and the user's consent to it. */
public class ClientRepresentation {

    public String clientId;
    public String clientName;
    public String description;
    public boolean userConsentRequired;
    public boolean inUse;
    public boolean offlineAccess;
    public String rootUrl;
    public String baseUrl;
    public String effectiveUrl;
    public ConsentRepresentation consent;
    public String logoUri;
    public String policyUri;
    public String tosUri;
}
