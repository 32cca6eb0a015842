/*
 * Serves files from classpath themes, and merges a theme's message bundle with a realm's stored
 * localization texts. getResource finds a theme by name and type, streams the file at the given
 * path, and guesses its content type from the file name; the version segment is matched but not
 * used. getLocalizationTexts loads the bundle for the locale and reads the realm's overrides in a
 * transaction. It returns the theme keys the realm does not override, followed by every override,
 * tagged with their source only when asked.
 */
package org.keycloak.services.resources;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RealmLocalizationTextsEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.cors.Cors;
import org.keycloak.theme.ClasspathTheme;

/**
 * The static files of the themes, and the message texts of a realm.
 */
@Path("/resources")
public class ThemeResource {

    /** A message text, and with {@code source=true} where it comes from: the theme or the realm's overrides. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record KeySource(String key, String value, String source) {
    }

    @GET
    @Path("/{version}/{themeType}/{themeName}/{path:.*}")
    public Response getResource(@PathParam("version") String version, @PathParam("themeType") String themeType,
            @PathParam("themeName") String themeName, @PathParam("path") String path) {
        // A missing theme and a missing file both end in 404.
        ClasspathTheme theme = ClasspathTheme.of(themeName, themeType);
        InputStream resource = theme == null ? null : theme.getResourceAsStream(path);
        if (resource == null) {
            throw new NotFoundException();
        }
        // The type is guessed from the name's extension; a name with an unknown extension or none
        // gets application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(path);
        return Response.ok(resource, contentType == null ? MediaType.APPLICATION_OCTET_STREAM : contentType).build();
    }

    /** The realm's message texts for a locale: the theme's bundle, with the realm's localization texts over it. */
    @GET
    @Path("/{realm}/{themeType}/{locale}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLocalizationTexts(@PathParam("realm") String realm, @QueryParam("theme") String theme,
            @PathParam("locale") String locale, @PathParam("themeType") String themeType,
            @QueryParam("source") boolean source) {
        // Without the theme query parameter the default theme is used; an unknown theme and type
        // gives 404 before any database access.
        ClasspathTheme classpathTheme = ClasspathTheme.of(theme == null ? ClasspathTheme.DEFAULT : theme, themeType);
        if (classpathTheme == null) {
            throw new NotFoundException();
        }
        Properties messages = classpathTheme.getMessages(Locale.forLanguageTag(locale));
        Map<String, String> overrides = KeycloakModelUtils.runJobInTransaction(session -> {
            // An unknown realm name throws NotFoundException inside the job, so the response is
            // 404; uniqueResultOptional expects at most one texts row per realm and locale, and
            // none gives an empty map.
            RealmEntity realmEntity = session.createQuery("from RealmEntity where name = :name", RealmEntity.class)
                    .setParameter("name", realm).uniqueResultOptional().orElseThrow(NotFoundException::new);
            return session.createQuery("from RealmLocalizationTextsEntity where realm = :realm and locale = :locale",
                    RealmLocalizationTextsEntity.class).setParameter("realm", realmEntity).setParameter("locale", locale)
                    .uniqueResultOptional().map(texts -> Map.copyOf(texts.getTexts())).orElse(Map.of());
        });
        List<KeySource> texts = new ArrayList<>();
        // Overridden keys are skipped here so each key appears once: theme a=1, b=2 with realm b=3
        // gives a=1 from THEME and b=3 from REALM.
        for (String key : messages.stringPropertyNames()) {
            if (!overrides.containsKey(key)) {
                // With source false the field is null, and NON_NULL leaves it out of the JSON.
                texts.add(new KeySource(key, messages.getProperty(key), source ? "THEME" : null));
            }
        }
        // Overrides come after all theme entries, in the copied map's iteration order.
        overrides.forEach((key, value) -> texts.add(new KeySource(key, value, source ? "REALM" : null)));
        return Response.ok(texts).build();
    }

    /**
     * Preflight for the localization path allows GET only.
     */
    @OPTIONS
    @Path("/{realm}/{themeType}/{locale}")
    public Response localizationTextPreflight() {
        return Cors.preflight("GET");
    }
}
