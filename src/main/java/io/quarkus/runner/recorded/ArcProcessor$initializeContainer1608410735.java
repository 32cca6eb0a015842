/*
 * Static step that creates the ArC container from the shutdown context and the value stored under
 * "proxykey50". It stores the container under "proxykey142".
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class ArcProcessor$initializeContainer1608410735 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ArcProcessor.initializeContainer");
        try {
            deploy_0(context, $quarkus$createArray());
        } catch (Exception e) {
            // Checked exceptions are wrapped, so the RuntimeException handler in ApplicationImpl's
            // static initialiser catches them.
            throw new RuntimeException(e);
        }
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) throws Exception {
        ArcRecorder recorder = new ArcRecorder();
        {
            context.putValue("proxykey142", recorder.initContainer(
                    (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                    (RuntimeValue) context.getValue("proxykey50"),
                    false));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
