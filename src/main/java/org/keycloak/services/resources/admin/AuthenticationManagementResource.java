/*
 * Serves the admin REST endpoints for one realm's authentication flows, flow executions,
 * authenticator configs and required actions. Every endpoint goes through run or read: each opens
 * a transaction, finds the realm again in that session and applies a job to it, and a write also
 * records an admin event under an "authentication/..." path with the request body. The lookup
 * helpers flow, execution, config and requiredAction throw 404 for ids that are missing or belong
 * to another realm. Provider lists and config descriptions come from
 * AuthenticationFlowManager.catalog rather than the entities. Order is kept in integer priorities:
 * new executions and required actions are placed at the current maximum plus 10, and the raise and
 * lower endpoints swap or renumber them.
 */
package org.keycloak.services.resources.admin;

import static org.keycloak.models.utils.KeycloakModelUtils.runJobInTransaction;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.hibernate.Session;
import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.AuthenticationExecutionEntity;
import org.keycloak.models.jpa.entities.AuthenticationFlowEntity;
import org.keycloak.models.jpa.entities.AuthenticatorConfigEntity;
import org.keycloak.models.jpa.entities.RealmAttributeEntity;
import org.keycloak.models.jpa.entities.RealmEntity;
import org.keycloak.models.jpa.entities.RequiredActionProviderEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.idm.AuthenticationExecutionInfoRepresentation;
import org.keycloak.representations.idm.AuthenticationExecutionRepresentation;
import org.keycloak.representations.idm.AuthenticationFlowRepresentation;
import org.keycloak.representations.idm.AuthenticatorConfigInfoRepresentation;
import org.keycloak.representations.idm.AuthenticatorConfigRepresentation;
import org.keycloak.representations.idm.ConfigPropertyRepresentation;
import org.keycloak.representations.idm.RequiredActionConfigInfoRepresentation;
import org.keycloak.representations.idm.RequiredActionConfigRepresentation;
import org.keycloak.representations.idm.RequiredActionProviderRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.AuthenticationFlowManager;
import org.keycloak.services.managers.RealmManager;
import org.keycloak.util.JsonSerialization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The realm's authentication flows, their executions and authenticator configs, and its required actions
 * ({@code /admin/realms/{realm}/authentication}). The flow processor of the login runs what is set here.
 */
public class AuthenticationManagementResource {

    /**
     * Prefix of the realm attribute that stores a required action's config as JSON; for alias
     * "otp", the attribute is named "requiredActionConfig.otp".
     */
    private static final String REQUIRED_ACTION_CONFIG = "requiredActionConfig.";

    private final AdminAuth auth;
    /**
     * Used here for its id, its name in Location URLs and in admin events; jobs work on the copy
     * found in their own session.
     */
    private final RealmEntity realm;

    public AuthenticationManagementResource(AdminAuth auth, RealmEntity realm) {
        this.auth = auth;
        this.realm = realm;
    }

    /** Runs a job on the realm, in a transaction; with a resource type given, the change is recorded as an admin event. */
    private <T> T run(String operation, String type, String path, Object rep, BiFunction<Session, RealmEntity, T> job) {
        return runJobInTransaction(session -> {
            // The job gets the realm as found in this transaction's session, not the field, so
            // changes it makes to the realm's attributes are saved with the transaction. If the
            // job throws, no event is recorded.
            T result = job.apply(session, session.find(RealmEntity.class, realm.getId()));
            if (type != null) {
                auth.adminEvent(session, realm, operation, type, "authentication/" + path, rep);
            }
            return result;
        });
    }

    private <T> T read(BiFunction<Session, RealmEntity, T> job) {
        // A null type skips the admin event, so reads leave no audit entry but still run inside a
        // transaction.
        return run(null, null, null, null, job);
    }

    private static Response created(String path) {
        // The path starts with the realm name: for realm "master" and path
        // "master/authentication/flows/abc", the header becomes the request base URL plus
        // "/admin/realms/master/authentication/flows/abc".
        return Response.created(URI.create(HttpRequests.baseUrl() + "/admin/realms/" + path)).build();
    }

    private static <T> List<T> catalog(String part, TypeReference<List<T>> type) {
        // Jackson converts one named section of the catalog into a list whose element type is
        // given by the caller's TypeReference.
        return JsonSerialization.mapper.convertValue(AuthenticationFlowManager.catalog(part), type);
    }

    private static List<Map<String, Object>> providers(String part) {
        // Each provider becomes a plain map of whatever keys its catalog entry has.
        return catalog(part, new TypeReference<>() { });
    }

    @GET
    @Path("/form-providers")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<Map<String, Object>> getFormProviders() {
        // The four provider endpoints differ only in the catalog section they read, and none of
        // them touches the database.
        return providers("formProviders").stream();
    }

    @GET
    @Path("/authenticator-providers")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<Map<String, Object>> getAuthenticatorProviders() {
        return providers("authenticators").stream();
    }

