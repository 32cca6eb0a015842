/*
 * Holds a group with its path and parent, its subgroups as nested groups with their count, its
 * attributes, and its realm and client role names.
 */
package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

public class GroupRepresentation {

    public String id;
    public String name;
    public String path;
    public String parentId;
    public Long subGroupCount;
    public List<GroupRepresentation> subGroups;
    public Map<String, List<String>> attributes;
    public List<String> realmRoles;
    public Map<String, List<String>> clientRoles;
}
