package org.keycloak.admin.ui.rest.model;

import java.util.List;

/** A flow as the admin console lists it, with what uses it. */
public class Authentication {

    /** What uses a flow: a realm binding (DEFAULT), clients (SPECIFIC_CLIENTS) or identity providers (SPECIFIC_PROVIDERS). */
    public static class UsedBy {

        public String type;
        public List<String> values;
    }

    public String id;
    public String alias;
    public String description;
    public String providerId;
    public boolean builtIn;
    public UsedBy usedBy;
}
