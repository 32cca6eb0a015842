/*
 * Runtime step that hands BlockingOperationRecorder.control a list holding only the Vert.x core
 * detector. In doStart it runs after the Vert.x build steps.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.BlockingOperationRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;

import java.util.ArrayList;

public class BlockingOperationControlBuildStep$blockingOP1281454394 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("BlockingOperationControlBuildStep.blockingOP");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        VertxCoreRecorder vertxCoreRecorder = new VertxCoreRecorder();
        ArrayList detectors = new ArrayList();
        detectors.add(vertxCoreRecorder.detector());
        BlockingOperationRecorder recorder = new BlockingOperationRecorder();
        recorder.control(detectors);
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
