/*
 * Holds the server's one Infinispan cache manager, built on first use as a non-clustered
 * container. Every name in CACHES is defined with the same default local configuration, and the
 * static lookup reaches it through the Arc bean. Creation and shutdown are synchronized on the
 * factory. After shutdown the manager is null and the next lookup builds a new one.
 */
package org.keycloak.quarkus.runtime.storage.infinispan;

import java.util.List;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

import io.quarkus.arc.Arc;

/**
 * Creates the server's Infinispan cache manager on first use: local caches, in this JVM.
 */
public class CacheManagerFactory {

    public static final String SESSIONS = "sessions";
    public static final String OFFLINE_SESSIONS = "offlineSessions";
    public static final String KEYS = "keys";
    public static final String ACTION_TOKENS = "actionTokens";
    public static final String LOGIN_FAILURES = "loginFailures";

    /** The server's caches: sessions, logins in progress, action tokens, login failures, work, and the emptied ones. */
    public static final List<String> CACHES = List.of(SESSIONS, "clientSessions", OFFLINE_SESSIONS, "authenticationSessions",
            ACTION_TOKENS, LOGIN_FAILURES, "work", "realms", "users", KEYS, "crl");

    /**
     * Null until first use and again after shutdown; read and written only in synchronized
     * methods.
     */
    private EmbeddedCacheManager cacheManager;

    /** A cache of the running server's cache manager. */
    public static <K, V> Cache<K, V> getCache(String name) {
        // Builds the manager on first lookup, through the factory bean in the Arc container.
        return Arc.container().instance(CacheManagerFactory.class).get().getOrCreateEmbeddedCacheManager().getCache(name);
    }

    public synchronized EmbeddedCacheManager getOrCreateEmbeddedCacheManager() {
        if (cacheManager == null) {
            GlobalConfigurationBuilder global = new GlobalConfigurationBuilder().nonClusteredDefault();
            // The container's default cache is named "default".
            global.cacheContainer().defaultCache("default");
            // One empty configuration serves as the default and as every named cache's
            // configuration.
            Configuration local = new ConfigurationBuilder().build();
            cacheManager = new DefaultCacheManager(global.build(), local);
            // Each name is defined before any cache is returned, so getCache finds a configuration
            // for them.
            CACHES.forEach(name -> cacheManager.defineConfiguration(name, local));
        }
        return cacheManager;
    }

    public synchronized void shutdown() {
        if (cacheManager != null) {
            cacheManager.stop();
            // Cleared so a later getOrCreateEmbeddedCacheManager builds a fresh manager instead of
            // returning a stopped one.
            cacheManager = null;
        }
    }
}
