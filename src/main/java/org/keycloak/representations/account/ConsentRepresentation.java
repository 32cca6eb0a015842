package org.keycloak.representations.account;

import java.util.List;

/** The user's consent to a client: the client scopes granted. */
public class ConsentRepresentation {

    public List<ConsentScopeRepresentation> grantedScopes;
    public Long createdDate;
    public Long lastUpdatedDate;
}
