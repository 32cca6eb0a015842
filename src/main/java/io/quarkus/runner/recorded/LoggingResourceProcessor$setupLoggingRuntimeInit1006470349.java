/*
 * Initializes runtime logging at startup from three configuration mappings: console settings under
 * quarkus.console, and runtime and build-time log settings, both under quarkus.log. deploy_0 wraps
 * the console mapping in a RuntimeValue for the recorder's constructor. It passes the two log
 * mappings straight to initializeLogging, together with an empty set of discovered components, an
 * empty map, six empty lists and an empty Optional. Nothing is stored in the StartupContext, so
 * this task affects only the logging setup.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.console.ConsoleRuntimeConfig;
import io.quarkus.runtime.logging.DiscoveredLogComponents;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.logging.LogRuntimeConfig;
import io.quarkus.runtime.logging.LoggingSetupRecorder;
import io.smallrye.config.SmallRyeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import org.eclipse.microprofile.config.ConfigProvider;

public class LoggingResourceProcessor$setupLoggingRuntimeInit1006470349 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("LoggingResourceProcessor.setupLoggingRuntimeInit");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(ConsoleRuntimeConfig.class,
                "quarkus.console");
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(LogRuntimeConfig.class,
                "quarkus.log");
        Object config3 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(LogBuildTimeConfig.class,
                "quarkus.log");
        // The console config reaches the recorder only through this constructor, not through
        // initializeLogging.
        LoggingSetupRecorder recorder = new LoggingSetupRecorder(new RuntimeValue(config));
        {
            // The launch mode is resolved by name to NORMAL; LaunchMode.valueOf throws
            // IllegalArgumentException if the name does not match a constant. The null argument
            // and the false and true flags are passed exactly as written.
            recorder.initializeLogging((LogRuntimeConfig) config2,
                    (LogBuildTimeConfig) config3,
                    DiscoveredLogComponents.ofEmpty(),
                    new HashMap(),
                    false,
                    null,
                    new ArrayList(),
                    new ArrayList(),
                    new ArrayList(),
                    new ArrayList(),
                    new ArrayList(),
                    new ArrayList(),
                    new RuntimeValue(Optional.empty()),
                    LaunchMode.valueOf("NORMAL"),
                    true);
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
