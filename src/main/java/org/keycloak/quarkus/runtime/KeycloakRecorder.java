package org.keycloak.quarkus.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.servicelocator.ServiceLocator;

public class KeycloakRecorder {

    /**
     * Installs the Liquibase services found at build time, by service interface name. The types the map does not
     * list are found by Liquibase's standard locator.
     */
    public void configureLiquibase(Map<String, List<String>> services) {
        ServiceLocator standard = Scope.getCurrentScope().getServiceLocator();
        ServiceLocator locator = new ServiceLocator() {
            @Override
            public int getPriority() {
                return standard.getPriority() + 1;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> findInstances(Class<T> interfaceType) {
                List<String> implementations = services.get(interfaceType.getName());
                if (implementations == null) {
                    return standard.findInstances(interfaceType);
                }
                List<T> instances = new ArrayList<>();
                for (String implementation : implementations) {
                    try {
                        instances.add((T) Class.forName(implementation, true, KeycloakRecorder.class.getClassLoader())
                                .getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create Liquibase service " + implementation, e);
                    }
                }
                return instances;
            }
        };
        try {
            Scope.enter(Map.of(Scope.Attr.serviceLocator.name(), locator));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot install the Liquibase services", e);
        }
    }
}
