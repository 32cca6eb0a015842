/*
 * Configures Vert.x with the supplier stored under proxykey81, then forces it to start and stores
 * the result of forceStart under proxykey116. configureVertx receives two empty lists, an empty
 * map, the NORMAL launch mode and the shutdown context.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.runtime.VertxEventBusConsumerRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Supplier;

public class VertxProcessor$build1689596782 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxProcessor.build");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        VertxEventBusConsumerRecorder recorder = new VertxEventBusConsumerRecorder();

        {
            recorder.configureVertx((Supplier) context.getValue("proxykey81"),
                    new ArrayList(),
                    LaunchMode.valueOf("NORMAL"),
                    (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                    new HashMap(),
                    new ArrayList());
        }

        {
            // forceStart runs after configureVertx in the same method and receives the same
            // proxykey81 supplier.
            context.putValue("proxykey116",
                    recorder.forceStart((Supplier) context.getValue("proxykey81")));
        }

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
