/*
 * Liquibase varchar data type whose supports check accepts MySQLDatabase and any of its
 * subclasses, and rejects every other database.
 */
package org.keycloak.connections.jpa.updater.liquibase;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.datatype.core.VarcharType;

/**
 * The {@code varchar} type on MySQL.
 */
public class MySQL8VarcharType extends VarcharType {

    @Override
    public boolean supports(Database database) {
        return database instanceof MySQLDatabase;
    }
}
