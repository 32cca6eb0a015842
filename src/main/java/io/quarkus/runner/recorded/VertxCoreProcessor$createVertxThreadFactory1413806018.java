/*
 * Creates a thread factory through the Vert.x core recorder for the NORMAL launch mode and stores
 * it under proxykey66. LaunchMode.valueOf resolves the constant by name and throws
 * IllegalArgumentException if the name is unknown.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;

public class VertxCoreProcessor$createVertxThreadFactory1413806018 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxCoreProcessor.createVertxThreadFactory");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        VertxCoreRecorder recorder = new VertxCoreRecorder();
        {
            context.putValue("proxykey66", recorder.createThreadFactory(LaunchMode.valueOf("NORMAL")));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
