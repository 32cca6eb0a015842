/*
 * Renders the single-page account console for a realm. Every path under the account base gets the
 * same HTML page, except index.html, which redirects to the base. The realm's settings are read in
 * a transaction and turned into an environment map serialized as JSON. That JSON is passed, with
 * the resource URL and the realm name, to the default account theme's index template.
 * getBaseRedirectUri supplies the base URL used by both the page and the redirect.
 */
package org.keycloak.services.resources.account;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.services.resources.AbstractSecuredLocalService;
import org.keycloak.theme.ClasspathTheme;
import org.keycloak.util.JsonSerialization;

/** The account console of a realm ({@code /realms/{realm}/account/}): its page, with the settings the application reads. */
public class AccountConsole extends AbstractSecuredLocalService {

    public AccountConsole(RealmEntity realm) {
        super(realm);
    }

    @Override
    protected String getBaseRedirectUri() {
        return HttpRequests.baseUrl() + "/realms/" + realm.getName() + "/account/";
    }

    @GET
    @NoCache
    @Path("{path:.*}")
    public Response getMainPage(@PathParam("path") String path) {
        // The realm is looked up again by id inside this job's session, and only its two username
        // settings go into the environment.
        RealmRepresentation settings = runJobInTransaction(session -> new RealmManager(session)
                .toRepresentation(session.find(RealmEntity.class, realm.getId())));
        String base = HttpRequests.baseUrl();
        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order written
        // here.
        Map<String, Object> environment = new LinkedHashMap<>();
        environment.put("serverBaseUrl", base);
        // serverBaseUrl, authUrl and authServerUrl all carry the same base URL.
        environment.put("authUrl", base);
        environment.put("authServerUrl", base);
        environment.put("realm", realm.getName());
        environment.put("clientId", "account-console");
        environment.put("resourceUrl", base + "/resources/v1/account/keycloak");
        environment.put("baseUrl", getBaseRedirectUri());
        // The locale is always en, and linked accounts and groups are always enabled, whatever the
        // realm's settings.
        environment.put("locale", "en");
        environment.put("isRegistrationEmailAsUsername", settings.registrationEmailAsUsername);
        environment.put("isEditUserNameAllowed", settings.editUsernameAllowed);
        environment.put("isLinkedAccountsEnabled", true);
        environment.put("isViewGroupsEnabled", true);
        ClasspathTheme theme = ClasspathTheme.of(ClasspathTheme.DEFAULT, "account");
        // The whole environment reaches the template as one JSON string; Map.of rejects null
        // values, so each value here must be non-null.
        Map<String, Object> attributes = Map.of("environment", JsonSerialization.writeValueAsString(environment),
                "resourceUrl", environment.get("resourceUrl"), "realm", realm.getName());
        return Response.ok(theme.process("index.ftl", attributes), "text/html; charset=utf-8").build();
    }

    @GET
    @Path("index.html")
    public Response getIndexHtmlRedirect() {
        // Answers 302 to the base URL with its trailing slash, which getMainPage then serves.
        return Response.status(Response.Status.FOUND).location(URI.create(getBaseRedirectUri())).build();
    }
}
