/*
 * Creates the basic authentication mechanism bean from the quarkus.http configuration and stores
 * it under proxykey72 for later startup tasks. deploy records the step name, and deploy_0 maps the
 * config and calls the recorder.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;
import io.smallrye.config.SmallRyeConfig;

import org.eclipse.microprofile.config.ConfigProvider;

public class HttpSecurityProcessor$initBasicAuth1549014290 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("HttpSecurityProcessor.initBasicAuth");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpConfig.class,
                "quarkus.http");
        HttpSecurityRecorder recorder = new HttpSecurityRecorder();
        {
            // The second argument is fixed to false here rather than read from configuration.
            context.putValue("proxykey72", recorder.basicAuthenticationMechanismBean((VertxHttpConfig) config, false));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
