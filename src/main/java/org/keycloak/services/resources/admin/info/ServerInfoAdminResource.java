/*
 * Builds the admin server-info response from a bundled JSON resource and completes it on each
 * request. Each OpenID Connect mapper type gets the three token flags, and the built-in mappers
 * are collected from the realm template's client scopes. System and memory figures are read from
 * the running JVM. read is the shared helper that parses a classpath JSON resource into a
 * requested type.
 */
package org.keycloak.services.resources.admin.info;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.info.ServerInfoRepresentation;
import org.keycloak.util.JsonSerialization;

/**
 * What this server is and offers: its machine and memory, and the themes, providers, mapper types, identity provider
 * types, password policies, enums and crypto of {@code META-INF/server-info.json}.
 */
public class ServerInfoAdminResource {

    /** The token flags that every OpenID Connect mapper type has. */
    private static final List<Map<String, Object>> TOKEN_CLAIM_PROPERTIES = List.of(
            Map.of("name", "id.token.claim", "label", "Add to ID token", "type", "boolean", "defaultValue", "true"),
            Map.of("name", "access.token.claim", "label", "Add to access token", "type", "boolean", "defaultValue", "true"),
            Map.of("name", "userinfo.token.claim", "label", "Add to userinfo", "type", "boolean", "defaultValue", "true"));

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public ServerInfoRepresentation getInfo() {
        // The file is parsed again on every call, so the flags appended below change only this
        // request's copy.
        ServerInfoRepresentation info = read("/META-INF/server-info.json", ServerInfoRepresentation.class);
        info.protocolMapperTypes.get("openid-connect")
                .forEach(type -> ((List<Map<String, Object>>) type.get("properties")).addAll(TOKEN_CLAIM_PROPERTIES));
        // The mappers of every client scope in the template are flattened into one list under
        // openid-connect; scopes are not filtered by protocol.
        info.builtinProtocolMappers = Map.of("openid-connect", read("/META-INF/realm-template.json", RealmRepresentation.class)
                .clientScopes.stream().map(scope -> scope.protocolMappers).flatMap(List::stream).toList());
        Runtime runtime = Runtime.getRuntime();
        info.systemInfo = new LinkedHashMap<>();
        info.systemInfo.put("serverTime", Instant.now().toString());
        info.systemInfo.put("uptimeMillis", ManagementFactory.getRuntimeMXBean().getUptime());
        // Map.of iterates in an unspecified order, so these keys enter the LinkedHashMap in no
        // fixed order; a property the JVM lacks is stored as null.
        Map.of("javaVersion", "java.version", "javaVendor", "java.vendor", "javaVm", "java.vm.name", "javaHome", "java.home",
                "osName", "os.name", "osArchitecture", "os.arch", "osVersion", "os.version", "fileEncoding", "file.encoding",
                "userName", "user.name", "userTimezone", "user.timezone").forEach((name, property) ->
                        info.systemInfo.put(name, System.getProperty(property)));
        info.memoryInfo = new LinkedHashMap<>();
        // total is the JVM's maximum heap, and free also counts heap not yet allocated: with max
        // 1024, allocated 512 and free 200, used is 312 and free is 712, adding up to 1024.
        info.memoryInfo.put("total", runtime.maxMemory());
        info.memoryInfo.put("used", runtime.totalMemory() - runtime.freeMemory());
        info.memoryInfo.put("free", runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory());
        return info;
    }

    /**
     * The stream is closed on success and on failure; an IOException is rethrown unchecked so
     * callers need no throws clause.
     */
    public static <T> T read(String resource, Class<T> type) {
        try (InputStream json = ServerInfoAdminResource.class.getResourceAsStream(resource)) {
            return JsonSerialization.mapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
