/*
 * Creates the default authentication failure handler through the REST recorder and stores it under
 * proxykey996 for later startup tasks. Both arguments are fixed, null and false, and no
 * configuration is read.
 */
package io.quarkus.runner.recorded;

import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class ResteasyReactiveProcessor$addDefaultAuthFailureHandler1043245066 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ResteasyReactiveProcessor.addDefaultAuthFailureHandler");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        ResteasyReactiveRecorder recorder = new ResteasyReactiveRecorder();
        {
            context.putValue("proxykey996", recorder.defaultAuthFailureHandler(null, false));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