    @GET
    @Path("/client-authenticator-providers")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<Map<String, Object>> getClientAuthenticatorProviders() {
        return providers("clientAuthenticators").stream();
    }

    @GET
    @Path("/form-action-providers")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<Map<String, Object>> getFormActionProviders() {
        return providers("formActions").stream();
    }

    /**
     * Copies a flow's own fields and exports its executions in the order
     * AuthenticationFlowManager.executions returns them.
     */
    private static AuthenticationFlowRepresentation toRepresentation(AuthenticationFlowEntity flow) {
        AuthenticationFlowRepresentation rep = new AuthenticationFlowRepresentation();
        rep.id = flow.getId();
        rep.alias = flow.getAlias();
        rep.description = flow.getDescription();
        rep.providerId = flow.getProviderId();
        rep.topLevel = flow.isTopLevel();
        rep.builtIn = flow.isBuiltIn();
        // Each exported execution carries its authenticator, subflow flag, requirement, priority
        // and config id.
        rep.authenticationExecutions = AuthenticationFlowManager.executions(flow).stream().map(execution -> {
            AuthenticationFlowRepresentation.AuthenticationExecutionExportRepresentation export
                    = new AuthenticationFlowRepresentation.AuthenticationExecutionExportRepresentation();
            export.authenticator = execution.getAuthenticator();
            export.authenticatorFlow = execution.isAuthenticatorFlow();
            export.requirement = execution.getRequirement();
            export.priority = execution.getPriority();
            export.authenticatorConfig = execution.getAuthenticatorConfig();
            return export;
        }).toList();
        return rep;
    }

    @GET
    @Path("/flows")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<AuthenticationFlowRepresentation> getFlows() {
        // Only top-level flows are listed, sorted by alias. The list is collected inside the
        // transaction and streamed only afterwards, so the lazy execution lists are read while the
        // session is still open.
        return read((session, entity) -> session.createQuery("from AuthenticationFlowEntity where realm = :realm and topLevel = true"
                + " order by alias", AuthenticationFlowEntity.class).setParameter("realm", entity).getResultStream()
                .map(AuthenticationManagementResource::toRepresentation).toList()).stream();
    }

    /** Creates a top-level flow: 201, or 409 for a taken alias. */
    @POST
    @Path("/flows")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createFlow(AuthenticationFlowRepresentation flow) {
        return run("CREATE", "AUTH_FLOW", "flows", flow, (session, entity) -> {
            // A blank or missing alias is returned as a 409 response rather than thrown.
            if (flow.alias == null || flow.alias.isBlank()) {
                return ErrorResponseException.error("Failed to create flow with empty alias name", Response.Status.CONFLICT);
            }
            // Alias uniqueness is checked against this realm before anything is created.
            if (new AuthenticationFlowManager(session).getFlow(entity, flow.alias) != null) {
                return ErrorResponseException.error("Flow " + flow.alias + " already exists", Response.Status.CONFLICT);
            }
            // Clearing id and forcing builtIn to false means neither value from the request body
            // reaches createFlow.
            flow.id = null;
            flow.builtIn = false;
            // The Location URL uses the id of the flow that createFlow returns.
            return created(realm.getName() + "/authentication/flows/" + new RealmManager(session).createFlow(entity, flow).getId());
        });
    }

    private static AuthenticationFlowEntity flow(Session session, RealmEntity realm, String id) {
        AuthenticationFlowEntity flow = session.find(AuthenticationFlowEntity.class, id);
        // A flow that belongs to another realm gets the same 404 as a missing one.
        if (flow == null || !flow.getRealm().getId().equals(realm.getId())) {
            throw new NotFoundException("Could not find flow with id");
        }
        return flow;
    }

    private static AuthenticationFlowEntity flowByAlias(Session session, RealmEntity realm, String alias) {
        // Scoping to the realm is left to getFlow; only a null result turns into 404.
        AuthenticationFlowEntity flow = new AuthenticationFlowManager(session).getFlow(realm, alias);
        if (flow == null) {
            throw new NotFoundException("Flow not found");
        }
        return flow;
    }

    @GET
    @Path("/flows/{id}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public AuthenticationFlowRepresentation getFlow(@PathParam("id") String id) {
        return read((session, entity) -> toRepresentation(flow(session, entity, id)));
    }

    @PUT
    @Path("/flows/{id}")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateFlow(@PathParam("id") String id, AuthenticationFlowRepresentation flow) {
        run("UPDATE", "AUTH_FLOW", "flows/" + id, flow, (session, entity) -> {
            AuthenticationFlowEntity existing = flow(session, entity, id);
            // A request without an alias skips the uniqueness check and keeps the current alias.
            AuthenticationFlowEntity named = flow.alias == null ? null : new AuthenticationFlowManager(session).getFlow(entity, flow.alias);
            // The conflict is raised only when the alias belongs to a different flow, so
            // resubmitting a flow's own alias passes.
            if (named != null && named != existing) {
                throw new ErrorResponseException("Flow " + flow.alias + " already exists", null, Response.Status.CONFLICT);
            }
            existing.setAlias(flow.alias == null ? existing.getAlias() : flow.alias);
            // The description is always replaced, so a request without one clears it.
            existing.setDescription(flow.description);
            return null;
        });
    }

