/*
 * Boots the application in two phases that share one StartupContext. Loading the class installs
 * the generated-class loader and the runtime config, then runs the static steps. doStart then runs
 * the runtime steps, and doStop closes the shared context. Steps pass values to one another
 * through keys in that context; for example, initializeContainer stores the container under
 * "proxykey142", and notifyBeanContainerListeners reads it back, so the order of the calls
 * matters.
 */
package io.quarkus.runner;

import io.quarkus.opentelemetry.runtime.config.runtime.exporter.OtlpExporterConfigBuilder;
import io.quarkus.bootstrap.runner.Timing;
import io.quarkus.runner.recorded.*;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.quarkus.runtime.configuration.RuntimeConfigBuilder;
import io.quarkus.runtime.generated.RunTimeConfigCustomizer;
import io.quarkus.runtime.logging.LoggingSetupRecorder;
import io.quarkus.vertx.http.runtime.VertxConfigBuilder;
import io.smallrye.config.SmallRyeConfigBuilder;

import org.jboss.logging.Logger;

/**
 * Starts the recorded steps: the static init ones when the class is loaded, the runtime init ones in
 * {@link #doStart(String[])}, in the order of Quarkus' main class build step.
 */
public class ApplicationImpl extends Application {

    /**
     * Set once during class initialisation and read by doStart and doStop, so values that the
     * static steps store remain available to the runtime steps.
     */
    static StartupContext STARTUP_CONTEXT;

    static {
        // Started first, so that the startup time reported later also covers the build of the
        // config.
        Timing.staticInitStarted(false);
        // Installed before any step runs, so that classes named by the recorded steps resolve
        // through the generated-class loader.
        Thread.currentThread().setContextClassLoader(new GeneratedClassLoader(ApplicationImpl.class.getClassLoader()));
        LaunchMode.set(LaunchMode.NORMAL);
        // The config is built from the two customizers plus the Vert.x and OTLP builders applied
        // to the same builder. Checking for unknown properties is switched off, and the result is
        // installed before any step reads config.
        SmallRyeConfigBuilder builder = new SmallRyeConfigBuilder()
                .withCustomizers(new RuntimeConfigBuilder(), new RunTimeConfigCustomizer());
        new VertxConfigBuilder().configBuilder(builder);
        new OtlpExporterConfigBuilder().configBuilder(builder);
        QuarkusConfigFactory.setConfig(builder.withValidateUnknown(false).build());

        StartupContext context = new StartupContext();
        STARTUP_CONTEXT = context;
        // A failing static step is logged and rethrown, so class initialisation fails and the
        // application does not start.
        try {
            staticInit(context);
        } catch (RuntimeException | Error e) {
            LoggingSetupRecorder.handleFailedStart();
            Logger.getLogger(ApplicationImpl.class).error("Failed to start application", e);
            throw e;
        }
    }

    /**
     * Runs on the class-initialising thread. Each step finishes before the next one starts, and an
     * exception stops the sequence.
     */
    private static void staticInit(StartupContext context) {
        new VertxProcessor$currentContextFactory166049300().deploy(context);
        new JacksonProcessor$jacksonSupport1826377427().deploy(context);
        new SyntheticBeansProcessor$initStatic1190120725().deploy(context);
        new ResteasyReactiveProcessor$addDefaultAuthFailureHandler1043245066().deploy(context);
        new LiquibaseProcessor$configure1103454684().deploy(context);
        new HibernateOrmProcessor$build241564111().deploy(context);
        new ArcProcessor$initializeContainer1608410735().deploy(context);
        new ArcProcessor$notifyBeanContainerListeners1304312071().deploy(context);
        new ResteasyReactiveProcessor$setupEndpoints1572724422().deploy(context);
        new ResteasyReactiveProcessor$serverSerializers1997124575().deploy(context);
        new ResteasyReactiveProcessor$setupDeployment1187650210().deploy(context);
    }

    public ApplicationImpl() {
        super(false);
    }

    @Override
    protected void doStart(String[] args) {
        // The arguments are stored on the context before any runtime step runs, so every step can
        // read them.
        StartupContext context = STARTUP_CONTEXT;
        context.setCommandLineArguments(args);
        // Runs strictly in sequence; the agroal and session steps come before the runtime
        // synthetic-bean step, and the socket step is last.
        new LoggingResourceProcessor$setupLoggingRuntimeInit1006470349().deploy(context);
        new VertxCoreProcessor$createVertxThreadFactory1413806018().deploy(context);
        new VertxCoreProcessor$createVertxContextHandlers1101738350().deploy(context);
        new VertxCoreProcessor$eventLoopCount1380001765().deploy(context);
        new ThreadPoolSetup$createExecutor2117483448().deploy(context);
        new VirtualThreadsProcessor$setup38850309().deploy(context);
        new VertxCoreProcessor$build1282460425().deploy(context);
        new VertxProcessor$build1689596782().deploy(context);
        new BlockingOperationControlBuildStep$blockingOP1281454394().deploy(context);
        new VertxHttpProcessor$preinitializeRouter1364888284().deploy(context);
        new VertxHttpProcessor$cors1355075351().deploy(context);
        new VertxHttpProcessor$bodyHandler1432011101().deploy(context);
        new HttpSecurityProcessor$initBasicAuth1549014290().deploy(context);
        new SmallRyeContextPropagationProcessor$build1120386436().deploy(context);
        new CertificatesProcessor$initializeCertificate1935203409().deploy(context);
        new KeycloakProcessor$configureInfinispan1799546382().deploy(context);
        new NarayanaJtaProcessor$build1226391151().deploy(context);
        new DataSourcesExcludedFromHealthChecksProcessor$produceBean1458418163().deploy(context);
        new AgroalProcessor$generateDataSourceBeans1171215563().deploy(context);
        new HibernateOrmCdiProcessor$generateJpaConfigBean206468564().deploy(context);
        new HibernateOrmCdiProcessor$generateDataSourceBeans1307372638().deploy(context);
        new SyntheticBeansProcessor$initRuntime975230615().deploy(context);
        new NarayanaJtaProcessor$startRecoveryService1506347318().deploy(context);
        new HibernateOrmProcessor$setupPersistenceProvider1370727545().deploy(context);
        new KeycloakProcessor$updateDatabase1180725512().deploy(context);
        new HibernateOrmProcessor$startPersistenceUnits1868654632().deploy(context);
        new KeycloakProcessor$bootstrap1466802233().deploy(context);
        new ResteasyReactiveProcessor$setupDeploymentRuntime1629467135().deploy(context);
        new VertxHttpProcessor$initializeRouter1226434453().deploy(context);
        new VertxHttpProcessor$finalizeRouter1080480622().deploy(context);
        new LifecycleEventsBuildStep$startupEvent1144526294().deploy(context);
        new VertxHttpProcessor$openSocket1873327713().deploy(context);
        // Runs only after every runtime step has completed; the name printed is the one that
        // getName returns.
        Timing.printStartupTime(getName(), "1.0.0-SNAPSHOT", "3.20.0",
                "agroal, cdi, hibernate-orm, jdbc-h2, narayana-jta, rest, rest-jackson, smallrye-context-propagation, vertx",
                ConfigUtils.getProfiles(), false, false);
    }

    @Override
    protected void doStop() {
        // Closes the same context that class initialisation created.
        STARTUP_CONTEXT.close();
    }

    @Override
    public String getName() {
        return "keycloak";
    }
}
