/*
 * Reads and changes the message texts stored for one realm, one RealmLocalizationTextsEntity per
 * locale holding a map of keys to texts. Reads of keys and changes of texts go through texts,
 * which runs a job on that map in a transaction. Changing calls create the locale's entity when it
 * is missing and record an UPDATE admin event after the job. Removing a whole locale instead loads
 * the entity without creating it and records a DELETE event.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.server.core.CurrentRequestManager;
import org.jboss.resteasy.reactive.server.multipart.FormValue;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RealmLocalizationTextsEntity;
import org.keycloak.util.JsonSerialization;

/**
 * The realm's own message texts, per locale: they override the theme's texts where the realm's pages are shown.
 */
public class RealmLocalizationResource {

    private final AdminAuth auth;
    private final RealmEntity realm;

    public RealmLocalizationResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<String> getRealmLocalizationLocales() {
        // Gives one row per stored locale entity of this realm, sorted by locale; the list is
        // built inside the transaction and streamed after it.
        return runJobInTransaction(session -> session.createQuery("select locale from RealmLocalizationTextsEntity where realm.id = :realm"
                + " order by locale", String.class).setParameter("realm", realm.getId()).list()).stream();
    }

    @GET
    @Path("{locale}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> getRealmLocalizationTexts(@PathParam("locale") String locale,
            @Deprecated @QueryParam("useRealmDefaultLocaleFallback") Boolean useFallback) {
        // TreeMap::new as the job copies the texts into a new map sorted by key; an unknown locale
        // gives an empty map, not a 404.
        return texts(locale, false, TreeMap::new);
    }

    @GET
    @Path("{locale}/{key}")
    @Produces(MediaType.TEXT_PLAIN)
    public String getRealmLocalizationText(@PathParam("locale") String locale, @PathParam("key") String key) {
        String text = texts(locale, false, texts -> texts.get(key));
        if (text == null) {
            throw new NotFoundException("Localization text not found");
        }
        return text;
    }

    @PUT
    @Path("{locale}/{key}")
    @Consumes(MediaType.TEXT_PLAIN)
    public void saveRealmLocalizationText(@PathParam("locale") String locale, @PathParam("key") String key, String text) {
        update(locale, Map.of(key, text));
    }

    /** Adds or replaces the texts of an uploaded JSON file (multipart part {@code file}). */
    @POST
    @Path("{locale}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void createOrUpdateRealmLocalizationTextsFromFile(@PathParam("locale") String locale) {
        FormValue file = CurrentRequestManager.get().getFormData().getFirst("file");
        try {
            // An uploaded file part is read from its file; a plain form field is taken as the JSON
            // text itself. A missing part leaves file null, and the call on it fails inside the
            // try.
            String json = file.isFileItem() ? Files.readString(file.getFileItem().getFile()) : file.getValue();
            update(locale, JsonSerialization.readValue(json, Map.class));
        } catch (IOException | RuntimeException e) {
            throw new BadRequestException("Unreadable localization file");
        }
    }

    @POST
    @Path("{locale}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void createOrUpdateRealmLocalizationTexts(@PathParam("locale") String locale, Map<String, String> localizationTexts) {
        update(locale, localizationTexts);
    }

    @DELETE
    @Path("{locale}")
    public void deleteRealmLocalizationTexts(@PathParam("locale") String locale) {
        runJobInTransaction(session -> {
            RealmLocalizationTextsEntity texts = entity(session, locale, false);
            // The entity is loaded with create false, so deleting an unknown locale is a 404 and
            // does not create one.
            if (texts == null) {
                throw new NotFoundException("Localization texts not found");
            }
            session.remove(texts);
            event(session, "DELETE", locale);
            return null;
        });
    }

    @DELETE
    @Path("{locale}/{key}")
    public void deleteRealmLocalizationText(@PathParam("locale") String locale, @PathParam("key") String key) {
        // With change true, a missing locale is created before the key is looked up; an unknown
        // key then throws 404 out of the job before the UPDATE event is recorded.
        texts(locale, true, texts -> {
            if (texts.remove(key) == null) {
                throw new NotFoundException("Localization text not found");
            }
            return null;
        });
    }

    private void update(String locale, Map<String, String> texts) {
        texts(locale, true, stored -> {
            // Merges: given keys overwrite stored ones and other stored keys stay, e.g. stored
            // {a=x, b=y} plus {b=z, c=w} gives {a=x, b=z, c=w}.
            stored.putAll(texts);
            return null;
        });
    }

    /** Runs a job on the texts of a locale; changing ones are made where missing, and the change is an admin event. */
    private <T> T texts(String locale, boolean change, Function<Map<String, String>, T> job) {
        return runJobInTransaction(session -> {
            RealmLocalizationTextsEntity texts = entity(session, locale, change);
            // With no entity, which can happen only when change is false, the job sees a fresh
            // empty TreeMap; otherwise it gets the entity's own map, and changing jobs modify that
            // map.
            T result = job.apply(texts == null ? new TreeMap<>() : texts.getTexts());
            if (change) {
                event(session, "UPDATE", locale);
            }
            return result;
        });
    }

    private RealmLocalizationTextsEntity entity(Session session, String locale, boolean create) {
        RealmLocalizationTextsEntity texts = session.createQuery("from RealmLocalizationTextsEntity where realm.id = :realm"
                + " and locale = :locale", RealmLocalizationTextsEntity.class).setParameter("realm", realm.getId())
                .setParameter("locale", locale).uniqueResult();
        if (texts == null && create) {
            texts = new RealmLocalizationTextsEntity();
            // The realm is fetched through this session, so the new entity refers to this
            // session's realm instance and not to the field's.
            texts.setRealm(session.find(RealmEntity.class, realm.getId()));
            texts.setLocale(locale);
            session.persist(texts);
        }
        return texts;
    }

    private void event(Session session, String operation, String locale) {
        auth.adminEvent(session, realm, operation, "REALM_LOCALIZATION", "localization/" + locale, null);
    }
}
