/*
 * Handles a POST by removing all entries from the cache that CacheManagerFactory returns under the
 * name realms; the void method sends back no body.
 */
package org.keycloak.services.resources.admin;

import jakarta.ws.rs.POST;

import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;

/**
 * Empties the server's {@code realms} cache.
 */
public class ClearRealmCacheResource {

    @POST
    public void clearRealmCache() {
        CacheManagerFactory.getCache("realms").clear();
    }
}
