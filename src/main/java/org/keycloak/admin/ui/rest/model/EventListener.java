/*
 * An event listener's id, as offered to the admin console.
 */
package org.keycloak.admin.ui.rest.model;

public class EventListener {

    public String id;
}
