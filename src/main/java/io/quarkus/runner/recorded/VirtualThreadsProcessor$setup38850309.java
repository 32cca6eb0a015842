/*
 * Configures virtual threads from the quarkus.virtual-threads mapping, then stores the recorder's
 * current supplier as proxykey68. The runtime bean step wraps that value into proxykey125, so this
 * task must run before that step.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.virtual.threads.VirtualThreadsConfig;
import io.quarkus.virtual.threads.VirtualThreadsRecorder;
import io.smallrye.config.SmallRyeConfig;

import org.eclipse.microprofile.config.ConfigProvider;

public class VirtualThreadsProcessor$setup38850309 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VirtualThreadsProcessor.setup");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        VirtualThreadsRecorder recorder = new VirtualThreadsRecorder();
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VirtualThreadsConfig.class,
                "quarkus.virtual-threads");
        // setupVirtualThreads runs before getCurrentSupplier, so the supplier is read only after
        // the recorder has received its config, the shutdown context and the launch mode.
        recorder.setupVirtualThreads((VirtualThreadsConfig) config,
                (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                LaunchMode.valueOf("NORMAL"));

        {
            // The same recorder instance is used for both calls, so the supplier comes from the
            // recorder that was just set up.
            context.putValue("proxykey68",
                    recorder.getCurrentSupplier());
        }

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
