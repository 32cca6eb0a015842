/*
 * Configures Vert.x at startup from quarkus.vertx and quarkus.thread-pool and publishes the
 * results for later tasks. The value returned by configureVertx goes under proxykey81, and the
 * recorder's main and boss suppliers go under proxykey84 and proxykey85. The router
 * preinitialization task reads proxykey81 as a Supplier, so this task must run before it. The
 * ShutdownContext and the ExecutorService under proxykey78 are both taken from the StartupContext.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.smallrye.config.SmallRyeConfig;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxCoreProcessor$build1282460425 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxCoreProcessor.build");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxConfiguration.class,
                "quarkus.vertx");
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(ThreadPoolConfig.class,
                "quarkus.thread-pool");
        VertxCoreRecorder recorder = new VertxCoreRecorder();
        {
            // The launch mode is fixed to NORMAL and the list argument is empty. The two suppliers
            // below are fetched afterwards from the same recorder.
            context.putValue("proxykey81", recorder.configureVertx((VertxConfiguration) config,
                    (ThreadPoolConfig) config2,
                    LaunchMode.valueOf("NORMAL"),
                    (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                    new ArrayList(),
                    (ExecutorService) context.getValue("proxykey78")));
        }
        {
            context.putValue("proxykey84", recorder.mainSupplier());
        }
        {
            context.putValue("proxykey85", recorder.bossSupplier());
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
