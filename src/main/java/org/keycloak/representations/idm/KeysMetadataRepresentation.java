package org.keycloak.representations.idm;

import java.util.List;
import java.util.Map;

/**
 * A realm's keys: the active key of each algorithm, and each key with its provider and status.
 */
public class KeysMetadataRepresentation {

    public Map<String, String> active;
    public List<KeyMetadataRepresentation> keys;

    public static class KeyMetadataRepresentation {

        public String providerId;
        public long providerPriority;
        public String kid;
        public String status;
        public String type;
        public String algorithm;
        public String publicKey;
        public String certificate;
        public String use;
    }
}
