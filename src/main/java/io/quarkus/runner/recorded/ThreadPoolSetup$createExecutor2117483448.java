/*
 * Builds the runtime executor from the quarkus.thread-pool configuration and publishes it as
 * proxykey78. setupRunTime receives the shutdown context, the NORMAL launch mode, the thread
 * factory from proxykey66 and the context handler from proxykey58, so those entries must be
 * present before this task runs.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.ExecutorRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.smallrye.config.SmallRyeConfig;

import java.util.concurrent.ThreadFactory;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.threads.ContextHandler;

public class ThreadPoolSetup$createExecutor2117483448 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ThreadPoolSetup.createExecutor");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        // Casting the global config to SmallRyeConfig gives access to getConfigMapping, which
        // binds the properties under the quarkus.thread-pool prefix to ThreadPoolConfig.
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(ThreadPoolConfig.class,
                "quarkus.thread-pool");
        ExecutorRecorder recorder = new ExecutorRecorder((ThreadPoolConfig) config);

        {
            // proxykey78 is read later as the Executor for finalizeRouter and, through
            // createFunction, as proxykey129 in the runtime bean step, so this task must run
            // before both. LaunchMode.valueOf resolves the enum by name and would throw
            // IllegalArgumentException for an unknown name.
            context.putValue("proxykey78",
                    recorder.setupRunTime(
                            (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                            LaunchMode.valueOf("NORMAL"),
                            (ThreadFactory) context.getValue("proxykey66"),
                            (ContextHandler) context.getValue("proxykey58")));
        }

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
