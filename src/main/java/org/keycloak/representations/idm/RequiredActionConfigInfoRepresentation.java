/*
 * The configuration properties a required action takes.
 */
package org.keycloak.representations.idm;

import java.util.List;

public class RequiredActionConfigInfoRepresentation {

    public List<ConfigPropertyRepresentation> properties;
}
