package org.keycloak.models.utils;

import java.util.UUID;
import java.util.function.Function;

import jakarta.transaction.Status;
import jakarta.transaction.TransactionManager;

import org.hibernate.Session;

import io.quarkus.arc.Arc;

public final class KeycloakModelUtils {

    private KeycloakModelUtils() {
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** Runs a job on the persistence unit's session, in a JTA transaction of its own: committed, or rolled back on failure. */
    public static <T> T runJobInTransaction(Function<Session, T> job) {
        TransactionManager transactions = Arc.container().instance(TransactionManager.class).get();
        try {
            transactions.begin();
            T result;
            try {
                result = job.apply(Arc.container().instance(Session.class).get());
            } catch (RuntimeException | Error e) {
                if (transactions.getStatus() != Status.STATUS_NO_TRANSACTION) {
                    transactions.rollback();
                }
                throw e;
            }
            transactions.commit();
            return result;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Transaction failed", e);
        }
    }
}
