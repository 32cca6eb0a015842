/*
 * Assembles by hand the beans and qualifier names that the ArC container starts with. Each id in
 * the synthetic list becomes a SyntheticBean with no supplier, whose class is parsed from the id
 * and whose instance comes from the recorder's creation function at first use. A handful of class
 * beans get suppliers here instead. Most of these suppliers call Arc.container() inside their
 * lambdas, so they resolve other beans only when their own bean is first created, after the
 * container exists. The transaction, data source and session beans depend on each other only
 * through those lookups at creation time.
 */
package io.quarkus.arc.setup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import jakarta.enterprise.context.BeforeDestroyed;
import jakarta.enterprise.context.Destroyed;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Intercepted;
import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Named;
import jakarta.transaction.TransactionManager;
import jakarta.transaction.TransactionSynchronizationRegistry;
import jakarta.ws.rs.ext.Providers;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.resteasy.reactive.server.jaxrs.ProvidersImpl;
import org.jboss.tm.XAResourceRecoveryRegistry;
import org.keycloak.util.JsonSerialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.agroal.api.AgroalPoolInterceptor;
import io.quarkus.agroal.DataSource;
import io.quarkus.agroal.runtime.AgroalDataSourceSupport;
import io.quarkus.agroal.runtime.AgroalOpenTelemetryWrapper;
import io.quarkus.agroal.runtime.DataSources;
import io.quarkus.agroal.runtime.DataSourcesJdbcBuildTimeConfig;
import io.quarkus.agroal.runtime.DataSourcesJdbcRuntimeConfig;
import io.quarkus.agroal.runtime.JdbcDriver;
import io.quarkus.arc.Arc;
import io.quarkus.arc.Components;
import io.quarkus.arc.ComponentsProvider;
import io.quarkus.arc.CurrentContextFactory;
import io.quarkus.arc.InjectableBean;
import io.quarkus.hibernate.orm.JsonFormat;
import io.quarkus.hibernate.orm.PersistenceUnit;
import io.quarkus.hibernate.orm.PersistenceUnitExtension;
import io.quarkus.datasource.runtime.DataSourcesBuildTimeConfig;
import io.quarkus.datasource.runtime.DataSourcesRuntimeConfig;
import io.quarkus.hibernate.orm.XmlFormat;
import io.quarkus.hibernate.orm.runtime.JPAConfig;
import io.quarkus.hibernate.orm.runtime.RequestScopedSessionHolder;
import io.quarkus.hibernate.orm.runtime.RequestScopedStatelessSessionHolder;
import io.quarkus.hibernate.orm.runtime.TransactionSessions;
import io.quarkus.hibernate.orm.runtime.cdi.QuarkusArcBeanContainer;
import io.quarkus.jdbc.h2.runtime.H2AgroalConnectionConfigurer;
import io.quarkus.narayana.jta.runtime.NarayanaJtaProducers;
import io.quarkus.narayana.jta.runtime.TransactionManagerConfiguration;
import io.quarkus.netty.BossEventLoopGroup;
import io.quarkus.resteasy.reactive.jackson.runtime.serialisers.FullyFeaturedServerJacksonMessageBodyReader;
import io.quarkus.resteasy.reactive.jackson.runtime.serialisers.FullyFeaturedServerJacksonMessageBodyWriter;
import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveRecorder;
import io.quarkus.netty.MainEventLoopGroup;
import io.quarkus.runtime.annotations.CommandLineArguments;
import io.quarkus.vertx.http.runtime.CurrentVertxRequest;
import io.quarkus.virtual.threads.VirtualThreads;
import io.smallrye.config.SmallRyeConfig;
import io.vertx.ext.web.RoutingContext;

/**
 * The beans, qualifiers and contexts of the application, as the ArC build would register them.
 */
public class Default_ComponentsProvider implements ComponentsProvider {