    /** Deletes a flow and its subflows: built-in flows and flows in use are refused. */
    @DELETE
    @Path("/flows/{id}")
    @NoCache
    public void deleteFlow(@PathParam("id") String id) {
        run("DELETE", "AUTH_FLOW", "flows/" + id, null, (session, entity) -> {
            AuthenticationFlowEntity flow = flow(session, entity, id);
            AuthenticationFlowManager flows = new AuthenticationFlowManager(session);
            // The built-in check comes before the usage check, so a built-in flow gets 400 even
            // when it is also in use.
            if (flow.isBuiltIn()) {
                throw new BadRequestException("Can't delete built in flow");
            }
            // Any non-empty result from usage blocks the deletion with 409.
            if (!flows.usage(entity, flow).isEmpty()) {
                throw new ErrorResponseException("Cannot delete flow, it's used", null, Response.Status.CONFLICT);
            }
            flows.removeFlow(flow);
            return null;
        });
    }

    /** Copies a flow, with its subflows, under the alias {@code newName}: 201, 409 for a taken alias. */
    @POST
    @Path("/flows/{flowAlias}/copy")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response copy(@PathParam("flowAlias") String flowAlias, Map<String, Object> data) {
        return run("CREATE", "AUTH_FLOW", "flows/" + flowAlias + "/copy", data, (session, entity) -> {
            AuthenticationFlowManager flows = new AuthenticationFlowManager(session);
            // The new name is checked before the source flow is looked up, so a missing name gives
            // 400 even for an unknown source alias.
            String name = (String) data.get("newName");
            if (name == null || name.isBlank()) {
                throw new BadRequestException("New flow alias name is required");
            }
            AuthenticationFlowEntity flow = flowByAlias(session, entity, flowAlias);
            // Only the new name is checked for a collision; the source flow must exist (404
            // otherwise) and its alias is different by definition.
            if (flows.getFlow(entity, name) != null) {
                return ErrorResponseException.error("New flow alias name already exists", Response.Status.CONFLICT);
            }
            // The description is optional and passed on as given, possibly null.
            return created(realm.getName() + "/authentication/flows/" + flows.copy(entity, flow, name, (String) data.get("description"))
                    .getId());
        });
    }

    /** Adds a subflow ({@code alias}, {@code type}, {@code description}) to a flow, disabled and last. */
    @POST
    @Path("/flows/{flowAlias}/executions/flow")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addExecutionFlow(@PathParam("flowAlias") String flowAlias, Map<String, Object> data) {
        return run("CREATE", "AUTH_EXECUTION_FLOW", "flows/" + flowAlias + "/executions/flow", data, (session, entity) -> {
            // The parent is resolved first, so an unknown parent alias gives 404 before the new
            // alias is checked.
            AuthenticationFlowEntity parent = flowByAlias(session, entity, flowAlias);
            if (new AuthenticationFlowManager(session).getFlow(entity, (String) data.get("alias")) != null) {
                return ErrorResponseException.error("New flow alias name already exists", Response.Status.CONFLICT);
            }
            AuthenticationFlowRepresentation rep = new AuthenticationFlowRepresentation();
            rep.alias = (String) data.get("alias");
            rep.description = (String) data.get("description");
            rep.providerId = (String) data.get("type");
            // The subflow is created first, because the new execution links to it by its id.
            AuthenticationFlowEntity subflow = new RealmManager(session).createFlow(entity, rep);
            // Only a "form-flow" subflow takes an authenticator from "provider"; any other type
            // gets a null authenticator.
            addExecution(session, parent, "form-flow".equals(rep.providerId) ? (String) data.get("provider") : null, subflow.getId());
            return created(realm.getName() + "/authentication/flows/" + subflow.getId());
        });
    }

    /**
     * Appends an execution to a flow as DISABLED, with a priority 10 above the flow's current
     * maximum.
     */
    private static AuthenticationExecutionEntity addExecution(Session session, AuthenticationFlowEntity flow, String authenticator,
            String subflowId) {
        AuthenticationFlowRepresentation.AuthenticationExecutionExportRepresentation rep
                = new AuthenticationFlowRepresentation.AuthenticationExecutionExportRepresentation();
        rep.authenticator = authenticator;
        rep.requirement = "DISABLED";
        // For priorities 10, 20 and 35 the new execution gets 45; an empty flow gives 0 + 10 = 10.
        rep.priority = flow.getExecutions().stream().mapToInt(AuthenticationExecutionEntity::getPriority).max().orElse(0) + 10;
        return new RealmManager(session).addExecution(flow, rep, subflowId);
    }

