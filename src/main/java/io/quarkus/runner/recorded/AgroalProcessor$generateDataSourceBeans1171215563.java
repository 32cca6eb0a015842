/*
 * Runtime step that reads the two data-source config mappings under "quarkus.datasource" and
 * builds an AgroalRecorder from them. It then stores three suppliers in the startup context for
 * later steps: data-source support, the active check and the data source itself, each under its
 * own key.
 */
package io.quarkus.runner.recorded;

import io.quarkus.agroal.runtime.AgroalDataSourceSupport;
import io.quarkus.agroal.runtime.AgroalRecorder;
import io.quarkus.agroal.runtime.DataSourcesJdbcRuntimeConfig;
import io.quarkus.datasource.runtime.DataSourcesRuntimeConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.smallrye.config.SmallRyeConfig;

import java.util.HashMap;
import java.util.Optional;

import org.eclipse.microprofile.config.ConfigProvider;

public class AgroalProcessor$generateDataSourceBeans1171215563 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("AgroalProcessor.generateDataSourceBeans");
        // The array of recorded instances is always empty here.
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(DataSourcesRuntimeConfig.class,
                "quarkus.datasource");
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(DataSourcesJdbcRuntimeConfig.class, "quarkus.datasource");
        AgroalRecorder recorder = new AgroalRecorder(new RuntimeValue(config), new RuntimeValue(config2));
        HashMap entries = new HashMap();
        // A single entry, for the data source named "<default>", using the H2 driver class.
        entries.put("<default>", new AgroalDataSourceSupport.Entry("<default>", "h2", Optional.empty(), "org.h2.Driver", true));
        {
            context.putValue("proxykey70", recorder.dataSourceSupportSupplier(new AgroalDataSourceSupport(false, false, entries)));
        }
        {
            context.putValue("proxykey99", recorder.agroalDataSourceCheckActiveSupplier("<default>"));
        }
        {
            // The supplier gets the runtime config mapping read above, cast back to its type.
            context.putValue("proxykey101", recorder.agroalDataSourceSupplier("<default>",
                    (DataSourcesRuntimeConfig) config, Optional.empty()));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
