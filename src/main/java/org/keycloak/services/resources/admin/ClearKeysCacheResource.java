/*
 * Handles a POST by removing all entries from the cache that CacheManagerFactory returns for its
 * KEYS constant; the void method sends back no body.
 */
package org.keycloak.services.resources.admin;

import jakarta.ws.rs.POST;

import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;

/**
 * Empties the server's {@code keys} cache.
 */
public class ClearKeysCacheResource {

    @POST
    public void clearKeysCache() {
        CacheManagerFactory.getCache(CacheManagerFactory.KEYS).clear();
    }
}
