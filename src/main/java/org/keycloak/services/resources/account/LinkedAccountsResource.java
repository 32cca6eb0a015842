/*
 * Serves the account API's view of the realm's identity providers: it lists them joined with the
 * user's federated identity links, builds a URL that starts linking one, and removes a link. Each
 * endpoint passes its work as a lambda to the shared AccountRestService, which supplies the Caller
 * (session, realm, user, user session), along with the role names listed after the lambda. The
 * providers helper runs a fresh query in every call. The built URL points at the realm's broker
 * link endpoint, which does the linking itself.
 */
package org.keycloak.services.resources.account;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import org.keycloak.models.jpa.entities.FederatedIdentityEntity;
import org.keycloak.models.jpa.entities.IdentityProviderEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.HttpRequests;
import org.keycloak.services.managers.BrokerManager;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.resources.account.AccountRestService.Caller;

/** The realm's identity providers as the user sees them: linked to the user's account or not. */
public class LinkedAccountsResource {

    /**
     * Provider ids that do not count as social; any other provider id sets an entry's "social"
     * flag to true.
     */
    private static final Set<String> NOT_SOCIAL = Set.of("oidc", "keycloak-oidc", "saml");

    private final AccountRestService account;

    public LinkedAccountsResource(AccountRestService account) {
        this.account = account;
    }

    /**
     * Loads every identity provider of the caller's realm sorted by alias, so the listing and its
     * paging follow a stable alias order.
     */
    private static List<IdentityProviderEntity> providers(Caller caller) {
        return caller.session().createQuery("from IdentityProviderEntity where realmId = :realm order by alias", IdentityProviderEntity.class)
                .setParameter("realm", caller.realm().getId()).list();
    }

    /** The providers, with whether the user is linked to each (filtered by {@code linked} and a search of the alias). */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response linkedAccounts(@QueryParam("linked") Boolean linked, @QueryParam("search") String search,
            @QueryParam("first") @DefaultValue("-1") Integer firstResult, @QueryParam("max") @DefaultValue("-1") Integer maxResults) {
        return account.run(caller -> {
            // The user's links are loaded once, and each provider then searches this list.
            List<FederatedIdentityEntity> links = new UserManager(caller.session()).getFederatedIdentities(caller.user());
            // Each provider becomes a map. The filter after it keeps entries whose connected flag
            // equals linked when linked is given, and whose alias contains search with every '*'
            // removed, so search "goo*" matches alias "google".
            List<Map<String, Object>> accounts = providers(caller).stream().map(provider -> {
                // A link matches when its identity provider equals the alias; the first match is
                // used, and null means not connected.
                FederatedIdentityEntity link = links.stream().filter(l -> l.getIdentityProvider().equals(provider.getAlias())).findFirst()
                        .orElse(null);
                // LinkedHashMap keeps the JSON fields in insertion order.
                Map<String, Object> rep = new LinkedHashMap<>();
                rep.put("connected", link != null);
                rep.put("social", !NOT_SOCIAL.contains(provider.getProviderId()));
                rep.put("providerAlias", provider.getAlias());
                // providerName carries the provider id, and displayName repeats the alias.
                rep.put("providerName", provider.getProviderId());
                rep.put("displayName", provider.getAlias());
                rep.put("linkedUsername", link == null ? null : link.getFederatedUsername());
                return rep;
            }).filter(rep -> (linked == null || linked.equals(rep.get("connected")))
                    && (search == null || ((String) rep.get("providerAlias")).contains(search.replace("*", "")))).toList();
            // Paging runs after filtering: a negative first counts as 0 and a negative max means
            // up to the end. With 5 entries, first=3 and max=10 give subList(3, 5); first=7 gives
            // subList(5, 5), an empty list, because both ends are clamped to the size.
            int first = Math.max(firstResult, 0);
            return Response.ok(accounts.subList(Math.min(first, accounts.size()), maxResults < 0 ? accounts.size()
                    : Math.min(accounts.size(), first + maxResults))).build();
        }, "view-profile", "manage-account");
    }

    /** The URL that starts linking the account to a provider (served by brokering), with its nonce and hash. */
    @GET
    @Path("/{providerAlias}")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public Response buildLinkedAccountURI(@PathParam("providerAlias") String providerAlias, @QueryParam("redirectUri") String redirectUri) {
        return account.run(caller -> {
            // An alias that is not among the realm's providers gets a 400 with this message key
            // before any nonce is made.
            if (providers(caller).stream().noneMatch(provider -> provider.getAlias().equals(providerAlias))) {
                return ErrorResponseException.error("missingIdentityProviderMessage", Response.Status.BAD_REQUEST);
            }
            // A new nonce is made on each call, and BrokerManager.linkHash binds it to the current
            // user session id, the client "account-console" and the alias.
            String nonce = KeycloakModelUtils.generateId();
            String hash = BrokerManager.linkHash(nonce, caller.userSession().id, "account-console", providerAlias);
            // The realm name and the alias fill the path template; redirect_uri is passed through
            // as given.
            String uri = UriBuilder.fromUri(HttpRequests.baseUrl()).path("realms/{realm}/broker/{provider}/link")
                    .queryParam("client_id", "account-console").queryParam("redirect_uri", redirectUri).queryParam("nonce", nonce)
                    .queryParam("hash", hash).build(caller.realm().getName(), providerAlias).toString();
            return Response.ok(Map.of("accountLinkUri", uri, "nonce", nonce, "hash", hash)).build();
        }, "manage-account");
    }

    /** Unlinks a provider, unless it is the user's only way to log in. */
    @DELETE
    @Path("/{providerAlias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeLinkedAccount(@PathParam("providerAlias") String providerAlias) {
        return account.run(caller -> {
            UserManager users = new UserManager(caller.session());
            List<FederatedIdentityEntity> links = users.getFederatedIdentities(caller.user());
            FederatedIdentityEntity link = links.stream().filter(l -> l.getIdentityProvider().equals(providerAlias)).findFirst().orElse(null);
            // The checks run in order: an unknown alias gives missingIdentityProviderMessage; no
            // link to it gives federatedIdentityNotActiveMessage; the user's only link with no
            // password credential gives federatedIdentityRemovingLastProviderMessage. One link and
            // no password is refused; one link plus a password is allowed.
            String error = providers(caller).stream().noneMatch(provider -> provider.getAlias().equals(providerAlias))
                    ? "missingIdentityProviderMessage" : link == null ? "federatedIdentityNotActiveMessage"
                    : links.size() == 1 && users.getCredentials(caller.user(), UserManager.PASSWORD).isEmpty()
                            ? "federatedIdentityRemovingLastProviderMessage" : null;
            if (error != null) {
                return ErrorResponseException.error(error, Response.Status.BAD_REQUEST);
            }
            // Here link is not null, because a missing link would have set an error above.
            caller.session().remove(link);
            caller.event("REMOVE_FEDERATED_IDENTITY", "account", Map.of("identity_provider", providerAlias));
            return Response.noContent().build();
        }, "manage-account", "manage-account-links");
    }
}