    /**
     * The ids of the synthetic beans that {@code SyntheticBeansProcessor$initStatic} and {@code $initRuntime} provide.
     * An id starts with the bean's class; the qualifiers are {@code @Default} unless listed here.
     */
    private static final List<String> SYNTHETIC_BEANS = List.of(
            "io_quarkus_jackson_runtime_JacksonSupport_56c398dc3fd5ab91aef6017dac718758e82b45da",
            "io_netty_channel_EventLoopGroup_06abb04b8d3bf6733527a55687d18606021e7fd3",
            "io_netty_channel_EventLoopGroup_67c518110073b27accf75cf9340a9d4b218043d8",
            "io_quarkus_tls_TlsConfigurationRegistry_c3690e7f4866a79befda78c4c24a5b11fe6d5e3a",
            "java_lang_Object_b49eef409da9bd88621c260e1a58c4aaaa2f771a",
            "io_vertx_ext_web_Router_c4b5b978284772a5145c279f1fc79bbfdf406675",
            "io_vertx_mutiny_ext_web_Router_699a59409fb0af34fca1a238b17f88f025b00790",
            "io_quarkus_hibernate_orm_runtime_JPAConfig_752f2d4061a18272e1e881e14d5ca420bdef499f",
            "org_hibernate_Session_ccfc3808aa5ca7f757242abfd01d0ea2d557cfe7",
            "org_hibernate_SessionFactory_24e15af8b58fb5f7f68ad26e401b537fb462c098",
            "org_hibernate_StatelessSession_0929bd8b1a5d5d471240020dcfefa313d546c21a",
            "java_util_concurrent_ExecutorService_5c890da2586422cd5c2dcc05d69bab75eda938b4",
            "java_util_concurrent_ScheduledExecutorService_1b99e1c346b34659814e428c17b35c11784b2a51",
            "io_agroal_api_AgroalDataSource_d57ffeb117c7359a64b62bfcd1f45b8878f49680",
            "io_quarkus_agroal_runtime_AgroalDataSourceSupport_347068e313f91775d62fdb7a08244b466149d415",
            "io_quarkus_datasource_runtime_DataSourceSupport_f2cd6de2f5ebdf7a97f46dda37f1938b9d43bde4",
            "io_quarkus_vertx_http_runtime_security_BasicAuthenticationMechanism_5d8cd432eb19b071245394468a24fceab684333e",
            "io_smallrye_context_SmallRyeManagedExecutor_c8a6ee336643116a9fee059a268fd28fbb8024a8",
            "io_vertx_core_Vertx_74affa450965de1cd6a7217ce7ce0dbad2c16185",
            "org_keycloak_quarkus_runtime_storage_infinispan_CacheManagerFactory_1a8886e2c15e52efb96e09f59d10947606435100");

    private static final Map<String, Annotation> QUALIFIERS = Map.of(
            "io_netty_channel_EventLoopGroup_06abb04b8d3bf6733527a55687d18606021e7fd3", BossEventLoopGroup.Literal.INSTANCE,
            "io_netty_channel_EventLoopGroup_67c518110073b27accf75cf9340a9d4b218043d8", MainEventLoopGroup.Literal.INSTANCE,
            "java_lang_Object_b49eef409da9bd88621c260e1a58c4aaaa2f771a", new AnnotationLiteral<CommandLineArguments>() {
            },
            "java_util_concurrent_ExecutorService_5c890da2586422cd5c2dcc05d69bab75eda938b4", VirtualThreads.Literal.INSTANCE);

