/*
 * One configuration property of a provider, as a form shows it: label, type, default, options and
 * flags.
 */
package org.keycloak.representations.idm;

import java.util.List;

public class ConfigPropertyRepresentation {

    public String name;
    public String label;
    public String helpText;
    public String type;
    public Object defaultValue;
    public List<String> options;
    public boolean secret;
    public boolean required;
    public boolean readOnly;
}
