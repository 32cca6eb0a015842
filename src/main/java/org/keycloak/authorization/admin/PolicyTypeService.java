/*
 * Empty subclass of PolicyService that adds no members of its own.
 */
package org.keycloak.authorization.admin;

public class PolicyTypeService extends PolicyService {
}
