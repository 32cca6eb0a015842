/*
 * Creates the execution context handler through the Vert.x core recorder and stores it under
 * proxykey58. Its single flag is fixed to true, and no configuration is read.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;

public class VertxCoreProcessor$createVertxContextHandlers1101738350 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxCoreProcessor.createVertxContextHandlers");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        VertxCoreRecorder recorder = new VertxCoreRecorder();
        {
            context.putValue("proxykey58", recorder.executionContextHandler(true));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
