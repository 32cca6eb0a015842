/*
 * Configures the Narayana transaction manager at startup from the quarkus.transaction-manager
 * mapping. deploy_0 creates one recorder and calls it in a fixed sequence. Shutdown handling is
 * registered first with the ShutdownContext from the StartupContext. Then the default properties
 * are set from an empty Properties, the transaction status manager is disabled, and the node name,
 * the default timeout and finally the whole config are applied.
 */
package io.quarkus.runner.recorded;

import io.quarkus.narayana.jta.runtime.NarayanaJtaRecorder;
import io.quarkus.narayana.jta.runtime.TransactionManagerConfiguration;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.smallrye.config.SmallRyeConfig;

import java.util.Properties;

import org.eclipse.microprofile.config.ConfigProvider;

public class NarayanaJtaProcessor$build1226391151 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("NarayanaJtaProcessor.build");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(TransactionManagerConfiguration.class, "quarkus.transaction-manager");
        NarayanaJtaRecorder recorder = new NarayanaJtaRecorder();
        recorder.handleShutdown((ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                (TransactionManagerConfiguration) config);
        // A new, empty Properties object is passed, so this task supplies no default properties of
        // its own.
        recorder.setDefaultProperties(new Properties());
        recorder.disableTransactionStatusManager();
        recorder.setNodeName((TransactionManagerConfiguration) config);
        recorder.setDefaultTimeout((TransactionManagerConfiguration) config);
        recorder.setConfig((TransactionManagerConfiguration) config);
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
