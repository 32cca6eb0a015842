/*
 * Applies database updates through the Keycloak recorder at startup, using the changelog resource
 * META-INF/jpa-changelog.xml. It reads no configuration and stores nothing in the StartupContext.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import org.keycloak.quarkus.runtime.KeycloakRecorder;

public class KeycloakProcessor$updateDatabase1180725512 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("KeycloakProcessor.updateDatabase");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        KeycloakRecorder recorder = new KeycloakRecorder();
        // The changelog is named as a resource path, so renaming or moving the file requires
        // changing this literal.
        recorder.updateDatabase("META-INF/jpa-changelog.xml");
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