    @Override
    public Components getComponents(CurrentContextFactory currentContextFactory) {
        List<InjectableBean<?>> beans = new ArrayList<>();
        for (String id : SYNTHETIC_BEANS) {
            // Each synthetic bean ends up with exactly two qualifiers. Set.of throws on duplicate
            // elements, so a value in QUALIFIERS must never be @Any, or building the set fails.
            Set<Annotation> qualifiers = Set.of(Any.Literal.INSTANCE, QUALIFIERS.getOrDefault(id, Default.Literal.INSTANCE));
            // The null supplier is what makes the bean synthetic: getKind reports SYNTHETIC, and
            // create looks up the recorder's function under this same id. For example,
            // "io_vertx_core_Vertx_<suffix>" gives the bean class io.vertx.core.Vertx.
            beans.add(new SyntheticBean(id, beanClass(id), qualifiers, null));
        }
        // One producer object backs all three transaction beans; the method references bind to it
        // now but are called only when each bean is first created.
        NarayanaJtaProducers transactions = new NarayanaJtaProducers();
        addClassBean(beans, TransactionManager.class, transactions::transactionManager);
        addClassBean(beans, TransactionSynchronizationRegistry.class, transactions::transactionSynchronizationRegistry);
        addClassBean(beans, XAResourceRecoveryRegistry.class, transactions::xaResourceRecoveryRegistry);
        // The data source bean reads the three transaction beans from the container when it is
        // created, so those beans must be registered in this same list.
        addClassBean(beans, DataSources.class, Default_ComponentsProvider::dataSources);
        // Qualified with @JdbcDriver("h2") rather than @Default, so only a lookup by that driver
        // name finds it. Its id is the plain class name, as with addClassBean.
        beans.add(new SyntheticBean(H2AgroalConnectionConfigurer.class.getName(), H2AgroalConnectionConfigurer.class,
                Set.of(Any.Literal.INSTANCE, new JdbcDriverLiteral("h2")), H2AgroalConnectionConfigurer::new));
        // The bean manager is fetched inside the lambda, so it is read from the running container
        // at creation and not while the components are being assembled.
        addClassBean(beans, QuarkusArcBeanContainer.class, () -> inject(new QuarkusArcBeanContainer(),
                "beanManager", Arc.container().beanManager()));
        // A singleton whose per-thread storage stands in for a request-bound holder, so each
        // request thread sees its own routing context.
        addClassBean(beans, CurrentVertxRequest.class, ThreadBoundVertxRequest::new);
        // Returns the shared static mapper rather than a new one, so the REST serialisers and
        // JsonSerialization use one configuration.
        addClassBean(beans, ObjectMapper.class, () -> JsonSerialization.mapper);
        // The serialisers receive an Instance handle from select, which resolves the ObjectMapper
        // bean on use, together with a Providers proxy that is bound late.
        addClassBean(beans, FullyFeaturedServerJacksonMessageBodyReader.class, () -> new FullyFeaturedServerJacksonMessageBodyReader(
                Arc.container().select(ObjectMapper.class), deploymentProviders()));
        addClassBean(beans, FullyFeaturedServerJacksonMessageBodyWriter.class, () -> new FullyFeaturedServerJacksonMessageBodyWriter(
                Arc.container().select(ObjectMapper.class), deploymentProviders()));
        // The nested calls run innermost first, and each inject returns the same object, which
        // lets the calls chain. jpaConfig is resolved right away with get(), while the two session
        // holders stay Instance handles that are resolved on use.
        addClassBean(beans, TransactionSessions.class, () -> inject(inject(inject(new TransactionSessions(),
                "jpaConfig", Arc.container().instance(JPAConfig.class).get()),
                "requestScopedSession", Arc.container().select(RequestScopedSessionHolder.class)),
                "requestScopedStatelessSession", Arc.container().select(RequestScopedStatelessSessionHolder.class)));
        // Fully qualified names of the annotation types that the container is told to treat as
        // qualifiers, including the five used on beans in this method.
        Set<String> qualifiers = new HashSet<>();
        for (Class<?> qualifier : List.of(Default.class, Any.class, Named.class, Initialized.class, BeforeDestroyed.class,
                Destroyed.class, Intercepted.class, DataSource.class, JdbcDriver.class, PersistenceUnit.class,
                PersistenceUnitExtension.class, JsonFormat.class, XmlFormat.class, BossEventLoopGroup.class,
                MainEventLoopGroup.class, CommandLineArguments.class, VirtualThreads.class)) {
            qualifiers.add(qualifier.getName());
        }
        // Only the bean list and the qualifier names carry content. The other arguments are empty
        // collections or a supplier of an empty list.
        return new Components(beans, List.of(), List.of(), Set.of(), Map.of(), List::of, new HashMap<>(), qualifiers,
                Map.of());
    }

    private static void addClassBean(List<InjectableBean<?>> beans, Class<?> beanClass, Supplier<?> instance) {
        beans.add(new SyntheticBean(beanClass.getName(), beanClass, Set.of(Any.Literal.INSTANCE, Default.Literal.INSTANCE),
                instance));
    }

