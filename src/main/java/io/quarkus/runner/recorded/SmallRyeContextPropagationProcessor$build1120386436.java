/*
 * Creates the managed executor for context propagation from the ExecutorService stored under
 * proxykey78 and publishes it under proxykey83. The Vert.x build task reads the same key, so both
 * tasks receive the same executor object.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.smallrye.context.runtime.SmallRyeContextPropagationRecorder;

import java.util.concurrent.ExecutorService;

public class SmallRyeContextPropagationProcessor$build1120386436 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("SmallRyeContextPropagationProcessor.build");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        SmallRyeContextPropagationRecorder recorder = new SmallRyeContextPropagationRecorder();
        {
            context.putValue("proxykey83", recorder.initializeManagedExecutor((ExecutorService) context.getValue("proxykey78")));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
