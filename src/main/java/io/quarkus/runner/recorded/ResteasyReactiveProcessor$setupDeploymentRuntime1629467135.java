/*
 * Connects the REST deployment stored under proxykey988 to request handling at startup, so it must
 * run after the task that stores that key. deploy_0 builds a runtime configuration from
 * quarkus.http and quarkus.rest, registers it in a map keyed by RuntimeConfiguration.class, and
 * configures the deployment's handlers with that map. It then derives the initial handler and
 * stores it under proxykey989. From that handler it builds a failure handler, stored under
 * proxykey990, and a request handler, stored under proxykey991.
 */
package io.quarkus.runner.recorded;

import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveRecorder;
import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveRuntimeRecorder;
import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveServerRuntimeConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.smallrye.config.SmallRyeConfig;

import java.util.HashMap;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.resteasy.reactive.server.spi.RuntimeConfiguration;

public class ResteasyReactiveProcessor$setupDeploymentRuntime1629467135 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ResteasyReactiveProcessor.setupDeploymentRuntime");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpConfig.class,
                "quarkus.http");
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ResteasyReactiveServerRuntimeConfig.class, "quarkus.rest");
        ResteasyReactiveRuntimeRecorder runtimeRecorder = new ResteasyReactiveRuntimeRecorder((VertxHttpConfig) config);
        HashMap runtimeConfigMap = new HashMap();
        // The map is keyed by class so that configureHandlers can find the runtime configuration
        // by its type; the map has to be filled before that call.
        runtimeConfigMap.put(RuntimeConfiguration.class, runtimeRecorder.runtimeConfiguration(
                (RuntimeValue) context.getValue("proxykey988"), (ResteasyReactiveServerRuntimeConfig) config2));
        runtimeRecorder.configureHandlers((RuntimeValue) context.getValue("proxykey988"), runtimeConfigMap);
        ResteasyReactiveRecorder recorder = new ResteasyReactiveRecorder();
        {
            // proxykey989 is written here, before the two reads below, so these three blocks must
            // stay in this order.
            context.putValue("proxykey989", recorder.restInitialHandler((RuntimeValue) context.getValue("proxykey988")));
        }
        {
            context.putValue("proxykey990", recorder.failureHandler((RuntimeValue) context.getValue("proxykey989"),
                    true, true, true, true));
        }
        {
            context.putValue("proxykey991", recorder.handler((RuntimeValue) context.getValue("proxykey989")));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
