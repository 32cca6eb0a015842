/*
 * Keeps login sessions in Infinispan caches, and also writes offline sessions to database rows so
 * they can be read back after the cache loses them. createUserSession puts a new online session in
 * the sessions cache. createOfflineSession copies it, through a JSON round trip, into the offline
 * cache under the same id. persist writes an offline session and its client sessions as rows, and
 * load rebuilds them from those rows into the offline cache. Every read through getUserSession
 * checks realm and expiry, and expired sessions go through removeUserSession, which sends
 * back-channel logout tokens for online sessions and deletes stored rows for offline ones.
 * Authorization codes live in the action-tokens cache and are removed on first use.
 */
package org.keycloak.services.managers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.infinispan.Cache;
import org.jose4j.jwt.JwtClaims;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.jpa.session.PersistentClientSessionEntity;
import org.keycloak.models.jpa.session.PersistentUserSessionEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity;
import org.keycloak.models.sessions.infinispan.entities.UserSessionEntity.AuthenticatedClientSessionEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.UserSessionRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.util.JsonSerialization;

/**
 * User sessions: online ones live in the {@code sessions} cache; offline ones in {@code offlineSessions} and in the
 * database, so that they outlive a restart.
 */
public class UserSessionManager {

    /**
     * Value written to the offline column of every persisted user row and client row.
     */
    private static final String OFFLINE = "1";
    /**
     * Fills both the storage provider and the external client id of each persisted client row.
     */
    private static final String LOCAL = "local";

    /**
     * Hibernate session used for every database read and write here; it is also handed to
     * TokenManager and RealmManager.
     */
    private final Session session;

    public UserSessionManager(Session session) {
        this.session = session;
    }

    /**
     * Whole seconds since the epoch, truncated to int; all session timestamps use this unit, e.g.
     * 5999 ms gives 5.
     */
    public static int currentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Every cache lookup goes through here, so a session's offline flag alone decides which of the
     * two caches holds it.
     */
    private static Cache<String, UserSessionEntity> cache(boolean offline) {
        return CacheManagerFactory.getCache(offline ? CacheManagerFactory.OFFLINE_SESSIONS : CacheManagerFactory.SESSIONS);
    }

    public UserSessionEntity createUserSession(UserEntity user, String loginUsername, String ipAddress, String authMethod,
            boolean rememberMe) {
        UserSessionEntity userSession = new UserSessionEntity();
        userSession.id = KeycloakModelUtils.generateId();
        userSession.realmId = user.getRealmId();
        userSession.userId = user.getId();
        userSession.loginUsername = loginUsername;
        userSession.ipAddress = ipAddress;
        userSession.authMethod = authMethod;
        userSession.rememberMe = rememberMe;
        // started and lastSessionRefresh get one shared value, so the idle and max-lifespan checks
        // in getUserSession measure from the same moment.
        userSession.started = userSession.lastSessionRefresh = currentTime();
        userSession.notes.put("AUTH_TIME", String.valueOf(userSession.started));
        // A request without a User-Agent header stores "Other".
        userSession.notes.put("userAgent", Objects.requireNonNullElse(HttpRequests.header("User-Agent"), "Other"));
        // Only the online cache receives the new session; nothing is written to the database here.
        cache(false).put(userSession.id, userSession);
        return userSession;
    }

    /** The client's session in a user session, made anew with the notes of the client's request. */
    public AuthenticatedClientSessionEntity createClientSession(UserSessionEntity userSession, ClientEntity client,
            Map<String, String> notes) {
        AuthenticatedClientSessionEntity clientSession = new AuthenticatedClientSessionEntity();
        clientSession.clientId = client.getId();
        clientSession.timestamp = currentTime();
        clientSession.notes.putAll(notes);
        // Keyed by the client's internal id, so calling again for the same client replaces its
        // earlier client session.
        userSession.clientSessions.put(client.getId(), clientSession);
        if (userSession.offline) {
            // For an offline session the whole session is written again, so the new client session
            // also gets its row.
            persist(userSession);
        }
        return clientSession;
    }

