/*
 * Startup task for the Jackson support step: it names the step, creates a new
 * JacksonSupportRecorder, and stores its supplier for an empty Optional in the startup context
 * under proxykey97. Later steps read it from there. The recorded instances array is empty and
 * unused.
 */
package io.quarkus.runner.recorded;

import io.quarkus.jackson.runtime.JacksonSupportRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.Optional;

public class JacksonProcessor$jacksonSupport1826377427 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("JacksonProcessor.jacksonSupport");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        JacksonSupportRecorder recorder = new JacksonSupportRecorder();
        {
            context.putValue("proxykey97", recorder.supplier(Optional.empty()));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
