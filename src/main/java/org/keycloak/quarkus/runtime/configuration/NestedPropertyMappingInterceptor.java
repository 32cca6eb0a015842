package org.keycloak.quarkus.runtime.configuration;

import jakarta.annotation.Priority;

import io.smallrye.config.Priorities;

/**
 * Applies the property mappings to the lookups nested in {@code ${...}} expressions: it sits below the
 * expression interceptor, which otherwise reads the unmapped values.
 */
@Priority(Priorities.LIBRARY + 299)
public class NestedPropertyMappingInterceptor extends PropertyMappingInterceptor {
}