    /** Adds an authenticator ({@code provider}) to a flow, disabled and last. */
    @POST
    @Path("/flows/{flowAlias}/executions/execution")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addExecutionToFlow(@PathParam("flowAlias") String flowAlias, Map<String, Object> data) {
        // The provider id is passed through as given and is not checked against the catalog here.
        return run("CREATE", "AUTH_EXECUTION", "flows/" + flowAlias + "/executions/execution", data, (session, entity) -> created(
                realm.getName() + "/authentication/executions/" + addExecution(session, flowByAlias(session, entity, flowAlias),
                        (String) data.get("provider"), null).getId()));
    }

    /** The executions of a flow and of its subflows, depth first, with their depth and index. */
    @GET
    @Path("/flows/{flowAlias}/executions")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public List<AuthenticationExecutionInfoRepresentation> getExecutions(@PathParam("flowAlias") String flowAlias) {
        // A single list is filled depth first by addExecutions, starting at level 0.
        return read((session, entity) -> {
            List<AuthenticationExecutionInfoRepresentation> result = new ArrayList<>();
            addExecutions(session, flowByAlias(session, entity, flowAlias), 0, result);
            return result;
        });
    }

    /**
     * Level is the nesting depth and index is the position within the execution's own flow. A
     * subflow's rows follow its own row at once: for a flow [A, S, D] where S holds [B, C], the
     * rows are A(0,0), S(0,1), B(1,0), C(1,1), D(0,2).
     */
    private static void addExecutions(Session session, AuthenticationFlowEntity flow, int level,
            List<AuthenticationExecutionInfoRepresentation> result) {
        List<AuthenticationExecutionEntity> executions = AuthenticationFlowManager.executions(flow);
        for (int index = 0; index < executions.size(); index++) {
            AuthenticationExecutionEntity execution = executions.get(index);
            AuthenticationExecutionInfoRepresentation rep = new AuthenticationExecutionInfoRepresentation();
            rep.id = execution.getId();
            rep.requirement = execution.getRequirement();
            rep.level = level;
            rep.index = index;
            rep.priority = execution.getPriority();
            rep.authenticationFlow = execution.isAuthenticatorFlow();
            rep.authenticationConfig = execution.getAuthenticatorConfig();
            // Every execution is offered the same four requirement choices.
            rep.requirementChoices = List.of("REQUIRED", "ALTERNATIVE", "DISABLED", "CONDITIONAL");
            rep.providerId = execution.getAuthenticator();
            // If the subflow row cannot be found, subflow stays null and the execution is
            // described like an authenticator.
            AuthenticationFlowEntity subflow = execution.isAuthenticatorFlow() ? session.find(AuthenticationFlowEntity.class,
                    execution.getFlowId()) : null;
            if (subflow != null) {
                rep.displayName = subflow.getAlias();
                rep.description = subflow.getDescription();
                rep.flowId = subflow.getId();
            } else {
                // Each execution does a linear scan of the authenticators catalog by id.
                JsonNode provider = StreamSupport.stream(AuthenticationFlowManager.catalog("authenticators").spliterator(), false)
                        .filter(node -> node.get("id").asText().equals(execution.getAuthenticator())).findFirst().orElse(null);
                // An authenticator missing from the catalog is shown under its raw id, with a null
                // description.
                rep.displayName = provider == null ? execution.getAuthenticator() : provider.get("displayName").asText();
                rep.description = provider == null ? null : provider.get("description").asText();
                // An execution counts as configurable when the configDescriptions catalog has a
                // key for its authenticator id.
                rep.configurable = AuthenticationFlowManager.catalog("configDescriptions").has(execution.getAuthenticator());
            }
            result.add(rep);
            if (subflow != null) {
                // The recursion stops at executions that have no subflow.
                addExecutions(session, subflow, level + 1, result);
            }
        }
    }

    /** Sets an execution's requirement (and a subflow's name and description). */
    @PUT
    @Path("/flows/{flowAlias}/executions")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateExecutions(@PathParam("flowAlias") String flowAlias, AuthenticationExecutionInfoRepresentation rep) {
        // The execution is found by rep.id within the realm; the flowAlias path segment is used
        // only in the event path.
        run("UPDATE", "AUTH_EXECUTION", "flows/" + flowAlias + "/executions", rep, (session, entity) -> {
            AuthenticationExecutionEntity execution = execution(session, entity, rep.id);
            // A null requirement keeps the current one.
            execution.setRequirement(rep.requirement == null ? execution.getRequirement() : rep.requirement);
            // A subflow is renamed only when displayName is given, and its description is then
            // replaced even if null.
            if (execution.isAuthenticatorFlow() && rep.displayName != null) {
                AuthenticationFlowEntity subflow = session.find(AuthenticationFlowEntity.class, execution.getFlowId());
                subflow.setAlias(rep.displayName);
                subflow.setDescription(rep.description);
            }
            return null;
        });
    }

