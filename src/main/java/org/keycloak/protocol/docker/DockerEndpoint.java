package org.keycloak.protocol.docker;

public class DockerEndpoint {
}
