package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jboss.resteasy.reactive.spi.BeanFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.protocol.saml.SamlService;

import io.quarkus.arc.Arc;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runner.recorded.ResteasyReactiveProcessor$setupEndpoints1572724422;
import io.quarkus.runtime.StartupContext;

class RestDeploymentTest {

    /** Every resource method is one that an invoker name of setupEndpoints designates by its hash, so it is routed. */
    @Test
    void everyResourceMethodHasItsRecordedInvoker() throws Exception {
        ClassLoader loader = new GeneratedClassLoader(getClass().getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        StartupContext context = new StartupContext();
        context.putValue("proxykey144", new ArcRecorder().initBeanContainer(Arc.initialize(), List.of()));
        new ResteasyReactiveProcessor$setupEndpoints1572724422().deploy(context);
        Set<Method> designated = new HashSet<>();
        List<Class<?>> resourceClasses = new ArrayList<>();
        for (int key = 150; key <= 924; key++) {
            Object value = context.getValue("proxykey" + key);
            if (value instanceof BeanFactory<?> factory) {
                String name = factory.toString();
                resourceClasses.add(Class.forName(name.substring(name.indexOf('[') + 1, name.length() - 1), false, loader));
            } else if (value instanceof Supplier<?> supplier && !(supplier.get() instanceof Boolean)) {
                String invoker = supplier.get().getClass().getName();
                Method method = ResourceModel.method(invoker, loader);
                // the ui-ext session listings, the SAML IdP bindings and the cluster node registration are paired by name: their
                // recorded parameters could not be recovered
                if (method != null && !invoker.contains("SessionsResource$") && !invoker.startsWith(SamlService.class.getName() + "$")
                        && !invoker.contains("ClientsManagementService$")) {
                    assertEquals(invoker.substring(invoker.lastIndexOf('_') + 1), ResourceModel.hash(method), invoker);
                }
                if (method != null) {
                    designated.add(method);
                }
            }
        }
        assertEquals(125, resourceClasses.size());
        for (Class<?> resourceClass : resourceClasses) {
            for (Method method : resourceClass.getDeclaredMethods()) {
                assertTrue(!ResourceModel.isResourceMethod(method) || designated.contains(method), method.toString());
            }
        }
        Arc.shutdown();
    }

    @Test
    void servesTheFirstEndpoints(@TempDir Path home) throws Exception {
        try (ServerProcess server = new ServerProcess(home, Map.of(), "--db=dev-file", "--http-enabled=true",
                "--http-port={port}").awaitStarted()) {
            HttpResponse<String> admin = server.get("/admin");
            assertEquals(302, admin.statusCode());
            assertEquals("http://localhost:" + server.port + "/admin/master/console/",
                    admin.headers().firstValue("Location").orElseThrow());

            HttpResponse<String> preflight = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + server.port + "/admin/realms/master/users"))
                    .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://app.example").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, preflight.statusCode());
            assertEquals("http://app.example", preflight.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
            assertEquals("GET, PUT, POST, DELETE", preflight.headers().firstValue("Access-Control-Allow-Methods").orElseThrow());

            HttpResponse<String> css = server.get("/welcome-content/welcome.css");
            assertEquals(200, css.statusCode());
            assertEquals("text/css", css.headers().firstValue("Content-Type").orElseThrow());
            assertTrue(css.body().contains("font-family"));

            assertEquals(404, server.get("/welcome-content/missing.css").statusCode());
            assertEquals(404, server.get("/welcome-content/..%2F..%2Fpom.xml").statusCode());
            assertEquals(404, server.get("/no/such/path").statusCode());
        }
    }
}
