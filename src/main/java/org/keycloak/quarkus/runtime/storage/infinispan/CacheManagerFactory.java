package org.keycloak.quarkus.runtime.storage.infinispan;

import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Creates the server's Infinispan cache manager on first use: local caches, in this JVM.
 */
public class CacheManagerFactory {

    private EmbeddedCacheManager cacheManager;

    public synchronized EmbeddedCacheManager getOrCreateEmbeddedCacheManager() {
        if (cacheManager == null) {
            GlobalConfigurationBuilder global = new GlobalConfigurationBuilder().nonClusteredDefault();
            global.cacheContainer().defaultCache("default");
            cacheManager = new DefaultCacheManager(global.build(), new ConfigurationBuilder().build());
        }
        return cacheManager;
    }

    public synchronized void shutdown() {
        if (cacheManager != null) {
            cacheManager.stop();
            cacheManager = null;
        }
    }
}
