/*
 * Serves a realm's admin console under /admin/{realm}/console. It renders the page from the
 * default "admin" classpath theme with a JSON environment block, redirects index.html, and returns
 * the console client's adapter config. It also provides a bearer-authenticated whoami with its
 * CORS preflight, message bundles and a logout redirect. The realm entity is fixed at
 * construction; config and whoami open their own transaction through runJobInTransaction and look
 * data up again by the realm id.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RoleEntity;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.cors.Cors;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.managers.ClientManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.theme.ClasspathTheme;
import org.keycloak.util.JsonSerialization;

/**
 * The admin console of a realm ({@code /admin/{realm}/console}): its page, with the settings the console application
 * reads, and the endpoints the application calls.
 */
public class AdminConsole {

    /**
     * The console's client id; the page's environment and the config lookup both use it.
     */
    public static final String CONSOLE_CLIENT = "security-admin-console";

    private final RealmEntity realm;

    public AdminConsole(RealmEntity realm) {
        this.realm = realm;
    }

    @GET
    @Produces("text/html; charset=utf-8")
    public Response getMainPage() {
        // The same request base URL fills all four server URL settings.
        String base = HttpRequests.baseUrl();
        Map<String, Object> environment = new LinkedHashMap<>();
        environment.put("serverBaseUrl", base);
        environment.put("adminBaseUrl", base);
        environment.put("authUrl", base);
        environment.put("authServerUrl", base);
        environment.put("realm", realm.getName());
        environment.put("clientId", CONSOLE_CLIENT);
        environment.put("resourceUrl", base + "/resources/v1/admin/keycloak");
        // A path, not a URL; its trailing slash matches the target of the index.html redirect.
        environment.put("consoleBaseUrl", "/admin/" + realm.getName() + "/console/");
        environment.put("masterRealm", "master");
        ClasspathTheme theme = ClasspathTheme.of(ClasspathTheme.DEFAULT, "admin");
        // The environment goes to the template as one JSON string, with English messages and the
        // locale fixed to "en".
        Map<String, Object> attributes = Map.of("environment", JsonSerialization.writeValueAsString(environment),
                "resourceUrl", environment.get("resourceUrl"), "locale", "en", "msg", theme.getMessages(Locale.ENGLISH));
        return Response.ok(theme.process("index.ftl", attributes), "text/html; charset=utf-8").build();
    }

    @GET
    @Path("{indexhtml: index.html}")
    public Response getIndexHtmlRedirect() {
        return Response.status(Response.Status.FOUND).location(URI.create("/admin/" + realm.getName() + "/console/")).build();
    }

    /** The console's OpenID Connect client, as its adapter reads it. */
    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    public ClientManager.InstallationAdapterConfig config() {
        return runJobInTransaction(session -> {
            ClientManager clients = new ClientManager(session);
            // The realm is found again by id within this transaction's session, and the console
            // client is looked up in it by client id.
            return clients.toInstallationRepresentation(session.find(RealmEntity.class, realm.getId()),
                    clients.getClientByClientId(realm.getId(), CONSOLE_CLIENT));
        });
    }

    @OPTIONS
    @Path("whoami")
    public Response whoAmIPreFlight() {
        return Cors.preflight("GET");
    }

    /** The caller: its id, name and locale, whether it may create realms, and the admin roles it has per realm. */
    @GET
    @Path("whoami")
    @Produces(MediaType.APPLICATION_JSON)
    public Response whoAmI(@QueryParam("currentRealm") String currentRealm) {
        // A missing token gets a 401 with the "Bearer" challenge before any transaction opens.
        String token = HttpRequests.bearerToken();
        if (token == null) {
            throw new NotAuthorizedException("Bearer");
        }
        return runJobInTransaction(session -> {
            AdminAuth auth = new AuthenticationManager(session).authenticateAdmin(token);
            Map<String, Object> whoAmI = new LinkedHashMap<>();
            whoAmI.put("userId", auth.user().getId());
            whoAmI.put("realm", auth.realm().getName());
            // The first name plus the last name when both are set, for example "Ana Lee"; with no
            // first name it falls back to the username even if a last name exists.
            whoAmI.put("displayName", auth.user().getFirstName() == null ? auth.user().getUsername()
                    : auth.user().getFirstName() + (auth.user().getLastName() == null ? "" : " " + auth.user().getLastName()));
            whoAmI.put("locale", "en");
            // Only master admins may create realms.
            whoAmI.put("createRealm", auth.masterAdmin());
            Map<String, Object> access = new LinkedHashMap<>();
            // The user's effective roles are loaded once and compared against each realm's
            // management roles below.
            var held = new UserManager(session).getEffectiveRoles(auth.user());
            // For each realm the caller administers according to hasAdmin, in name order, this
            // lists the sorted role names of that realm's management client. A master admin gets
            // all of them; a realm admin gets only those it holds. The result is keyed by realm
            // name.
            session.createQuery("from RealmEntity order by name", RealmEntity.class).getResultStream()
                    .filter(administered -> auth.hasAdmin(administered.getId())).forEach(administered -> access.put(administered.getName(),
                            session.createQuery("select r from RoleEntity r, ClientEntity c where r.clientId = c.id and c.realmId = :realm"
                                    + " and c.clientId = :management order by r.name", RoleEntity.class).setParameter("realm", administered.getId())
                                    .setParameter("management", AuthenticationManager.REALM_MANAGEMENT).getResultStream()
                                    .filter(role -> auth.masterAdmin() || held.contains(role)).map(RoleEntity::getName).toList()));
            whoAmI.put("realm_access", access);
            return Response.ok(whoAmI, MediaType.APPLICATION_JSON).build();
        });
    }

    /** The console's texts in a language. */
    @GET
    @Path("messages.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Properties getMessages(@QueryParam("lang") String lang) {
        // A null lang falls back to "en"; otherwise the value is parsed as a language tag.
        return ClasspathTheme.of(ClasspathTheme.DEFAULT, "admin").getMessages(Locale.forLanguageTag(lang == null ? "en" : lang));
    }

    @GET
    @Path("logout")
    public Response logout() {
        // Sends a 302 to the realm's OpenID Connect logout endpoint.
        return Response.status(Response.Status.FOUND).location(URI.create(HttpRequests.baseUrl() + "/realms/" + realm.getName()
                + "/protocol/openid-connect/logout")).build();
    }
}
