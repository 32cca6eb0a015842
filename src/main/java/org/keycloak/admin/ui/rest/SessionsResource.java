/*
 * Lists user sessions for the admin console. Both endpoints go through clientSessions, where
 * realmSessions simply passes a null clientId. In one job, the realm's regular and then offline
 * sessions are collected, optionally narrowed to one client, tagged with their type, filtered by
 * search and paged. The finished list is streamed back once the job ends.
 */
package org.keycloak.admin.ui.rest;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.admin.ui.rest.model.SessionRepresentation;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.services.managers.UserSessionManager;
import org.keycloak.util.JsonSerialization;

/**
 * The realm's sessions, regular and offline, or those of a client, found by user name or client.
 */
public class SessionsResource {

    private final RealmEntity realm;

    public SessionsResource(RealmEntity realm) {
        this.realm = realm;
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final Stream<SessionRepresentation> realmSessions(@DefaultValue("ALL") @QueryParam("type") String type,
            @DefaultValue("") @QueryParam("search") String search, @DefaultValue("0") @QueryParam("first") int first,
            @DefaultValue("10") @QueryParam("max") int max) {
        // A null clientId turns off the client filter, so every session of the realm is a
        // candidate.
        return clientSessions(null, type, search, first, max);
    }

    @GET
    @Path("client")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public final Stream<SessionRepresentation> clientSessions(@QueryParam("clientId") String clientId,
            @DefaultValue("ALL") @QueryParam("type") String type, @DefaultValue("") @QueryParam("search") String search,
            @DefaultValue("0") @QueryParam("first") int first, @DefaultValue("10") @QueryParam("max") int max) {
        return runJobInTransaction(session -> {
            UserSessionManager sessions = new UserSessionManager(session);
            List<SessionRepresentation> found = new ArrayList<>();
            // The loop over regular and offline sessions always puts regular sessions ahead of
            // offline ones, so paging counts across both in that order.
            for (boolean offline : new boolean[] { false, true }) {
                // Each kind is skipped only when type names the other kind. For example, type
                // OFFLINE skips the regular pass, REGULAR skips the offline pass, and ALL or any
                // other value keeps both.
                if (!type.equals(offline ? "REGULAR" : "OFFLINE")) {
                    sessions.getUserSessions(realm.getId(), offline).stream()
                            .filter(userSession -> clientId == null || userSession.clientSessions.containsKey(clientId))
                            .map(sessions::toRepresentation).forEach(rep -> {
                                SessionRepresentation listed = JsonSerialization.mapper.convertValue(rep, SessionRepresentation.class);
                                listed.type = offline ? "OFFLINE" : "REGULAR";
                                found.add(listed);
                            });
                }
            }
            // A session passes when its username contains search or one of its clients equals
            // search exactly. The default "" passes every session. Paging is applied after
            // filtering, so first=10 with max=10 returns the 11th through 20th match.
            return found.stream().filter(rep -> rep.username.contains(search) || rep.clients.containsValue(search)).skip(first).limit(max)
                    .toList();
        }).stream();
    }
}
