/*
 * Creates the HTTP router at startup, and a Mutiny router on top of it. deploy_0 builds the HTTP
 * recorder the same way the router initialization task does. It passes the Supplier that the
 * Vert.x build task stored under proxykey81 to initializeRouter and stores the result under
 * proxykey90. It then reads that value straight back to create the Mutiny router, stored under
 * proxykey91. The task that adds the REST route reads proxykey90 later.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.quarkus.vertx.http.runtime.management.ManagementConfig;
import io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig;
import io.smallrye.config.SmallRyeConfig;

import java.util.function.Supplier;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxHttpProcessor$preinitializeRouter1364888284 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.preinitializeRouter");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpBuildTimeConfig.class,
                "quarkus.http");
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ManagementInterfaceBuildTimeConfig.class, "quarkus.management");
        Object config3 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpConfig.class,
                "quarkus.http");
        Object config4 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(ManagementConfig.class,
                "quarkus.management");
        VertxHttpRecorder recorder = new VertxHttpRecorder((VertxHttpBuildTimeConfig) config,
                (ManagementInterfaceBuildTimeConfig) config2,
                new RuntimeValue(config3), new RuntimeValue(config4));

        {
            // The cast to Supplier relies on the Vert.x build task having stored its
            // configureVertx result under proxykey81 before this task runs.
            context.putValue("proxykey90", recorder.initializeRouter((Supplier) context.getValue("proxykey81")));
        }
        {
            // This read depends on the write just above it. Swapping the two blocks would pass
            // createMutinyRouter whatever proxykey90 held before this task ran.
            context.putValue("proxykey91", recorder.createMutinyRouter((RuntimeValue) context.getValue("proxykey90")));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
