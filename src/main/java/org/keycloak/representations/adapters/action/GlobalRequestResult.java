package org.keycloak.representations.adapters.action;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a request sent to the clients' admin URLs: the URLs that answered, and those that failed.
 */
public class GlobalRequestResult {

    public List<String> successRequests = new ArrayList<>();
    public List<String> failedRequests = new ArrayList<>();
}