    private static AuthenticationExecutionEntity execution(Session session, RealmEntity realm, String id) {
        AuthenticationExecutionEntity execution = session.find(AuthenticationExecutionEntity.class, id);
        // The realm is checked through the execution's parent flow.
        if (execution == null || !execution.getFlow().getRealm().getId().equals(realm.getId())) {
            throw new NotFoundException("Illegal execution");
        }
        return execution;
    }

    @GET
    @Path("/executions/{executionId}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public AuthenticationExecutionRepresentation getExecution(@PathParam("executionId") String executionId) {
        return read((session, entity) -> {
            AuthenticationExecutionEntity execution = execution(session, entity, executionId);
            AuthenticationExecutionRepresentation rep = new AuthenticationExecutionRepresentation();
            rep.id = execution.getId();
            rep.authenticator = execution.getAuthenticator();
            rep.authenticatorConfig = execution.getAuthenticatorConfig();
            rep.authenticatorFlow = execution.isAuthenticatorFlow();
            // flowId is the subflow an execution runs, while parentFlow is the flow that contains
            // it.
            rep.flowId = execution.getFlowId();
            rep.parentFlow = execution.getFlow().getId();
            rep.requirement = execution.getRequirement();
            rep.priority = execution.getPriority();
            return rep;
        });
    }

    @POST
    @Path("/executions")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addExecution(AuthenticationExecutionRepresentation execution) {
        return run("CREATE", "AUTH_EXECUTION", "executions", execution, (session, entity) -> {
            // parentFlow must be a flow id in this realm (404 otherwise). flowId is used only when
            // authenticatorFlow is exactly TRUE, so null counts as false.
            AuthenticationExecutionEntity added = addExecution(session, flow(session, entity, execution.parentFlow),
                    execution.authenticator, Boolean.TRUE.equals(execution.authenticatorFlow) ? execution.flowId : null);
            // The execution is created DISABLED and last, then the requirement and priority from
            // the request override those defaults when present.
            added.setRequirement(execution.requirement == null ? added.getRequirement() : execution.requirement);
            added.setPriority(execution.priority == null ? added.getPriority() : execution.priority);
            return created(realm.getName() + "/authentication/executions/" + added.getId());
        });
    }

    @POST
    @Path("/executions/{executionId}/raise-priority")
    @NoCache
    public void raisePriority(@PathParam("executionId") String execution) {
        // A step of -1 moves the execution one place earlier in the flow's order, and +1 in
        // lowerPriority moves it one place later.
        move(execution, -1);
    }

    @POST
    @Path("/executions/{executionId}/lower-priority")
    @NoCache
    public void lowerPriority(@PathParam("executionId") String execution) {
        move(execution, 1);
    }

    /** Swaps the priorities of an execution and its neighbour in the flow's order. */
    private void move(String id, int step) {
        run("UPDATE", "AUTH_EXECUTION", "executions/" + id, null, (session, entity) -> {
            AuthenticationExecutionEntity execution = execution(session, entity, id);
            List<AuthenticationExecutionEntity> executions = AuthenticationFlowManager.executions(execution.getFlow());
            // indexOf finds the execution because the list and the lookup come from the same
            // session, so they share the same entity instances.
            int index = executions.indexOf(execution) + step;
            // At either end of the list nothing changes, but the update event is still recorded.
            if (index >= 0 && index < executions.size()) {
                AuthenticationExecutionEntity other = executions.get(index);
                // With distinct priorities they are swapped: execution 30 and neighbour 20 become
                // 20 and 30. When they are equal, a plain swap would change nothing, so the
                // execution gets the neighbour's priority minus step.
                int priority = other.getPriority() == execution.getPriority() ? other.getPriority() - step : other.getPriority();
                other.setPriority(execution.getPriority());
                execution.setPriority(priority);
            }
            return null;
        });
    }

    @DELETE
    @Path("/executions/{executionId}")
    @NoCache
    public void removeExecution(@PathParam("executionId") String execution) {
        run("DELETE", "AUTH_EXECUTION", "executions/" + execution, null, (session, entity) -> {
            AuthenticationExecutionEntity removed = execution(session, entity, execution);
            // Executions of a built-in flow cannot be removed (400).
            if (removed.getFlow().isBuiltIn()) {
                throw new BadRequestException("It is illegal to remove execution from a built in flow");
            }
            new AuthenticationFlowManager(session).removeExecution(removed);
            return null;
        });
    }

