/*
 * Lists a user's password and OTP credentials by type, and lets the user relabel or delete them.
 * Each endpoint runs through AccountRestService.run, which authenticates the bearer token, checks
 * account roles and supplies the Caller. Listing needs view-profile or manage-account, and changes
 * need manage-account. The credential helper finds a credential by id only among the user's
 * password and OTP credentials, so any other id gives 404.
 */
package org.keycloak.services.resources.account;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.jboss.resteasy.reactive.NoCache;
import org.keycloak.models.jpa.entities.CredentialEntity;
import org.keycloak.services.managers.AuthenticationProcessor;
import org.keycloak.services.managers.UserManager;
import org.keycloak.services.resources.account.AccountRestService.Caller;
import org.keycloak.util.JsonSerialization;

/** The user's credentials, per type: listed, labelled and removed. */
public class AccountCredentialResource {

    /** A credential type: how it is set up, whether it may be removed, and the user's credentials of it. */
    public static class CredentialContainer {

        public String type;
        public String category;
        public String displayName;
        public String helptext;
        public String iconCssClass;
        /**
         * A required-action name, set only for OTP; null for password.
         */
        public String createAction;
        /**
         * Set only for password, to UserManager.UPDATE_PASSWORD; null for OTP.
         */
        public String updateAction;
        /**
         * False for password and true for OTP, which matches the refusal in removeCredential.
         */
        public boolean removeable;
        /**
         * Null when user credentials are not requested; otherwise one map per credential, holding
         * its representation under the key credential.
         */
        public List<Map<String, Object>> userCredentialMetadatas;
    }

    /**
     * The parent service; its run method authenticates each call and provides the Caller.
     */
    private final AccountRestService account;

    public AccountCredentialResource(AccountRestService account) {
        this.account = account;
    }

    @GET
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    public Stream<CredentialContainer> credentialTypes(@QueryParam("type") String type, @QueryParam("user-credentials") Boolean userCredentials) {
        // Types are listed in a fixed order, password then OTP, and a type filter matching neither
        // gives an empty result. The result is collected into a list inside the job, and only that
        // list is streamed to the response.
        return account.run(caller -> Stream.of(UserManager.PASSWORD, AuthenticationProcessor.OTP)
                .filter(name -> type == null || type.equals(name)).map(name -> {
                    boolean password = UserManager.PASSWORD.equals(name);
                    CredentialContainer container = new CredentialContainer();
                    container.type = name;
                    container.category = password ? "basic-authentication" : "two-factor";
                    // Display name and help text are message keys formed from the type, for
                    // example password-display-name.
                    container.displayName = name + "-display-name";
                    container.helptext = name + "-help-text";
                    container.iconCssClass = password ? "kcAuthenticatorPasswordClass" : "kcAuthenticatorOTPClass";
                    container.createAction = password ? null : "CONFIGURE_TOTP";
                    container.updateAction = password ? UserManager.UPDATE_PASSWORD : null;
                    container.removeable = !password;
                    // A missing or true user-credentials parameter includes the credentials; only
                    // an explicit false leaves them out.
                    if (!Boolean.FALSE.equals(userCredentials)) {
                        container.userCredentialMetadatas = new UserManager(caller.session()).getCredentials(caller.user(), name).stream()
                                .map(credential -> Map.<String, Object>of("credential", UserManager.toRepresentation(credential))).toList();
                    }
                    return container;
                }).toList(), "view-profile", "manage-account").stream();
    }

    private static CredentialEntity credential(Caller caller, String credentialId) {
        return new UserManager(caller.session()).getCredentials(caller.user(), UserManager.PASSWORD, AuthenticationProcessor.OTP).stream()
                .filter(credential -> credential.getId().equals(credentialId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Credential not found"));
    }

    @DELETE
    @NoCache
    @Path("{credentialId}")
    public void removeCredential(@PathParam("credentialId") String credentialId) {
        account.run(caller -> {
            CredentialEntity credential = credential(caller, credentialId);
            // A password credential is refused with 400 before anything is removed.
            if (UserManager.PASSWORD.equals(credential.getType())) {
                throw new BadRequestException("Password credential can't be removed");
            }
            caller.session().remove(credential);
            // The event records the removed credential's type, read from the entity after removal.
            caller.event("REMOVE_CREDENTIAL", "account", Map.of("credential_type", credential.getType()));
            return null;
        }, "manage-account");
    }

    /** Sets a credential's label, sent as a JSON string or as plain text. */
    @PUT
    @Path("{credentialId}/label")
    @Consumes(MediaType.APPLICATION_JSON)
    public void setLabel(@PathParam("credentialId") String credentialId, String userLabel) {
        account.run(caller -> {
            // A body starting with a quote is parsed as a JSON string, so "Work phone" in quotes
            // becomes Work phone without them; any other body is stored exactly as sent.
            credential(caller, credentialId).setUserLabel(userLabel.startsWith("\"") ? JsonSerialization.readValue(userLabel, String.class)
                    : userLabel);
            return null;
        }, "manage-account");
    }
}
