/*
 * A PolicyService whose policy-type resource is an anonymous PolicyTypeService with an empty body.
 */
package org.keycloak.authorization.admin;

public class PermissionService extends PolicyService {

    protected PolicyTypeService doCreatePolicyTypeResource() {
        return new PolicyTypeService() {
        };
    }
}
