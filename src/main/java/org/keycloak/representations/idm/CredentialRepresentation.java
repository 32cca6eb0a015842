/*
 * A user's credential: its type, label, stored data, or a plain value and whether it is temporary.
 */
package org.keycloak.representations.idm;

public class CredentialRepresentation {

    public String id;
    public String type;
    public String userLabel;
    public Long createdDate;
    public String secretData;
    public String credentialData;
    public String value;
    public Boolean temporary;
}
