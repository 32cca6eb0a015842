/*
 * Builds the datasource support object from the build-time and runtime datasource configuration,
 * both mapped from the quarkus.datasource prefix. It stores the result under proxykey56 for later
 * startup tasks. deploy records the step name and calls deploy_0 with an empty instance array,
 * which deploy_0 never reads.
 */
package io.quarkus.runner.recorded;

import io.quarkus.datasource.runtime.DataSourceRecorder;
import io.quarkus.datasource.runtime.DataSourcesBuildTimeConfig;
import io.quarkus.datasource.runtime.DataSourcesRuntimeConfig;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.smallrye.config.SmallRyeConfig;

import org.eclipse.microprofile.config.ConfigProvider;

public class DataSourcesExcludedFromHealthChecksProcessor$produceBean1458418163 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("DataSourcesExcludedFromHealthChecksProcessor.produceBean");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(DataSourcesBuildTimeConfig.class, "quarkus.datasource");
        // This lookup uses the same prefix as the one above but a different mapping type, so it
        // yields a separate config object, and createDataSourceSupport needs both.
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(DataSourcesRuntimeConfig.class, "quarkus.datasource");
        DataSourceRecorder recorder = new DataSourceRecorder();
        {
            context.putValue("proxykey56", recorder.createDataSourceSupport((DataSourcesBuildTimeConfig) config,
                    (DataSourcesRuntimeConfig) config2));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