    /** Gives an execution a new authenticator config. */
    @POST
    @Path("/executions/{executionId}/config")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response newExecutionConfig(@PathParam("executionId") String execution, AuthenticatorConfigRepresentation json) {
        return run("CREATE", "AUTHENTICATOR_CONFIG", "executions/" + execution + "/config", json, (session, entity) -> {
            AuthenticationExecutionEntity target = execution(session, entity, execution);
            // Each call creates a new config and points the execution at it; any previous config
            // id is replaced on the execution, not deleted.
            String id = createConfig(session, entity, json);
            target.setAuthenticatorConfig(id);
            return created(realm.getName() + "/authentication/config/" + id);
        });
    }

    /**
     * Persists a new config for the realm with a generated id, ignoring any id in the request; a
     * null config map is stored as empty.
     */
    private static String createConfig(Session session, RealmEntity realm, AuthenticatorConfigRepresentation rep) {
        AuthenticatorConfigEntity config = new AuthenticatorConfigEntity();
        config.setId(KeycloakModelUtils.generateId());
        config.setRealm(realm);
        config.setAlias(rep.alias);
        config.getConfig().putAll(Objects.requireNonNullElse(rep.config, Map.of()));
        session.persist(config);
        return config.getId();
    }

    @GET
    @Path("/executions/{executionId}/config/{id}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public AuthenticatorConfigRepresentation getAuthenticatorConfig(@PathParam("executionId") String execution, @PathParam("id") String id) {
        // The executionId segment is ignored, and the config is looked up by its id within the
        // realm.
        return getAuthenticatorConfig(id);
    }

    @GET
    @Path("/unregistered-required-actions")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<Map<String, String>> getUnregisteredRequiredActions() {
        // The registered provider ids are read in their own transaction, then the catalog's
        // required actions are filtered against them by providerId.
        List<String> registered = read((session, entity) -> requiredActions(session, entity).stream()
                .map(RequiredActionProviderEntity::getProviderId).toList());
        return catalog("requiredActions", new TypeReference<List<Map<String, String>>>() { }).stream()
                .filter(action -> !registered.contains(action.get("providerId")));
    }

    /**
     * The list is ordered by priority and then by name; moveRequiredAction depends on that order
     * for positions.
     */
    private static List<RequiredActionProviderEntity> requiredActions(Session session, RealmEntity realm) {
        return session.createQuery("from RequiredActionProviderEntity where realm = :realm order by priority, name",
                RequiredActionProviderEntity.class).setParameter("realm", realm).list();
    }

    /** Registers a required action ({@code providerId}, {@code name}), enabled and last. */
    @POST
    @Path("/register-required-action")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public void registerRequiredAction(Map<String, String> data) {
        // Validation runs before the write transaction opens. A providerId that is absent from the
        // catalog or already registered gives 400, as does a null body.
        if (data == null || getUnregisteredRequiredActions().noneMatch(action -> action.get("providerId").equals(data.get("providerId")))) {
            throw new BadRequestException("No unregistered required action " + (data == null ? null : data.get("providerId")));
        }
        run("CREATE", "REQUIRED_ACTION", "register-required-action", data, (session, entity) -> {
            RequiredActionProviderEntity action = new RequiredActionProviderEntity();
            action.setId(KeycloakModelUtils.generateId());
            action.setRealm(entity);
            // The alias is set to the providerId, so later alias lookups for this action use the
            // provider id.
            action.setAlias(data.get("providerId"));
            action.setProviderId(data.get("providerId"));
            action.setName(data.get("name"));
            action.setEnabled(true);
            // The new action goes last, at the highest priority plus 10, or at 10 when there are
            // none.
            action.setPriority(requiredActions(session, entity).stream().mapToInt(RequiredActionProviderEntity::getPriority).max()
                    .orElse(0) + 10);
            session.persist(action);
            return null;
        });
    }

    private static RequiredActionProviderRepresentation toRepresentation(RequiredActionProviderEntity action) {
        RequiredActionProviderRepresentation rep = new RequiredActionProviderRepresentation();
        rep.alias = action.getAlias();
        rep.name = action.getName();
        rep.providerId = action.getProviderId();
        rep.enabled = action.isEnabled();
        rep.defaultAction = action.isDefaultAction();
        rep.priority = action.getPriority();
        // The config is always empty here; the stored config is served by getRequiredActionConfig.
        rep.config = Map.of();
        return rep;
    }

    @GET
    @Path("/required-actions")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<RequiredActionProviderRepresentation> getRequiredActions() {
        return read((session, entity) -> requiredActions(session, entity).stream().map(AuthenticationManagementResource::toRepresentation)
                .toList()).stream();
    }

    private static RequiredActionProviderEntity requiredAction(Session session, RealmEntity realm, String alias) {
        // Linear search by alias over the realm's ordered list; the first match wins.
        return requiredActions(session, realm).stream().filter(action -> action.getAlias().equals(alias)).findFirst()
                .orElseThrow(() -> new NotFoundException("Failed to find required action"));
    }

