/*
 * Wraps values already held in the startup context into bean functions and passes them to the bean
 * container's runtime supplier setup. deploy records the step name and then calls deploy_0.
 * deploy_0 reads each source key, passes the value through ArcRecorder.createFunction, and stores
 * the result under a new proxykey. Those new keys are then read back into a map keyed by bean
 * identifier strings. Each source key must already be in the context when this runs, so this task
 * has to follow the tasks that store proxykey68 (virtual threads) and proxykey78 (thread pool).
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class SyntheticBeansProcessor$initRuntime975230615 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        // The step name is set first, so it is in place for the whole of deploy_0.
        context.setCurrentBuildStepName("SyntheticBeansProcessor.initRuntime");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) {

        ArcRecorder arcRecorder = new ArcRecorder();

        {
            // The cast picks the Supplier overload of createFunction. A value of another type
            // stored under this key would fail here with ClassCastException.
            context.putValue("proxykey122",
                    arcRecorder.createFunction(
                            (Supplier) context.getValue("io.quarkus.runtime.StartupContext.raw-command-line-args")));
        }

        {
            // Sources stored as RuntimeValue (proxykey56, 90, 91, 108) take the RuntimeValue
            // overload, and the rest take the Supplier one.
            context.putValue("proxykey124", arcRecorder.createFunction((RuntimeValue) context.getValue("proxykey56")));
        }

        {
            // proxykey68 is the supplier that the virtual threads step stores from
            // getCurrentSupplier.
            context.putValue("proxykey125", arcRecorder.createFunction((Supplier) context.getValue("proxykey68")));
        }

        {
            context.putValue("proxykey126", arcRecorder.createFunction((Supplier) context.getValue("proxykey70")));
        }

        {
            context.putValue("proxykey127", arcRecorder.createFunction((Supplier) context.getValue("proxykey72")));
        }

        {
            context.putValue("proxykey128", arcRecorder.createFunction((Supplier) context.getValue("proxykey75")));
        }

        {
            // proxykey78 is passed without a cast, so the Object overload of createFunction is
            // chosen. In this document it holds the result of ThreadPoolSetup's setupRunTime.
            context.putValue("proxykey129", arcRecorder.createFunction(context.getValue("proxykey78")));
        }

        {
            context.putValue("proxykey130", arcRecorder.createFunction((Supplier) context.getValue("proxykey81")));
        }

        {
            context.putValue("proxykey131", arcRecorder.createFunction((Supplier) context.getValue("proxykey83")));
        }

        {
            context.putValue("proxykey132", arcRecorder.createFunction((Supplier) context.getValue("proxykey85")));
        }

        {
            context.putValue("proxykey133", arcRecorder.createFunction((Supplier) context.getValue("proxykey84")));
        }

        {
            context.putValue("proxykey134", arcRecorder.createFunction((RuntimeValue) context.getValue("proxykey90")));
        }

        {
            context.putValue("proxykey135", arcRecorder.createFunction((RuntimeValue) context.getValue("proxykey91")));
        }

        {
            context.putValue("proxykey136", arcRecorder.createFunction((RuntimeValue) context.getValue("proxykey108")));
        }

        {
            context.putValue("proxykey137", arcRecorder.createFunction((Supplier) context.getValue("proxykey119")));
        }

        // Keys are bean identifier strings used as given. Each value is read back from a key
        // written just above; for example, proxykey136 here was built from proxykey108.
        Map runtimeValues = new HashMap<>();
        runtimeValues.put(
                "org_keycloak_quarkus_runtime_storage_infinispan_CacheManagerFactory_1a8886e2c15e52efb96e09f59d10947606435100",
                context.getValue("proxykey136"));
        runtimeValues.put(
                "io_netty_channel_EventLoopGroup_06abb04b8d3bf6733527a55687d18606021e7fd3",
                context.getValue("proxykey132"));
        runtimeValues.put(
                "io_quarkus_tls_TlsConfigurationRegistry_c3690e7f4866a79befda78c4c24a5b11fe6d5e3a",
                context.getValue("proxykey137"));
        runtimeValues.put(
                "java_lang_Object_b49eef409da9bd88621c260e1a58c4aaaa2f771a",
                context.getValue("proxykey122"));
        runtimeValues.put(
                "io_vertx_ext_web_Router_c4b5b978284772a5145c279f1fc79bbfdf406675",
                context.getValue("proxykey134"));
        runtimeValues.put(
                "io_quarkus_hibernate_orm_runtime_JPAConfig_752f2d4061a18272e1e881e14d5ca420bdef499f",
                context.getValue("proxykey128"));
        // proxykey113, 101, 110 and 114 go into the map as stored, without a createFunction wrap,
        // so this method writes none of them itself and they must be present beforehand.
        runtimeValues.put(
                "org_hibernate_Session_ccfc3808aa5ca7f757242abfd01d0ea2d557cfe7",
                context.getValue("proxykey113"));
        runtimeValues.put(
                "java_util_concurrent_ExecutorService_5c890da2586422cd5c2dcc05d69bab75eda938b4",
                context.getValue("proxykey125"));
        runtimeValues.put(
                "io_agroal_api_AgroalDataSource_d57ffeb117c7359a64b62bfcd1f45b8878f49680",
                context.getValue("proxykey101"));
        runtimeValues.put(
                "io_quarkus_vertx_http_runtime_security_BasicAuthenticationMechanism_5d8cd432eb19b071245394468a24fceab684333e",
                context.getValue("proxykey127"));
        runtimeValues.put(
                "io_smallrye_context_SmallRyeManagedExecutor_c8a6ee336643116a9fee059a268fd28fbb8024a8",
                context.getValue("proxykey131"));
        runtimeValues.put(
                "io_quarkus_agroal_runtime_AgroalDataSourceSupport_347068e313f91775d62fdb7a08244b466149d415",
                context.getValue("proxykey126"));
        runtimeValues.put(
                "io_netty_channel_EventLoopGroup_67c518110073b27accf75cf9340a9d4b218043d8",
                context.getValue("proxykey133"));
        runtimeValues.put(
                "java_util_concurrent_ScheduledExecutorService_1b99e1c346b34659814e428c17b35c11784b2a51",
                context.getValue("proxykey129"));
        runtimeValues.put(
                "io_quarkus_datasource_runtime_DataSourceSupport_f2cd6de2f5ebdf7a97f46dda37f1938b9d43bde4",
                context.getValue("proxykey124"));
        runtimeValues.put(
                "org_hibernate_SessionFactory_24e15af8b58fb5f7f68ad26e401b537fb462c098",
                context.getValue("proxykey110"));
        runtimeValues.put(
                "io_vertx_mutiny_ext_web_Router_699a59409fb0af34fca1a238b17f88f025b00790",
                context.getValue("proxykey135"));
        runtimeValues.put(
                "org_hibernate_StatelessSession_0929bd8b1a5d5d471240020dcfefa313d546c21a",
                context.getValue("proxykey114"));
        // proxykey130 wraps proxykey81, the same Supplier that the Vert.x and HTTP tasks read
        // directly.
        runtimeValues.put(
                "io_vertx_core_Vertx_74affa450965de1cd6a7217ce7ce0dbad2c16185",
                context.getValue("proxykey130"));

        // The data source identifier appears in both maps: runtimeValues holds proxykey101 for it
        // and supplierValues holds proxykey99.
        Map supplierValues = new HashMap<>();
        supplierValues.put(
                "io_agroal_api_AgroalDataSource_d57ffeb117c7359a64b62bfcd1f45b8878f49680",
                context.getValue("proxykey99"));

        // This is called only after both maps have been filled.
        arcRecorder.initRuntimeSupplierBeans(runtimeValues, supplierValues);

    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
