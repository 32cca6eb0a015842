/*
 * Creates the cache initializer through the Keycloak recorder and stores it under proxykey108. The
 * recorder receives the ShutdownContext, which is read from the StartupContext under that class's
 * fully qualified name. Whatever that key holds when this task runs is what gets passed.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import org.keycloak.quarkus.runtime.KeycloakRecorder;

public class KeycloakProcessor$configureInfinispan1799546382 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("KeycloakProcessor.configureInfinispan");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        KeycloakRecorder recorder = new KeycloakRecorder();
        {
            context.putValue("proxykey108", recorder.createCacheInitializer(
                    (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext")));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