    @GET
    @Path("/required-actions/{alias}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public RequiredActionProviderRepresentation getRequiredAction(@PathParam("alias") String alias) {
        return read((session, entity) -> toRepresentation(requiredAction(session, entity, alias)));
    }

    @PUT
    @Path("/required-actions/{alias}")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateRequiredAction(@PathParam("alias") String alias, RequiredActionProviderRepresentation rep) {
        run("UPDATE", "REQUIRED_ACTION", "required-actions/" + alias, rep, (session, entity) -> {
            RequiredActionProviderEntity action = requiredAction(session, entity, alias);
            // Each null field in the request keeps its current value.
            action.setName(rep.name == null ? action.getName() : rep.name);
            action.setEnabled(rep.enabled == null ? action.isEnabled() : rep.enabled);
            action.setDefaultAction(rep.defaultAction == null ? action.isDefaultAction() : rep.defaultAction);
            action.setPriority(rep.priority == null ? action.getPriority() : rep.priority);
            return null;
        });
    }

    @DELETE
    @Path("/required-actions/{alias}")
    @NoCache
    public void removeRequiredAction(@PathParam("alias") String alias) {
        run("DELETE", "REQUIRED_ACTION", "required-actions/" + alias, null, (session, entity) -> {
            session.remove(requiredAction(session, entity, alias));
            return null;
        });
    }

    @POST
    @Path("/required-actions/{alias}/raise-priority")
    @NoCache
    public void raiseRequiredActionPriority(@PathParam("alias") String alias) {
        moveRequiredAction(alias, -1);
    }

    @POST
    @Path("/required-actions/{alias}/lower-priority")
    @NoCache
    public void lowerRequiredActionPriority(@PathParam("alias") String alias) {
        moveRequiredAction(alias, 1);
    }

    private void moveRequiredAction(String alias, int step) {
        run("UPDATE", "REQUIRED_ACTION", "required-actions/" + alias, null, (session, entity) -> {
            // The list is copied into an ArrayList so it can be reordered freely.
            List<RequiredActionProviderEntity> actions = new ArrayList<>(requiredActions(session, entity));
            RequiredActionProviderEntity action = requiredAction(session, entity, alias);
            // requiredAction runs the query again, but within one session it returns the same
            // instances, so indexOf finds the action.
            int index = actions.indexOf(action);
            // At either end of the list nothing changes, but the update event is still recorded.
            if (index + step >= 0 && index + step < actions.size()) {
                actions.remove(index);
                actions.add(index + step, action);
                // Every action is renumbered 10, 20, 30…, which also removes gaps and ties. For [a
                // 10, b 20, c 30], raising c gives [a, c, b] with priorities 10, 20, 30.
                for (int i = 0; i < actions.size(); i++) {
                    actions.get(i).setPriority((i + 1) * 10);
                }
            }
            return null;
        });
    }

    @GET
    @Path("/required-actions/{alias}/config-description")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public RequiredActionConfigInfoRepresentation getRequiredActionConfigDescription(@PathParam("alias") String alias) {
        // Called only to get a 404 for an unknown alias; the description always has no properties.
        getRequiredAction(alias);
        RequiredActionConfigInfoRepresentation rep = new RequiredActionConfigInfoRepresentation();
        rep.properties = List.of();
        return rep;
    }

    /** A required action's config, kept as a realm attribute. */
    @GET
    @Path("/required-actions/{alias}/config")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public RequiredActionConfigRepresentation getRequiredActionConfig(@PathParam("alias") String alias) {
        return read((session, entity) -> {
            // Called only for the 404 on an unknown alias.
            requiredAction(session, entity, alias);
            RequiredActionConfigRepresentation rep = new RequiredActionConfigRepresentation();
            // The stored JSON is parsed into a map, and a missing attribute gives an empty map.
            rep.config = entity.getAttributes().stream().filter(attribute -> attribute.getName().equals(REQUIRED_ACTION_CONFIG + alias))
                    .findFirst().map(attribute -> JsonSerialization.readValue(attribute.getValue(), Map.class)).orElse(Map.of());
            return rep;
        });
    }

    @PUT
    @Path("/required-actions/{alias}/config")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateRequiredActionConfig(@PathParam("alias") String alias, RequiredActionConfigRepresentation rep) {
        run("UPDATE", "REQUIRED_ACTION_CONFIG", "required-actions/" + alias + "/config", rep, (session, entity) -> {
            requiredAction(session, entity, alias);
            // setRows receives the realm's attributes, the single name and JSON value to store,
            // how to read a row's name and set its value, and a factory for a new attribute bound
            // to this realm.
            KeycloakModelUtils.setRows(session, entity.getAttributes(), Map.of(REQUIRED_ACTION_CONFIG + alias,
                    JsonSerialization.writeValueAsString(rep.config)), RealmAttributeEntity::getName, RealmAttributeEntity::setValue, name -> {
                        RealmAttributeEntity attribute = new RealmAttributeEntity();
                        attribute.setRealm(entity);
                        attribute.setName(name);
                        return attribute;
                    });
            return null;
        });
    }

