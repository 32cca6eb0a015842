/*
 * A class with no members: it declares no endpoints and holds no state.
 */
package org.keycloak.services.resources.account.resources;

public class ResourceService {
}
