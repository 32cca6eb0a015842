/*
 * Static step that must run after initializeContainer, because it reads the container stored under
 * "proxykey142". It passes that container, with a single listener taken from "proxykey112", to
 * initBeanContainer and stores the result under "proxykey144".
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.ArrayList;

public class ArcProcessor$notifyBeanContainerListeners1304312071 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ArcProcessor.notifyBeanContainerListeners");
        try {
            deploy_0(context, $quarkus$createArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) throws Exception {
        ArcRecorder recorder = new ArcRecorder();
        ArrayList listeners = new ArrayList();
        listeners.add(context.getValue("proxykey112"));
        {
            context.putValue("proxykey144", recorder.initBeanContainer((ArcContainer) context.getValue("proxykey142"), listeners));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
