package org.keycloak.representations.idm;

import java.util.List;

/**
 * What a partial import brings to a realm, and what it does where a resource of the same name exists.
 */
public class PartialImportRepresentation {

    public enum Policy { FAIL, SKIP, OVERWRITE }

    public Policy ifResourceExists = Policy.FAIL;
    public List<UserRepresentation> users;
    public List<ClientRepresentation> clients;
    public List<GroupRepresentation> groups;
    public RolesRepresentation roles;
}
