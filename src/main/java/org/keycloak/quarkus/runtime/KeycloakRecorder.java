/*
 * Runtime steps for the Quarkus build to record and replay at startup. One creates the cache
 * manager factory and ties its shutdown to the application's. One creates the master realm and the
 * temporary admin user or service account in one transaction, from MicroProfile Config values. One
 * applies a Liquibase changelog over a pooled connection of the default datasource. One installs a
 * Liquibase service locator that builds the service classes listed at build time by reflection and
 * leaves every other type to the locator already in scope.
 */
package org.keycloak.quarkus.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import java.sql.Connection;
import java.sql.SQLException;

import io.agroal.api.AgroalDataSource;
import io.quarkus.arc.Arc;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.servicelocator.ServiceLocator;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.logging.Logger;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.quarkus.runtime.storage.infinispan.CacheManagerFactory;
import org.keycloak.services.managers.ApplianceBootstrap;

public class KeycloakRecorder {

    /**
     * Reports what bootstrap created.
     */
    private static final Logger LOGGER = Logger.getLogger(KeycloakRecorder.class);

    /**
     * Registering factory shutdown with the shutdown context stops the cache manager when the
     * application stops; the RuntimeValue carries the factory to the runtime.
     */
    public RuntimeValue<CacheManagerFactory> createCacheInitializer(ShutdownContext shutdown) {
        CacheManagerFactory factory = new CacheManagerFactory();
        shutdown.addShutdownTask(factory::shutdown);
        return new RuntimeValue<>(factory);
    }

    /**
     * Creates the master realm on the first start, the temporary admin user when a bootstrap admin password is given
     * ({@code kc.bootstrap-admin-password}) and master has no admin yet, and the temporary admin service account when a
     * bootstrap client secret is given ({@code kc.bootstrap-admin-client-secret}) and its client does not exist.
     */
    public void bootstrap() {
        Config config = ConfigProvider.getConfig();
        Optional<String> password = config.getOptionalValue("kc.bootstrap-admin-password", String.class);
        // getValue throws when the property is unset, so the username and client id must be
        // configured even when no password or secret is given.
        String username = config.getValue("kc.bootstrap-admin-username", String.class);
        Optional<String> clientSecret = config.getOptionalValue("kc.bootstrap-admin-client-secret", String.class);
        String clientId = config.getValue("kc.bootstrap-admin-client-id", String.class);
        // One transaction, so the master realm exists before its admin user or service account is
        // created.
        KeycloakModelUtils.runJobInTransaction(session -> {
            ApplianceBootstrap bootstrap = new ApplianceBootstrap(session);
            // True only when this call created the realm, so restarts do not log it again.
            if (bootstrap.createMasterRealm()) {
                LOGGER.infof("Created the %s realm", ApplianceBootstrap.MASTER_REALM);
            }
            // Checking for an existing admin keeps a restart with the password still set from
            // adding another admin user.
            if (password.isPresent() && !bootstrap.isAdminCreated()) {
                bootstrap.createMasterRealmAdmin(username, password.get());
                LOGGER.infof("Created temporary admin user with username %s", username);
            }
            // With no secret, the short-circuit skips the call; the log line follows only when the
            // service account was created.
            if (clientSecret.isPresent() && bootstrap.createMasterRealmAdminService(clientId, clientSecret.get())) {
                LOGGER.infof("Created temporary admin service account with client id %s", clientId);
            }
            // The transaction job must return a value; nothing here needs one.
            return null;
        });
    }

    /**
     * Brings the database schema up to date with the changelog, on a connection of the default datasource.
     */
    public void updateDatabase(String changelog) {
        // The pool's default datasource bean comes from the Arc container.
        AgroalDataSource dataSource = Arc.container().instance(AgroalDataSource.class).get();
        // The connection is closed as soon as the update ends, whether it succeeds or fails.
        try (Connection connection = dataSource.getConnection()) {
            // Liquibase picks its database dialect from the JDBC connection's metadata.
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            // No contexts and no label expression are given, so no changeset is filtered out by
            // them.
            new Liquibase(changelog, new ClassLoaderResourceAccessor(), database).update(new Contexts(), new LabelExpression());
        } catch (SQLException | LiquibaseException e) {
            // Both checked failures become one unchecked error, which stops startup.
            throw new IllegalStateException("Cannot update the database schema", e);
        }
    }

    /**
     * Installs the Liquibase services found at build time, by service interface name. The types the map does not
     * list are found by Liquibase's standard locator.
     */
    public void configureLiquibase(Map<String, List<String>> services) {
        // Captured before the new scope is entered, so the new locator can fall back to the
        // previous one.
        ServiceLocator standard = Scope.getCurrentScope().getServiceLocator();
        ServiceLocator locator = new ServiceLocator() {
            @Override
            public int getPriority() {
                // One above the standard locator's priority.
                return standard.getPriority() + 1;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> findInstances(Class<T> interfaceType) {
                // The map is keyed by the interface's fully qualified name.
                List<String> implementations = services.get(interfaceType.getName());
                if (implementations == null) {
                    return standard.findInstances(interfaceType);
                }
                List<T> instances = new ArrayList<>();
                for (String implementation : implementations) {
                    try {
                        // Each call creates new instances through the no-argument constructor,
                        // using this class's loader and initializing the class.
                        instances.add((T) Class.forName(implementation, true, KeycloakRecorder.class.getClassLoader())
                                .getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        // One class that cannot be loaded or built fails the whole lookup.
                        throw new IllegalStateException("Cannot create Liquibase service " + implementation, e);
                    }
                }
                return instances;
            }
        };
        try {
            // Scope.enter makes the locator the current one for the Liquibase work that follows;
            // its checked exception is wrapped.
            Scope.enter(Map.of(Scope.Attr.serviceLocator.name(), locator));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot install the Liquibase services", e);
        }
    }
}
