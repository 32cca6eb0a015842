/*
 * Starts the transaction recovery service at startup for the single datasource named <default>.
 * deploy_0 builds two collections: a map from that datasource name to the config key
 * quarkus.datasource.jdbc.transactions, and a set marking the same name as having transaction
 * integration. It passes both, with the quarkus.transaction-manager mapping, to the recorder.
 */
package io.quarkus.runner.recorded;

import io.quarkus.narayana.jta.runtime.NarayanaJtaRecorder;
import io.quarkus.narayana.jta.runtime.TransactionManagerConfiguration;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.smallrye.config.SmallRyeConfig;

import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.microprofile.config.ConfigProvider;

public class NarayanaJtaProcessor$startRecoveryService1506347318 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("NarayanaJtaProcessor.startRecoveryService");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(TransactionManagerConfiguration.class, "quarkus.transaction-manager");
        NarayanaJtaRecorder recorder = new NarayanaJtaRecorder();
        // Both collections use the name <default>. Adding another datasource means adding an entry
        // to each, keyed by the same name, so the map and the set stay aligned.
        HashMap dataSourcesConfigKeys = new HashMap();
        dataSourcesConfigKeys.put("<default>", "quarkus.datasource.jdbc.transactions");
        HashSet dataSourcesWithTransactionIntegration = new HashSet();
        dataSourcesWithTransactionIntegration.add("<default>");
        recorder.startRecoveryService((TransactionManagerConfiguration) config, dataSourcesConfigKeys,
                dataSourcesWithTransactionIntegration);
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