    private static DataSources dataSources() {
        SmallRyeConfig config = ConfigProvider.getConfig().unwrap(SmallRyeConfig.class);
        return new DataSources(config.getConfigMapping(DataSourcesBuildTimeConfig.class),
                config.getConfigMapping(DataSourcesRuntimeConfig.class),
                config.getConfigMapping(DataSourcesJdbcBuildTimeConfig.class),
                config.getConfigMapping(DataSourcesJdbcRuntimeConfig.class),
                config.getConfigMapping(TransactionManagerConfiguration.class),
                Arc.container().instance(TransactionManager.class).get(),
                Arc.container().instance(XAResourceRecoveryRegistry.class).get(),
                Arc.container().instance(TransactionSynchronizationRegistry.class).get(),
                Arc.container().instance(AgroalDataSourceSupport.class).get(),
                Arc.container().select(AgroalPoolInterceptor.class, Any.Literal.INSTANCE),
                Arc.container().select(AgroalOpenTelemetryWrapper.class));
    }

    /** The providers of the REST deployment, which the serialisers are made before. */
    private static Providers deploymentProviders() {
        // Every method call on the proxy wraps whatever deployment is current at that moment in a
        // new ProvidersImpl and forwards the call with its arguments. A serialiser built earlier
        // therefore still reaches the deployment that is set later.
        return (Providers) Proxy.newProxyInstance(Providers.class.getClassLoader(), new Class<?>[] { Providers.class },
                (proxy, method, args) -> method.invoke(new ProvidersImpl(ResteasyReactiveRecorder.getCurrentDeployment()), args));
    }

    /** Sets a field that the bean's class injects, as ArC would. */
    private static <T> T inject(T bean, String field, Object value) {
        // getDeclaredField searches only the bean's own class, not its superclasses. A missing or
        // inaccessible field is rethrown as IllegalStateException naming the field and the class.
        // Returning the bean lets the calls nest.
        try {
            Field declared = bean.getClass().getDeclaredField(field);
            declared.setAccessible(true);
            declared.set(bean, value);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot inject " + field + " of " + bean.getClass().getName(), e);
        }
    }

    /** The request that the current thread serves; a request sets it on each thread that runs part of it. */
    private static final class ThreadBoundVertxRequest extends CurrentVertxRequest {

        /**
         * Values set through a ThreadLocal are seen only by the thread that set them; a thread
         * that never set one reads null.
         */
        private final ThreadLocal<RoutingContext> current = new ThreadLocal<>();
        private final ThreadLocal<Object> otherHttpContextObject = new ThreadLocal<>();

        @Override
        public RoutingContext getCurrent() {
            return current.get();
        }

        @Override
        public CurrentVertxRequest setCurrent(RoutingContext current) {
            this.current.set(current);
            return this;
        }

        @Override
        public CurrentVertxRequest setCurrent(RoutingContext current, Object otherHttpContextObject) {
            // Sets both values on the calling thread only.
            this.current.set(current);
            this.otherHttpContextObject.set(otherHttpContextObject);
            return this;
        }

        @Override
        public Object getOtherHttpContextObject() {
            return otherHttpContextObject.get();
        }

        @Override
        public void setOtherHttpContextObject(Object otherHttpContextObject) {
            this.otherHttpContextObject.set(otherHttpContextObject);
        }
    }

    @SuppressWarnings("all")
    private static final class JdbcDriverLiteral extends AnnotationLiteral<JdbcDriver> implements JdbcDriver {

        private final String value;

        JdbcDriverLiteral(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return value;
        }
    }

    /**
     * Cuts the id at its last underscore and turns the remaining underscores into dots. For
     * example, "io_quarkus_hibernate_orm_runtime_JPAConfig_<suffix>" becomes
     * io.quarkus.hibernate.orm.runtime.JPAConfig. The class is loaded with initialize=false, so
     * its static initialisers do not run here.
     */
    private static Class<?> beanClass(String id) {
        String name = id.substring(0, id.lastIndexOf('_')).replace('_', '.');
        try {
            return Class.forName(name, false, Default_ComponentsProvider.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Missing bean class " + name, e);
        }
    }
}
