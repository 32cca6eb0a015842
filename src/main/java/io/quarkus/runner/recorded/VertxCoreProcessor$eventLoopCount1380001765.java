/*
 * Computes the number of event loop threads from the quarkus.vertx mapping and stores the result
 * under proxykey60 for later tasks. A fresh recorder is created for this task, so only the value
 * placed in the context carries over to other tasks.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.smallrye.config.SmallRyeConfig;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxCoreProcessor$eventLoopCount1380001765 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxCoreProcessor.eventLoopCount");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxConfiguration.class,
                "quarkus.vertx");
        VertxCoreRecorder recorder = new VertxCoreRecorder();
        {
            context.putValue("proxykey60", recorder.calculateEventLoopThreads((VertxConfiguration) config));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