    @DELETE
    @Path("/required-actions/{alias}/config")
    @NoCache
    public void removeRequiredActionConfig(@PathParam("alias") String alias) {
        run("DELETE", "REQUIRED_ACTION_CONFIG", "required-actions/" + alias + "/config", null, (session, entity) -> {
            requiredAction(session, entity, alias);
            // removeIf with remove both deletes the matching row in the session and drops it from
            // the realm's collection. The && short-circuit means only rows with the matching name
            // are removed.
            entity.getAttributes().removeIf(attribute -> attribute.getName().equals(REQUIRED_ACTION_CONFIG + alias)
                    && remove(session, attribute));
            return null;
        });
    }

    /**
     * Always returns true so that the deletion can sit inside a removeIf predicate.
     */
    private static boolean remove(Session session, Object entity) {
        session.remove(entity);
        return true;
    }

    @GET
    @Path("/config-description/{providerId}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public AuthenticatorConfigInfoRepresentation getAuthenticatorConfigDescription(@PathParam("providerId") String providerId) {
        // The description is looked up by provider id as a key in the configDescriptions catalog.
        JsonNode description = AuthenticationFlowManager.catalog("configDescriptions").get(providerId);
        if (description == null) {
            throw new NotFoundException("Could not find authenticator provider");
        }
        AuthenticatorConfigInfoRepresentation rep = JsonSerialization.mapper.convertValue(description, AuthenticatorConfigInfoRepresentation.class);
        // The providerId in the result is taken from the path parameter.
        rep.providerId = providerId;
        return rep;
    }

    @GET
    @Path("/per-client-config-description")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, List<ConfigPropertyRepresentation>> getPerClientConfigDescription() {
        // The whole catalog section is converted by Jackson into a map of property lists.
        return JsonSerialization.mapper.convertValue(AuthenticationFlowManager.catalog("clientConfigDescriptions"), new TypeReference<>() { });
    }

    @POST
    @Path("/config")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createAuthenticatorConfig(AuthenticatorConfigRepresentation rep) {
        // The new config is not attached to any execution; newExecutionConfig is the endpoint that
        // links a config.
        return run("CREATE", "AUTHENTICATOR_CONFIG", "config", rep, (session, entity) -> created(realm.getName()
                + "/authentication/config/" + createConfig(session, entity, rep)));
    }

    private static AuthenticatorConfigEntity config(Session session, RealmEntity realm, String id) {
        AuthenticatorConfigEntity config = session.find(AuthenticatorConfigEntity.class, id);
        // A config that belongs to another realm gets the same 404 as a missing one.
        if (config == null || !config.getRealm().getId().equals(realm.getId())) {
            throw new NotFoundException("Could not find authenticator config");
        }
        return config;
    }

    @GET
    @Path("/config/{id}")
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public AuthenticatorConfigRepresentation getAuthenticatorConfig(@PathParam("id") String id) {
        return read((session, entity) -> {
            AuthenticatorConfigEntity config = config(session, entity, id);
            AuthenticatorConfigRepresentation rep = new AuthenticatorConfigRepresentation();
            rep.id = config.getId();
            rep.alias = config.getAlias();
            // The config map is copied, so the response does not hold the entity's map once the
            // transaction ends.
            rep.config = new HashMap<>(config.getConfig());
            return rep;
        });
    }

    @DELETE
    @Path("/config/{id}")
    @NoCache
    public void removeAuthenticatorConfig(@PathParam("id") String id) {
        run("DELETE", "AUTHENTICATOR_CONFIG", "config/" + id, null, (session, entity) -> {
            // Executions that point at this config id are unlinked before the config is removed,
            // so none is left referring to a deleted config.
            session.createQuery("from AuthenticationExecutionEntity where authenticatorConfig = :id", AuthenticationExecutionEntity.class)
                    .setParameter("id", id).getResultStream().forEach(execution -> execution.setAuthenticatorConfig(null));
            session.remove(config(session, entity, id));
            return null;
        });
    }

    @PUT
    @Path("/config/{id}")
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateAuthenticatorConfig(@PathParam("id") String id, AuthenticatorConfigRepresentation rep) {
        run("UPDATE", "AUTHENTICATOR_CONFIG", "config/" + id, rep, (session, entity) -> {
            AuthenticatorConfigEntity config = config(session, entity, id);
            // A null alias keeps the current one, but the config map is replaced as a whole, and a
            // null map empties it.
            config.setAlias(rep.alias == null ? config.getAlias() : rep.alias);
            config.getConfig().clear();
            config.getConfig().putAll(Objects.requireNonNullElse(rep.config, Map.of()));
            return null;
        });
    }
}
