package org.keycloak.connections.jpa.updater.liquibase.conn;

import liquibase.changelog.StandardChangeLogHistoryService;

/**
 * Keeps the applied change sets in the {@code DATABASECHANGELOG} table.
 */
public class CustomChangeLogHistoryService extends StandardChangeLogHistoryService {
}
