/*
 * Static-init counterpart of the runtime bean step. It wraps the Supplier stored under proxykey97
 * with ArcRecorder.createFunction, stores it as proxykey123, and passes it under one bean
 * identifier to initStaticSupplierBeans along with an empty supplier map.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class SyntheticBeansProcessor$initStatic1190120725 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("SyntheticBeansProcessor.initStatic");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        ArcRecorder arcRecorder = new ArcRecorder();

        {
            context.putValue("proxykey123", arcRecorder.createFunction((Supplier) context.getValue("proxykey97")));
        }

        Map runtimeValues = new HashMap<>();
        runtimeValues.put(
                "io_quarkus_jackson_runtime_JacksonSupport_56c398dc3fd5ab91aef6017dac718758e82b45da",
                context.getValue("proxykey123"));

        // This map is left empty, so no bean in this step supplies a value through it.
        Map supplierValues = new HashMap<>();

        arcRecorder.initStaticSupplierBeans(runtimeValues, supplierValues);

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
