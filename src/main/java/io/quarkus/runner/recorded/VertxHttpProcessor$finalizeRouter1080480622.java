/*
 * Assembles the final HTTP router setup. It creates a graceful shutdown handler, builds three
 * filters from handlers already in the context, and calls VertxHttpRecorder.finalizeRouter with
 * them plus the bean container, the Vert.x supplier, the two router values and several
 * configuration mappings. The shutdown handler is stored as proxykey998 and then read back as a
 * finalizeRouter argument, so the order inside deploy_0 matters. The filter handlers come from
 * proxykey51 (the CORS task), proxykey990 and proxykey996.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.quarkus.vertx.http.runtime.filters.Filters;
import io.quarkus.vertx.http.runtime.filters.GracefulShutdownFilter;
import io.quarkus.vertx.http.runtime.management.ManagementConfig;
import io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig;
import io.smallrye.config.SmallRyeConfig;
import io.vertx.core.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxHttpProcessor$finalizeRouter1080480622 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.finalizeRouter");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        // quarkus.http is mapped twice, once to the build-time config type and once to the runtime
        // one. The same holds for quarkus.management below.
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpBuildTimeConfig.class,
                "quarkus.http");
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ManagementInterfaceBuildTimeConfig.class, "quarkus.management");
        Object config3 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpConfig.class,
                "quarkus.http");
        Object config4 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(ManagementConfig.class,
                "quarkus.management");
        // Only the runtime mappings are wrapped in RuntimeValue; the build-time ones are passed
        // directly.
        VertxHttpRecorder recorder = new VertxHttpRecorder((VertxHttpBuildTimeConfig) config,
                (ManagementInterfaceBuildTimeConfig) config2,
                new RuntimeValue(config3), new RuntimeValue(config4));

        {
            // The handler is stored before use because finalizeRouter reads it back from
            // proxykey998 as its GracefulShutdownFilter argument.
            context.putValue("proxykey998", recorder.createGracefulShutdownHandler());
        }

        // The capacity of 3 matches the three filters added below.
        List filtersList = new ArrayList<>(3);
        // Each SimpleFilter is set up through three setters: the failure-handler flag, the
        // handler, and the priority.
        Filters.SimpleFilter filter1 = new Filters.SimpleFilter();
        filter1.setFailureHandler(false);
        filter1.setHandler((Handler) context.getValue("proxykey51"));
        filter1.setPriority(300);
        filtersList.add(filter1);
        Filters.SimpleFilter filter2 = new Filters.SimpleFilter();
        filter2.setFailureHandler(true);
        filter2.setHandler((Handler) context.getValue("proxykey990"));
        // -2147483647 is Integer.MIN_VALUE + 1, the lowest of the three priorities (the others are
        // 300 for CORS and 199 for the third filter). This is also the only filter marked as a
        // failure handler.
        filter2.setPriority(-2147483647);
        filtersList.add(filter2);
        Filters.SimpleFilter filter3 = new Filters.SimpleFilter();
        filter3.setFailureHandler(false);
        filter3.setHandler((Handler) context.getValue("proxykey996"));
        filter3.setPriority(199);
        filtersList.add(filter3);

        List otherFilters = new ArrayList<>();
        Object liveReloadConfig = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(LiveReloadConfig.class,
                "quarkus.live-reload");
        // One empty Optional instance fills both Optional parameters of finalizeRouter.
        Optional emptyOptional = Optional.empty();
        // This zero-length array means no BooleanSupplier conditions are passed.
        BooleanSupplier[] suppliers = new BooleanSupplier[0];
        Object shutdownConfig = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(ShutdownConfig.class,
                "quarkus.shutdown");
        Object logBuild = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(LogBuildTimeConfig.class,
                "quarkus.log");
        List extraList = new ArrayList<>();
        // Arguments are positional and must line up with the recorder's parameter order; null and
        // the empty lists occupy the parameters this step leaves unset. proxykey78 is the executor
        // from ThreadPoolSetup, so that task must run first.
        recorder.finalizeRouter((BeanContainer) context.getValue("proxykey144"),
                null,
                filtersList,
                otherFilters,
                (Supplier) context.getValue("proxykey81"),
                (LiveReloadConfig) liveReloadConfig,
                emptyOptional,
                (RuntimeValue) context.getValue("proxykey90"),
                (RuntimeValue) context.getValue("proxykey91"),
                null,
                null,
                "/",
                "/",
                LaunchMode.valueOf("NORMAL"),
                suppliers,
                (Handler) context.getValue("proxykey88"),
                (GracefulShutdownFilter) context.getValue("proxykey998"),
                (ShutdownConfig) shutdownConfig,
                (Executor) context.getValue("proxykey78"),
                (LogBuildTimeConfig) logBuild,
                null,
                null,
                extraList,
                emptyOptional);

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
