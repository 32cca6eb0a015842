package org.keycloak.models.jpa.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jakarta.transaction.TransactionManager;

import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.quarkus.runtime.configuration.KeycloakConfigSourceProvider;

import io.quarkus.arc.Arc;
import io.quarkus.runner.ApplicationImpl;

/**
 * The persistence unit {@code keycloak-default} on the dev-file database, through the started application.
 * Each start runs in a JVM of its own, on the same home folder.
 */
class PersistenceUnitTest {

    /** Starts the application, runs the step named by the argument in JTA transactions, prints its results, stops. */
    public static void main(String[] args) throws Exception {
        // Set before anything touches java.util.logging, because the log manager class is read
        // once, at its first use.
        System.setProperty("java.util.logging.manager", "org.jboss.logmanager.LogManager");
        // The options are separated by newlines. Port 0 lets each start take any free port.
        System.setProperty(KeycloakConfigSourceProvider.CLI_ARGS, "--db=dev-file\n--http-enabled=true\n--http-port=0");
        ApplicationImpl application = new ApplicationImpl();
        application.start(new String[0]);
        try {
            TransactionManager transactions = Arc.container().instance(TransactionManager.class).get();
            Session session = Arc.container().instance(Session.class).get();
            // args[0] is required. "write" persists and reads back first; any other step only runs
            // the checks that follow.
            if (args[0].equals("write")) {
                transactions.begin();
                RealmEntity realm = new RealmEntity();
                realm.setId("realm-1");
                realm.setName("acme");
                session.persist(realm);
                RoleEntity role = new RoleEntity();
                role.setId("role-1");
                role.setName("admin");
                role.setRealmId(realm.getId());
                session.persist(role);
                GroupEntity group = new GroupEntity();
                group.setId("group-1");
                group.setName("staff");
                group.setRealm(realm.getId());
                session.persist(group);
                transactions.commit();

                // A second transaction, so the reads happen after the commit.
                transactions.begin();
                System.out.println("RESULT role=" + session.find(RoleEntity.class, "role-1").getName());
                // an enhanced entity is its own lazy reference in Hibernate 6.6
                System.out.println("RESULT reference=" + session.getReference(GroupEntity.class, "group-1").getName());
                transactions.commit();
            }
            // the recorded proxies, shipped or generated at start, are subclasses of their entities
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // These names must match the recorded proxy classes exactly, or Class.forName throws
            // and the child exits non-zero.
            for (String proxy : List.of("GroupEntity$HibernateProxy$6iR3VLy6", "UserEntity$HibernateProxy$0iRHjvPM")) {
                // Loaded through the application's context loader and initialized.
                Class<?> proxyClass = Class.forName(GroupEntity.class.getPackageName() + "." + proxy, true, loader);
                System.out.println("RESULT " + proxyClass.getSuperclass().getSimpleName() + " "
                        + HibernateProxy.class.isAssignableFrom(proxyClass));
            }
            // Runs in every step. In "read" it shows that the realm written by the earlier start
            // survived in the same home.
            transactions.begin();
            System.out.println("RESULT realm=" + session.find(RealmEntity.class, "realm-1").getName());
            transactions.commit();
        } finally {
            // Stopped in finally, so that a failing step still ends the child and its exit code
            // reports the failure.
            application.stop();
        }
    }

    @Test
    void persistsAndReadsBackAcrossRestarts(@TempDir Path home) throws Exception {
        assertEquals(List.of("role=admin", "reference=staff", "GroupEntity true", "UserEntity true", "realm=acme"),
                run(home, "write"));
        // The role and reference lines are printed only by "write".
        assertEquals(List.of("GroupEntity true", "UserEntity true", "realm=acme"), run(home, "read"));
    }

    private static List<String> run(Path home, String step) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dkc.home.dir=" + home, PersistenceUnitTest.class.getName(),
                step).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // false if the child is still running after 120 seconds. The output is the failure
        // message.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        assertEquals(0, process.exitValue(), output);
        // substring(7) drops the 7 characters of "RESULT ".
        return output.lines().filter(line -> line.startsWith("RESULT ")).map(line -> line.substring(7)).toList();
    }
}
