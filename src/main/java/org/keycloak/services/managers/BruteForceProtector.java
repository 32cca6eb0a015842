package org.keycloak.services.managers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.infinispan.Cache;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.representations.idm.RealmRepresentation;

/**
 * Brute-force detection: a realm with protection on counts each user's failed logins in the {@code loginFailures}
 * cache. After {@code failureFactor} failures the user is locked out, for a wait that grows with each further round of
 * failures up to {@code maxFailureWaitSeconds}, or for good (disabled) with permanent lockout. Failures too quick after
 * each other lock out for {@code minimumQuickLoginWaitSeconds}.
 */
public class BruteForceProtector {

    /** A user's failed logins. Times are in milliseconds. */
    public static class LoginFailures {

        public int numFailures;
        public long lastFailure;
        public String lastIPFailure;
        public long failedLoginNotBefore;
    }

    private final RealmRepresentation realm;

    public BruteForceProtector(RealmRepresentation realm) {
        this.realm = realm;
    }

    private static Cache<String, LoginFailures> cache() {
        return CacheManagerFactory.getCache(CacheManagerFactory.LOGIN_FAILURES);
    }

    private String key(String userId) {
        // The realm id prefix keeps users of different realms apart and lets clearAll find a
        // realm's entries by prefix.
        return realm.id + "/" + userId;
    }

    /** Whether the realm protects against brute force and the user is locked out now. */
    public boolean isLockedOut(UserEntity user) {
        LoginFailures failures = cache().get(key(user.getId()));
        // The realm flag is checked here too, so turning protection off unlocks users without
        // clearing the cache.
        return realm.bruteForceProtected && failures != null && failures.failedLoginNotBefore > System.currentTimeMillis();
    }

    public void failedLogin(UserEntity user, String ipAddress) {
        if (!realm.bruteForceProtected) {
            return;
        }
        long now = System.currentTimeMillis();
        LoginFailures failures = cache().computeIfAbsent(key(user.getId()), key -> new LoginFailures());
        synchronized (failures) {
            // Failures further apart than maxDeltaTimeSeconds start a new count; 1000L keeps the
            // multiplication in long.
            if (failures.lastFailure > 0 && now - failures.lastFailure > realm.maxDeltaTimeSeconds * 1000L) {
                failures.numFailures = 0;
            }
            // This must come before lastFailure is updated, as it compares against the previous
            // failure.
            long wait = failures.lastFailure > 0 && now - failures.lastFailure < realm.quickLoginCheckMilliSeconds
                    ? realm.minimumQuickLoginWaitSeconds : 0;
            failures.numFailures++;
            failures.lastFailure = now;
            failures.lastIPFailure = ipAddress;
            if (failures.numFailures >= realm.failureFactor) {
                if (realm.permanentLockout) {
                    user.setEnabled(false);
                }
                // The wait grows once per full round of failures. With failureFactor 3,
                // waitIncrementSeconds 60 and maxFailureWaitSeconds 900: 3 failures give 60 s, 6
                // give 120 s, 45 or more give 900 s.
                wait = Math.max(wait, Math.min((long) realm.waitIncrementSeconds * (failures.numFailures / realm.failureFactor),
                        realm.maxFailureWaitSeconds));
            }
            // Wait is in seconds; the lockout end is in milliseconds.
            failures.failedLoginNotBefore = now + wait * 1000;
        }
        cache().put(key(user.getId()), failures);
    }

    public void successfulLogin(UserEntity user) {
        cache().remove(key(user.getId()));
    }

    /** The user's status as the admin API shows it: failures, whether locked out, and the last failure. */
    public Map<String, Object> getStatus(UserEntity user) {
        LoginFailures failures = cache().get(key(user.getId()));
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("numFailures", failures == null ? 0 : failures.numFailures);
        // Disabled users also count when the realm locks out permanently.
        status.put("disabled", isLockedOut(user) || realm.permanentLockout && !user.isEnabled());
        status.put("lastIPFailure", failures == null ? "n/a" : failures.lastIPFailure);
        status.put("lastFailure", failures == null ? 0 : failures.lastFailure);
        return status;
    }

    public void clear(UserEntity user) {
        cache().remove(key(user.getId()));
    }

    /** Forgets the failures of all the realm's users. */
    public void clearAll() {
        // The trailing slash keeps realm "a" from matching keys of realm "ab".
        cache().keySet().removeIf(key -> key.startsWith(realm.id + "/"));
    }
}
