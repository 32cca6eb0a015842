/*
 * Lists, groups and logs out the calling user's sessions. userSessions gathers the realm's online
 * and then offline sessions and keeps the caller's own. toRepresentation turns one session into a
 * SessionRepresentation with its clients, and the GET endpoints build on both. The DELETE
 * endpoints pick sessions from the same list and pass each to the private logout helper, which
 * removes it and records a LOGOUT event. Every endpoint runs as a lambda through the shared
 * AccountRestService.
 */
package org.keycloak.services.resources.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.representations.account.ClientRepresentation;
import org.keycloak.representations.account.DeviceRepresentation;
import org.keycloak.representations.account.SessionRepresentation;
import org.keycloak.services.managers.UserSessionManager;
import org.keycloak.services.resources.account.AccountRestService.Caller;

/** The user's sessions: listed, grouped by device, and logged out. */
public class SessionResource {

    private final AccountRestService account;

    public SessionResource(AccountRestService account) {
        this.account = account;
    }

    /**
     * Online sessions (false) come first, then offline ones (true), and both are filtered by the
     * user's id. This order decides which session's id a device gets in devices().
     */
    private static List<UserSessionEntity> userSessions(Caller caller) {
        return Stream.of(false, true).flatMap(offline -> new UserSessionManager(caller.session()).getUserSessions(caller.realm().getId(),
                offline).stream()).filter(userSession -> userSession.userId.equals(caller.user().getId())).toList();
    }

    private static SessionRepresentation toRepresentation(Caller caller, UserSessionEntity userSession) {
        SessionRepresentation rep = new SessionRepresentation();
        rep.id = userSession.id;
        rep.ipAddress = userSession.ipAddress;
        rep.started = userSession.started;
        rep.lastAccess = userSession.lastSessionRefresh;
        // Expiry is the start time plus a realm setting: for example, started 1000 with
        // ssoSessionMaxLifespan 36000 gives 37000, while an offline session adds
        // offlineSessionIdleTimeout.
        rep.expires = userSession.started + (userSession.offline ? caller.settings().offlineSessionIdleTimeout
                : caller.settings().ssoSessionMaxLifespan);
        rep.browser = userSession.notes.get("userAgent");
        rep.current = userSession.id.equals(caller.userSession().id);
        rep.clients = userSession.clientSessions.keySet().stream().map(id -> {
            // Each client-session key is looked up as a ClientEntity id, and that client's
            // clientId is reported.
            ClientEntity client = caller.session().find(ClientEntity.class, id);
            ClientRepresentation app = new ClientRepresentation();
            app.clientId = client.getClientId();
            // Clients of online sessions are marked in use; clients of offline sessions are marked
            // as having offline access.
            app.inUse = !userSession.offline;
            app.offlineAccess = userSession.offline;
            return app;
        }).toList();
        return rep;
    }

    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<SessionRepresentation> toRepresentation() {
        // Only online sessions are listed; the list is built inside account.run and streamed
        // afterwards.
        return account.run(caller -> userSessions(caller).stream().filter(userSession -> !userSession.offline)
                .map(userSession -> toRepresentation(caller, userSession)).toList(), "view-profile", "manage-account").stream();
    }

    /** The user's sessions, grouped by the browser (user agent) and address they come from. */
    @GET
    @NoCache
    @Path("devices")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<DeviceRepresentation> devices() {
        return account.run(caller -> {
            Map<String, DeviceRepresentation> devices = new LinkedHashMap<>();
            for (UserSessionEntity userSession : userSessions(caller)) {
                SessionRepresentation session = toRepresentation(caller, userSession);
                DeviceRepresentation device = devices.computeIfAbsent(session.browser + " " + session.ipAddress, key -> {
                    DeviceRepresentation rep = new DeviceRepresentation();
                    rep.id = userSession.id;
                    rep.ipAddress = session.ipAddress;
                    rep.browser = session.browser;
                    rep.sessions = new ArrayList<>();
                    return rep;
                });
                device.sessions.add(session);
                // A device is current if any of its sessions is, and its lastAccess is the latest
                // of them.
                device.current |= session.current;
                device.lastAccess = Math.max(device.lastAccess, session.lastAccess);
            }
            return devices.values();
        }, "view-profile", "manage-account");
    }

    /** Logs out the user's sessions: all but the current one, or that one too. */
    @DELETE
    @NoCache
    public Response logout(@QueryParam("current") boolean removeCurrent) {
        return account.run(caller -> {
            // Offline sessions are never removed here; current=true also removes the session of
            // this request.
            userSessions(caller).stream().filter(userSession -> !userSession.offline && (removeCurrent
                    || !userSession.id.equals(caller.userSession().id))).forEach(userSession -> logout(caller, userSession));
            return Response.noContent().build();
        }, "manage-account");
    }

    @DELETE
    @NoCache
    @Path("/{id}")
    public Response logout(@PathParam("id") String id) {
        return account.run(caller -> {
            // Only the caller's own sessions can match, so an unknown id or another user's session
            // id removes nothing, yet the call still answers 204.
            userSessions(caller).stream().filter(userSession -> userSession.id.equals(id)).forEach(userSession -> logout(caller, userSession));
            return Response.noContent().build();
        }, "manage-account");
    }

    private static void logout(Caller caller, UserSessionEntity userSession) {
        new UserSessionManager(caller.session()).removeUserSession(userSession);
        caller.event("LOGOUT", "account", Map.of());
    }
}