    /**
     * A live session of the realm, or null. An online session lives until it has been idle for the SSO idle timeout or
     * has reached the SSO max lifespan; an offline one until it has been idle for the offline idle timeout. An expired
     * session is removed.
     */
    public UserSessionEntity getUserSession(String realmId, RealmRepresentation settings, String id, boolean offline) {
        // A null id yields null without touching the cache; an offline session that is not cached
        // is read back from the database, and load also caches it.
        UserSessionEntity userSession = id == null ? null : cache(offline).get(id);
        if (userSession == null && offline && id != null) {
            userSession = load(id);
        }
        // A session of another realm is treated as absent; it is not removed.
        if (userSession == null || !userSession.realmId.equals(realmId)) {
            return null;
        }
        int now = currentTime();
        // Comparisons are strict. Online example: lastSessionRefresh 1000, idle timeout 1800,
        // started 500, max lifespan 3600. At 2800 the session is live, at 2801 it is idle-expired,
        // and after 4100 it is expired however recently it was refreshed. Offline sessions have
        // only the idle check.
        boolean expired = offline ? now > userSession.lastSessionRefresh + settings.offlineSessionIdleTimeout
                : now > userSession.lastSessionRefresh + settings.ssoSessionIdleTimeout
                        || now > userSession.started + settings.ssoSessionMaxLifespan;
        if (expired) {
            // Removal here also sends logout tokens for an online session, just like an explicit
            // logout.
            removeUserSession(userSession);
            return null;
        }
        return userSession;
    }

    /** Marks the session as used now, which restarts its idle time. */
    public void refresh(UserSessionEntity userSession) {
        // Only the idle clock restarts; started is untouched, so the max lifespan is not extended.
        userSession.lastSessionRefresh = currentTime();
        if (userSession.offline) {
            persist(userSession);
        }
    }

