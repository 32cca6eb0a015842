/*
 * Lists, reads, creates, updates and deletes the protocol mappers owned by one client or by one
 * client scope. Each endpoint hands a job to run, which opens a transaction, gives the job its
 * session and, for writing calls, records an admin event once the job has returned. Mappers are
 * reached by re-reading the owner inside that session. The entities given to the constructor serve
 * only for their ids and to choose between client and scope. Creation refuses a second mapper with
 * the same name and protocol.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.keycloak.models.jpa.entities.ClientEntity;
import org.keycloak.models.jpa.entities.ClientScopeEntity;
import org.keycloak.models.jpa.entities.ProtocolMapperEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.representations.idm.ProtocolMapperRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.ClientManager;

/**
 * The protocol mappers of a client, or of a client scope.
 */
public class ProtocolMappersResource {

    private final AdminAuth auth;
    private final RealmEntity realm;
    private final ClientEntity client;
    /**
     * Every method tests client first and falls back to scope, so the resource serves a client
     * when client is set and a client scope otherwise.
     */
    private final ClientScopeEntity scope;

    public ProtocolMappersResource(AdminAuth auth, RealmEntity realm, ClientEntity client, ClientScopeEntity scope) {
        this.auth = auth;
        this.realm = realm;
        this.client = client;
        this.scope = scope;
    }

    /**
     * Used both as the admin event path and inside a created mapper's location, e.g. realm demo,
     * client c1 and mapper m1 give /admin/realms/demo/clients/c1/protocol-mappers/models/m1 after
     * the base URL.
     */
    private String path() {
        return (client != null ? "clients/" + client.getId() : "client-scopes/" + scope.getId()) + "/protocol-mappers/models";
    }

    /** Runs a job on the owner's mappers in a transaction; with an operation given, it is recorded as an admin event. */
    private <T> T run(String operation, Object rep, Function<Session, T> job) {
        return runJobInTransaction(session -> {
            T result = job.apply(session);
            // The event is recorded only after the job returned, so a job that throws (not found,
            // conflict) leaves no event; reads pass a null operation and are never recorded.
            if (operation != null) {
                auth.adminEvent(session, realm, operation, "PROTOCOL_MAPPER", path(), rep);
            }
            return result;
        });
    }

    private List<ProtocolMapperEntity> mappers(Session session) {
        // toList copies the owner's collection into a new list, so filtering and streaming don't
        // work on the persistent collection itself.
        return client != null ? session.find(ClientEntity.class, client.getId()).getProtocolMappers().stream().toList()
                : session.find(ClientScopeEntity.class, scope.getId()).getProtocolMappers().stream().toList();
    }

    private ProtocolMapperEntity mapper(Session session, String id) {
        return mappers(session).stream().filter(mapper -> mapper.getId().equals(id)).findFirst()
                .orElseThrow(() -> new NotFoundException("Model not found"));
    }

    private ProtocolMapperEntity add(Session session, ProtocolMapperRepresentation rep) {
        // A request without a protocol counts as ClientManager.OIDC, e.g. a new mapper named email
        // with no protocol conflicts with an existing OIDC mapper named email but not with a SAML
        // one.
        if (mappers(session).stream().anyMatch(mapper -> mapper.getName().equals(rep.name)
                && mapper.getProtocol().equals(rep.protocol == null ? ClientManager.OIDC : rep.protocol))) {
            throw new WebApplicationException(ErrorResponseException.error(
                    "Protocol mapper exists with same name", Response.Status.CONFLICT));
        }
        return new ClientManager(session).addProtocolMapper(client == null ? null : session.find(ClientEntity.class, client.getId()),
                scope == null ? null : session.find(ClientScopeEntity.class, scope.getId()), rep);
    }

    @POST
    @Path("models")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createMapper(ProtocolMapperRepresentation rep) {
        return run("CREATE", rep, session -> Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + realm.getName()
                + "/" + path() + "/" + add(session, rep).getId())).build());
    }

    @POST
    @Path("add-models")
    @Consumes(MediaType.APPLICATION_JSON)
    public void createMapper(List<ProtocolMapperRepresentation> reps) {
        // Reps are added one by one in list order within one job; the first conflict throws, and
        // the later reps are not added.
        run("CREATE", reps, session -> reps.stream().map(rep -> add(session, rep)).toList());
    }

    @GET
    @Path("models")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ProtocolMapperRepresentation> getMappers() {
        return run(null, null, session -> mappers(session).stream().map(ClientManager::toRepresentation).toList()).stream();
    }

    @GET
    @Path("protocol/{protocol}")
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<ProtocolMapperRepresentation> getMappersPerProtocol(@PathParam("protocol") String protocol) {
        return getMappers().filter(mapper -> protocol.equals(mapper.protocol));
    }

    @GET
    @Path("models/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ProtocolMapperRepresentation getMapperById(@PathParam("id") String id) {
        return run(null, null, session -> ClientManager.toRepresentation(mapper(session, id)));
    }

    @PUT
    @Path("models/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public void update(@PathParam("id") String id, ProtocolMapperRepresentation rep) {
        run("UPDATE", rep, session -> {
            ProtocolMapperEntity mapper = mapper(session, id);
            // A null name keeps the stored one; apart from the config, no other field is changed
            // here.
            mapper.setName(rep.name == null ? mapper.getName() : rep.name);
            if (rep.config != null) {
                // A given config replaces the stored one as a whole, copied into a new map: stored
                // {a=1, b=2} updated with {a=3} becomes {a=3}; a null config leaves it untouched.
                mapper.setConfig(new HashMap<>(rep.config));
            }
            return null;
        });
    }

    @DELETE
    @Path("models/{id}")
    public void delete(@PathParam("id") String id) {
        run("DELETE", null, session -> {
            // The mapper is first dropped from its owner's collection and only then passed to
            // session.remove, so the owner loaded in this session no longer holds the removed
            // entity. The collection is picked by whether this resource serves a client.
            ProtocolMapperEntity mapper = mapper(session, id);
            (client != null ? mapper.getClient().getProtocolMappers() : mapper.getClientScope().getProtocolMappers()).remove(mapper);
            session.remove(mapper);
            return null;
        });
    }
}
