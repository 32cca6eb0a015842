/*
 * Runs the Keycloak recorder's bootstrap step once at startup. It reads no configuration and
 * stores nothing in the StartupContext, so later tasks can only rely on its side effects.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import org.keycloak.quarkus.runtime.KeycloakRecorder;

public class KeycloakProcessor$bootstrap1466802233 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("KeycloakProcessor.bootstrap");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        KeycloakRecorder recorder = new KeycloakRecorder();
        recorder.bootstrap();
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
