/*
 * Declares the class only, with no fields, methods or behaviour.
 */
package org.keycloak.authorization.protection.permission;

public class PermissionTicketService {
}
