/*
 * Empty subclass of PolicyResourceService that adds no members of its own.
 */
package org.keycloak.authorization.admin;

public class PolicyTypeResourceService extends PolicyResourceService {
}
