/*
 * Liquibase createIndex change whose supports check only delegates to CreateIndexChange, so each
 * database gets the same answer the parent gives.
 */
package org.keycloak.connections.jpa.updater.liquibase.custom;

import liquibase.change.core.CreateIndexChange;
import liquibase.database.Database;

/**
 * The {@code createIndex} change.
 */
public class CustomCreateIndexChange extends CreateIndexChange {

    @Override
    public boolean supports(Database database) {
        return super.supports(database);
    }
}
