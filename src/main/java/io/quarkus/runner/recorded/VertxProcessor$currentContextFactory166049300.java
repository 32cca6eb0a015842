/*
 * Asks a fresh VertxEventBusConsumerRecorder for its current context factory and stores the result
 * under proxykey50.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.runtime.VertxEventBusConsumerRecorder;

public class VertxProcessor$currentContextFactory166049300 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxProcessor.currentContextFactory");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        VertxEventBusConsumerRecorder recorder = new VertxEventBusConsumerRecorder();

        {
            context.putValue("proxykey50", recorder.currentContextFactory());
        }

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
