package org.keycloak.models.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import jakarta.transaction.Status;
import jakarta.transaction.TransactionManager;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.keycloak.util.JsonSerialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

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

    /**
     * The settings a representation carries, as stored name-value rows: each field that is set, as JSON, but for the
     * excluded ones.
     */
    public static Map<String, String> toSettings(Object representation, Set<String> excluded) {
        Map<String, String> settings = new LinkedHashMap<>();
        JsonSerialization.mapper.valueToTree(representation).fields().forEachRemaining(field -> {
            if (!excluded.contains(field.getKey())) {
                settings.put(field.getKey(), field.getValue().toString());
            }
        });
        return settings;
    }

    /**
     * A representation made of stored name-value rows over defaults: a row named as a field of the representation is a
     * setting, in JSON; any other row is an attribute, and goes to the given map.
     */
    public static <T> T fromSettings(Class<T> type, Map<String, ?> defaults, Map<String, String> stored,
            Map<String, String> attributes) {
        ObjectNode json = JsonSerialization.mapper.valueToTree(defaults);
        try {
            for (Map.Entry<String, String> row : stored.entrySet()) {
                if (Arrays.stream(type.getFields()).anyMatch(field -> field.getName().equals(row.getKey()))) {
                    json.set(row.getKey(), JsonSerialization.mapper.readTree(row.getValue()));
                } else {
                    attributes.put(row.getKey(), row.getValue());
                }
            }
            return JsonSerialization.mapper.treeToValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable settings of " + type.getSimpleName(), e);
        }
    }

    /** Sets name-value rows of an entity: the row of a name takes its value; a name with no row gets a new, persisted one. */
    public static <E> void setRows(Session session, Collection<E> rows, Map<String, String> values, Function<E, String> name,
            BiConsumer<E, String> setValue, Function<String, E> create) {
        values.forEach((key, value) -> {
            E row = rows.stream().filter(existing -> key.equals(name.apply(existing))).findFirst().orElse(null);
            if (row == null) {
                row = create.apply(key);
                setValue.accept(row, value);
                rows.add(row);
                session.persist(row);
            } else {
                setValue.accept(row, value);
            }
        });
    }

    /**
     * A query of an entity: the HQL given, with each condition (a clause naming at most one parameter, then its value)
     * whose value is set, then the order; a {@code %} on both sides of a {@code like} value is added here.
     */
    public static <T> Query<T> query(Session session, Class<T> type, String hql, String order, Object... conditions) {
        StringBuilder where = new StringBuilder(hql);
        for (int i = 0; i < conditions.length; i += 2) {
            if (conditions[i + 1] != null) {
                where.append(" and ").append(conditions[i]);
            }
        }
        Query<T> query = session.createQuery(where.append(order == null ? "" : " order by " + order).toString(), type);
        for (int i = 0; i < conditions.length; i += 2) {
            if (conditions[i + 1] != null && ((String) conditions[i]).contains(":")) {
                String clause = (String) conditions[i];
                String name = clause.substring(clause.indexOf(':') + 1).replaceAll("\\W.*", "");
                query.setParameter(name, clause.contains(" like ") ? "%" + conditions[i + 1] + "%" : conditions[i + 1]);
            }
        }
        return query;
    }

    /** Runs native deletes ({@code TABLE where …}, with the one named parameter given), in their order. */
    public static void deleteRows(Session session, String parameter, String value, List<String> deletes) {
        deletes.forEach(delete -> session.createNativeMutationQuery("delete from " + delete).setParameter(parameter, value).executeUpdate());
    }
}
