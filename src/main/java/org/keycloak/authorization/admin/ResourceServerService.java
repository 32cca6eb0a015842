/*
 * Empty class with no fields, constructors or methods of its own.
 */
package org.keycloak.authorization.admin;

public class ResourceServerService {
}
