package org.keycloak.admin.ui.rest;

import java.util.List;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.admin.ui.rest.model.EventListener;

/**
 * The event listeners a realm can turn on: the server logs events ({@code jboss-logging}).
 */
public class AvailableEventListenersResource {

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final List<EventListener> listAvailableEventListeners() {
        EventListener logging = new EventListener();
        logging.id = "jboss-logging";
        return List.of(logging);
    }
}
