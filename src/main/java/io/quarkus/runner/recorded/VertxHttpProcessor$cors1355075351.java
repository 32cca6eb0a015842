/*
 * Builds the CORS handler from the quarkus.http runtime configuration and stores it under
 * proxykey51. finalizeRouter reads it there as the handler of its first filter, with priority 300.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.quarkus.vertx.http.runtime.cors.CORSRecorder;
import io.smallrye.config.SmallRyeConfig;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxHttpProcessor$cors1355075351 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.cors");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpConfig.class,
                "quarkus.http");
        CORSRecorder recorder = new CORSRecorder((VertxHttpConfig) config);

        {
            // corsHandler takes no arguments; all of its input comes from the VertxHttpConfig
            // given to the recorder's constructor.
            context.putValue("proxykey51", recorder.corsHandler());
        }

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
