package org.keycloak.protocol.docker;

public class DockerV2LoginProtocolService {
}