    /** Ends a session; the clients in it that have a back-channel logout URL get a logout token for it. */
    public void removeUserSession(UserSessionEntity userSession) {
        // The session leaves the cache matching its own offline flag before any client is
        // notified.
        cache(userSession.offline).remove(userSession.id);
        RealmEntity realm = session.find(RealmEntity.class, userSession.realmId);
        // The TokenManager supplies the issuer and the signature of each logout token.
        TokenManager tokens = new TokenManager(session, realm, new RealmManager(session).toRepresentation(realm));
        // Offline sessions iterate an empty list, so only online sessions notify their clients.
        for (String clientId : userSession.offline ? List.<String>of() : userSession.clientSessions.keySet()) {
            // The keys are internal client ids; the row holds the public clientId and the URL
            // attribute's value, and it is null when the client lacks that attribute.
            Object[] row = session.createQuery("select a.client.clientId, a.value from ClientAttributeEntity a where a.client.id = :client"
                    + " and a.name = 'backchannel.logout.url'", Object[].class).setParameter("client", clientId).uniqueResult();
            // An empty URL attribute counts as no back-channel logout.
            if (row != null && !((String) row[1]).isEmpty()) {
                // Logout token claims: the audience is the public clientId, sid is the session id,
                // and events carries the back-channel logout event with an empty object.
                JwtClaims claims = new JwtClaims();
                claims.setIssuer(tokens.issuer());
                claims.setAudience((String) row[0]);
                claims.setIssuedAtToNow();
                claims.setGeneratedJwtId();
                claims.setSubject(userSession.userId);
                claims.setClaim("sid", userSession.id);
                claims.setClaim("typ", "Logout");
                claims.setClaim("events", Map.of("http://schemas.openid.net/event/backchannel-logout", Map.of()));
                // Sent asynchronously with a new HttpClient each time and the response body
                // discarded, so removal neither waits for nor checks the client's answer.
                HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create((String) row[1])).header("Content-Type",
                        "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("logout_token=" + tokens.sign(claims)))
                        .build(), HttpResponse.BodyHandlers.discarding());
            }
        }
        if (userSession.offline) {
            // Client rows are deleted before the user session row they belong to.
            session.createMutationQuery("delete from PersistentClientSessionEntity where userSessionId = :id")
                    .setParameter("id", userSession.id).executeUpdate();
            session.createMutationQuery("delete from PersistentUserSessionEntity where userSessionId = :id")
                    .setParameter("id", userSession.id).executeUpdate();
        }
    }

    /** The live sessions of a realm, online or offline (stored ones included). */
    public List<UserSessionEntity> getUserSessions(String realmId, boolean offline) {
        if (offline) {
            // Stored sessions missing from the offline cache are loaded into it first, so the
            // cache scan below sees them too.
            session.createQuery("select userSessionId from PersistentUserSessionEntity where realmId = :realm", String.class)
                    .setParameter("realm", realmId).getResultStream().filter(id -> !cache(true).containsKey(id)).forEach(this::load);
        }
        // Realm settings supply the timeouts for the per-session expiry checks.
        RealmRepresentation settings = new RealmManager(session).toRepresentation(session.find(RealmEntity.class, realmId));
        // The matching sessions are collected into a list first, because getUserSession may remove
        // expired ones from this same cache; each is then re-read through getUserSession, which
        // drops and removes the expired ones.
        return cache(offline).values().stream().filter(userSession -> userSession.realmId.equals(realmId)).toList().stream()
                .map(userSession -> getUserSession(realmId, settings, userSession.id, offline)).filter(Objects::nonNull).toList();
    }

    public UserSessionRepresentation toRepresentation(UserSessionEntity userSession) {
        UserSessionRepresentation rep = new UserSessionRepresentation();
        rep.id = userSession.id;
        rep.userId = userSession.userId;
        rep.username = session.find(UserEntity.class, userSession.userId).getUsername();
        rep.ipAddress = userSession.ipAddress;
        // Seconds become milliseconds in long arithmetic, so large second counts do not overflow
        // int.
        rep.start = userSession.started * 1000L;
        rep.lastAccess = userSession.lastSessionRefresh * 1000L;
        rep.rememberMe = userSession.rememberMe;
        rep.clients = new LinkedHashMap<>();
        // Maps internal client id to public clientId, in the iteration order of clientSessions.
        userSession.clientSessions.keySet().forEach(id -> rep.clients.put(id, session.find(ClientEntity.class, id).getClientId()));
        return rep;
    }

    /** Ends the online and offline sessions of a realm's user, or of all its users (user null). */
    public void removeUserSessions(String realmId, String userId) {
        // Scans the online cache first, then the offline one; matches are collected before removal
        // because removal changes the cache being scanned.
        for (boolean offline : new boolean[] { false, true }) {
            cache(offline).values().stream().filter(userSession -> userSession.realmId.equals(realmId)
                    && (userId == null || userSession.userId.equals(userId))).toList().forEach(this::removeUserSession);
        }
        // Stored offline sessions of the realm, cached or not, are then loaded and removed, so
        // their rows go too; a null userId matches every row.
        session.createQuery("from PersistentUserSessionEntity where realmId = :realm", PersistentUserSessionEntity.class)
                .setParameter("realm", realmId).getResultStream().filter(row -> userId == null || row.getUserId().equals(userId))
                .map(row -> load(row.getUserSessionId())).toList().forEach(this::removeUserSession);
    }

    /** Ends a client's part of a session; a session left with no client ends too. */
    public void removeClientSession(UserSessionEntity userSession, String clientId) {
        userSession.clientSessions.remove(clientId);
        if (userSession.offline) {
            // For an offline session, only this client's row is deleted; the user row stays.
            session.createMutationQuery("delete from PersistentClientSessionEntity where userSessionId = :id and clientId = :client")
                    .setParameter("id", userSession.id).setParameter("client", clientId).executeUpdate();
        }
        if (userSession.clientSessions.isEmpty()) {
            // Removing the last client ends the whole session, including logout tokens for an
            // online one.
            removeUserSession(userSession);
        }
    }

    /** The offline session of a user session, with the client's session: the same id, kept offline and stored. */
    public UserSessionEntity createOfflineSession(UserSessionEntity online, ClientEntity client) {
        // The offline copy is looked for first in the offline cache, then in the database.
        UserSessionEntity offline = cache(true).get(online.id);
        if (offline == null) {
            offline = load(online.id);
        }
        if (offline == null) {
            // The JSON round trip yields a separate object with the same id, so later changes to
            // the offline copy leave the online session alone.
            offline = JsonSerialization.readValue(JsonSerialization.writeValueAsString(online), UserSessionEntity.class);
            offline.offline = true;
            // The offline copy's idle time starts now, while started is kept from the online
            // session.
            offline.lastSessionRefresh = currentTime();
            cache(true).put(offline.id, offline);
        }
        // The client must already have a client session in the online session, whose notes are
        // copied; the offline flag makes createClientSession persist the result.
        createClientSession(offline, client, online.clientSessions.get(client.getId()).notes);
        return offline;
    }

    /** A single-use authorization code of a client in a user session, valid for a lifespan in seconds. */
    public String createCode(UserSessionEntity userSession, ClientEntity client, int lifespan) {
        String code = KeycloakModelUtils.generateId();
        // The value is "userSessionId clientId", and cache expiry drops it after lifespan seconds.
        CacheManagerFactory.<String, String>getCache(CacheManagerFactory.ACTION_TOKENS).put(code, userSession.id + " " + client.getId(),
                lifespan, TimeUnit.SECONDS);
        return code;
    }

    /** The user session and client (their ids) of an authorization code, which is used up; null when unknown or expired. */
    public String[] useCode(String code) {
        // remove returns and deletes in one step, so a second use of the same code gets null.
        String ids = code == null ? null : CacheManagerFactory.<String, String>getCache(CacheManagerFactory.ACTION_TOKENS).remove(code);
        // Gives a two-element array, user session id then client id.
        return ids == null ? null : ids.split(" ");
    }

    /**
     * Writes one user row holding the whole session as JSON, plus one row per client session, all
     * through merge.
     */
    private void persist(UserSessionEntity userSession) {
        PersistentUserSessionEntity row = new PersistentUserSessionEntity();
        row.setUserSessionId(userSession.id);
        row.setOffline(OFFLINE);
        row.setRealmId(userSession.realmId);
        row.setUserId(userSession.userId);
        // Seconds are widened from int to long for the row columns.
        row.setCreatedOn((long) userSession.started);
        row.setLastSessionRefresh((long) userSession.lastSessionRefresh);
        row.setData(JsonSerialization.writeValueAsString(userSession));
        session.merge(row);
        for (AuthenticatedClientSessionEntity clientSession : userSession.clientSessions.values()) {
            PersistentClientSessionEntity clientRow = new PersistentClientSessionEntity();
            clientRow.setUserSessionId(userSession.id);
            clientRow.setClientId(clientSession.clientId);
            clientRow.setClientStorageProvider(LOCAL);
            clientRow.setExternalClientId(LOCAL);
            clientRow.setOffline(OFFLINE);
            clientRow.setLastRefresh((long) clientSession.timestamp);
            clientRow.setData(JsonSerialization.writeValueAsString(clientSession));
            session.merge(clientRow);
        }
    }

    /**
     * Rebuilds what persist wrote: the session from its JSON, then client sessions from their rows
     * keyed by clientId, and caches the result offline. Returns null when no row exists.
     */
    private UserSessionEntity load(String id) {
        PersistentUserSessionEntity row = session.createQuery("from PersistentUserSessionEntity where userSessionId = :id",
                PersistentUserSessionEntity.class).setParameter("id", id).uniqueResult();
        if (row == null) {
            return null;
        }
        UserSessionEntity userSession = JsonSerialization.readValue(row.getData(), UserSessionEntity.class);
        session.createQuery("from PersistentClientSessionEntity where userSessionId = :id", PersistentClientSessionEntity.class)
                .setParameter("id", id).getResultStream()
                .map(clientRow -> JsonSerialization.readValue(clientRow.getData(), AuthenticatedClientSessionEntity.class))
                .forEach(clientSession -> userSession.clientSessions.put(clientSession.clientId, clientSession));
        cache(true).put(id, userSession);
        return userSession;
    }
}
