/*
 * Renders login-theme FreeMarker pages for a realm, merging the theme's message bundle with the
 * realm's stored texts for the chosen locale. page builds the template model and wraps the
 * rendered HTML in a Response. The model holds the msg function, realm flags, action URLs from
 * actionUrl and the identity-provider buttons. error and info are shortcuts for its two message
 * pages. Without an authentication session, the URLs carry no client_id or tab_id and no provider
 * buttons are offered.
 */
package org.keycloak.services.managers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.RealmLocalizationTextsEntity;
import org.keycloak.models.sessions.infinispan.entities.AuthenticationSessionEntity;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.services.HttpRequests;
import org.keycloak.theme.ClasspathTheme;

import freemarker.template.TemplateMethodModelEx;

/**
 * The pages of the {@code login} theme, in the realm's texts and the login's locale, with the URLs of the login in
 * progress.
 */
public class LoginFormsManager {

    /**
     * Content type of every page response.
     */
    public static final String HTML = "text/html; charset=utf-8";

    private final Session session;
    private final RealmRepresentation realm;
    /**
     * May be null for pages shown outside a login in progress; actionUrl and page both check for
     * that.
     */
    private final AuthenticationSessionEntity authSession;

    public LoginFormsManager(Session session, RealmRepresentation realm, AuthenticationSessionEntity authSession) {
        this.session = session;
        this.realm = realm;
        this.authSession = authSession;
    }

    /** The URL of a login action of the login in progress, for an execution (or required action) where given. */
    public String actionUrl(String action, String execution) {
        // The realm name and action are appended as given; only client_id and execution are
        // URL-encoded.
        StringBuilder url = new StringBuilder(HttpRequests.baseUrl()).append("/realms/").append(realm.realm).append("/login-actions/")
                .append(action);
        if (authSession != null) {
            // The session stores the client's entity id, so the client is loaded to put its public
            // clientId in the URL.
            url.append("?client_id=").append(encode(session.find(ClientEntity.class, authSession.clientId).getClientId()))
                    .append("&tab_id=").append(authSession.tabId);
        }
        // The execution parameter starts the query string when there is no session and extends it
        // otherwise. For example, action authenticate with execution x and no session gives
        // .../login-actions/authenticate?execution=x.
        return execution == null ? url.toString() : url.append(authSession == null ? "?" : "&").append("execution=")
                .append(encode(execution)).toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A page; an {@code error} or {@code info} attribute names the message shown, and {@code status} the answer's status. */
    public Response page(String template, Map<String, Object> attributes) {
        // The locale is the first tag of the space-separated ui_locales note, else the realm's
        // default, else en. For example, a note of de en gives de.
        String locale = authSession == null || authSession.notes.get("ui_locales") == null ? realm.defaultLocale == null ? "en"
                : realm.defaultLocale : authSession.notes.get("ui_locales").split(" ")[0];
        ClasspathTheme theme = ClasspathTheme.of(ClasspathTheme.DEFAULT, "login");
        Properties messages = theme.getMessages(Locale.forLanguageTag(locale));
        // Realm texts are put over the theme's messages, so a realm text overrides a theme message
        // with the same key.
        session.createQuery("from RealmLocalizationTextsEntity where realm.id = :realm and locale = :locale", RealmLocalizationTextsEntity.class)
                .setParameter("realm", realm.id).setParameter("locale", locale).getResultStream().forEach(texts -> messages.putAll(texts.getTexts()));
        Map<String, Object> model = new HashMap<>(attributes);
        // msg looks up a key, falling back to the key itself, and formats it with the remaining
        // arguments. Single quotes are doubled first because MessageFormat treats a lone quote as
        // the start of literal text, so Don't {0} with x gives Don't x.
        model.put("msg", (TemplateMethodModelEx) args -> MessageFormat.format(messages.getProperty(args.get(0).toString(),
                args.get(0).toString()).replace("'", "''"), args.subList(1, args.size()).stream().map(Object::toString).toArray()));
        model.put("locale", locale);
        model.put("realm", Map.of("name", realm.realm, "displayName", realm.displayName == null ? realm.realm : realm.displayName,
                "registrationAllowed", realm.registrationAllowed, "resetPasswordAllowed", realm.resetPasswordAllowed,
                "rememberMe", realm.rememberMe, "loginWithEmailAllowed", realm.loginWithEmailAllowed));
        // Only the login action carries the execution attribute; the other links start their
        // action without one.
        model.put("url", Map.of("loginAction", actionUrl("authenticate", (String) attributes.get("execution")),
                "registrationUrl", actionUrl("registration", null), "loginResetCredentialsUrl", actionUrl("reset-credentials", null),
                "loginRestartFlowUrl", actionUrl("restart", null)));
        IdentityProviderManager providers = new IdentityProviderManager(session);
        // Broker buttons need a login in progress. Each link reuses the authenticate URL, query
        // included, with the path changed to /broker/alias/login.
        model.put("social", authSession == null ? List.of() : providers.getProviders(realm.id).stream().map(providers::toRepresentation)
                .filter(provider -> provider.enabled && !provider.hideOnLogin && !provider.linkOnly).map(provider -> Map.of("alias",
                        provider.alias, "displayName", provider.displayName == null ? provider.alias : provider.displayName, "loginUrl",
                        actionUrl("authenticate", null).replace("/login-actions/authenticate", "/broker/" + provider.alias + "/login"))).toList());
        // An error attribute wins over info and also sets the message type; a key missing from the
        // messages is shown as written.
        String message = (String) (attributes.containsKey("error") ? attributes.get("error") : attributes.get("info"));
        if (message != null) {
            model.put("message", Map.of("type", attributes.containsKey("error") ? "error" : "info", "summary",
                    messages.getProperty(message, message)));
        }
        // status must be an Integer when given; without it the page is 200.
        return Response.status((Integer) attributes.getOrDefault("status", 200)).type(HTML).entity(theme.process(template, model)).build();
    }

    /** The error page, with a message of the theme. */
    public Response error(String message) {
        // Error pages answer with status 400.
        return page("error.ftl", Map.of("error", message, "status", 400));
    }

    /** The info page, with a message of the theme. */
    public Response info(String message) {
        return page("info.ftl", Map.of("info", message));
    }
}
