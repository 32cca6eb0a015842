package org.keycloak.storage.user;

/** The counts of a synchronization with a user storage: users added, updated, removed and failed. */
public class SynchronizationResult {

    public int added;
    public int updated;
    public int removed;
    public int failed;
    public String status;
}
