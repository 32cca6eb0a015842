package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationImplTest {

    @Test
    void servesHttpOnTheConfiguredPortUntilStopped(@TempDir Path home) throws Exception {
        ServerProcess server = new ServerProcess(home, Map.of(), "--db=dev-file", "--http-enabled=true", "--http-port={port}");
        try (server) {
            server.awaitStarted();
            assertEquals(404, server.get("/no-such-path").statusCode());
        }
        assertEquals(143, server.process.exitValue());
        assertTrue(server.log().contains("keycloak stopped in"), server.log());
        new ServerSocket(server.port).close();
    }

    @Test
    void servesNoPlainHttpUnlessEnabled(@TempDir Path home) throws Exception {
        try (ServerProcess server = new ServerProcess(home, Map.of(), "--db=dev-file", "--http-port={port}")) {
            assertTrue(server.process.waitFor(120, TimeUnit.SECONDS), server.log());
            assertNotEquals(0, server.process.exitValue());
            assertTrue(server.log().contains("insecure-requests"), server.log());
            assertThrows(ConnectException.class, () -> server.get("/"));
        }
    }
}
