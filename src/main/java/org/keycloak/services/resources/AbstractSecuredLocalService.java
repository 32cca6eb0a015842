package org.keycloak.services.resources;

public abstract class AbstractSecuredLocalService {
}
