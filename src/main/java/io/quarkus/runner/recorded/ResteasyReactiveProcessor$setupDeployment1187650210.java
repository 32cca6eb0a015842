/*
 * Assembles the REST deployment at startup and publishes it under proxykey988. deploy_0 first
 * scans the StartupContext keys in order and pairs each bean factory with the resource class named
 * in its text. It sorts the suppliers into Boolean suppliers per class or endpoint invokers keyed
 * by Method. It then builds one ResourceClass per factory, splits them by the @Path annotation,
 * and hands them to the recorder with the serialisers, config and bean container.
 * setupDeploymentRuntime reads proxykey988, so it must run after this task.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.resteasy.reactive.common.runtime.ResteasyReactiveConfig;
import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveInitialiser;
import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveRecorder;
import io.quarkus.runner.ResourceModel;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig;
import io.smallrye.config.SmallRyeConfig;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.resteasy.reactive.common.model.ResourceClass;
import org.jboss.resteasy.reactive.common.model.ResourceInterceptors;
import org.jboss.resteasy.reactive.server.core.DeploymentInfo;
import org.jboss.resteasy.reactive.server.core.ExceptionMapping;
import org.jboss.resteasy.reactive.server.core.ServerSerialisers;
import org.jboss.resteasy.reactive.server.model.ContextResolvers;
import org.jboss.resteasy.reactive.server.model.DynamicFeatures;
import org.jboss.resteasy.reactive.server.model.Features;
import org.jboss.resteasy.reactive.server.model.ParamConverterProviders;
import org.jboss.resteasy.reactive.server.spi.EndpointInvoker;
import org.jboss.resteasy.reactive.spi.BeanFactory;

/**
 * Builds the REST deployment from the resource factories and invokers that {@code setupEndpoints} registered
 * (keys 150 to 924) and the serialisers of {@code serverSerializers} (key 926). The model of each resource class is
 * read from the class by reflection.
 */
public class ResteasyReactiveProcessor$setupDeployment1187650210 implements StartupTask {

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ResteasyReactiveProcessor.setupDeployment");
        // deploy cannot throw checked exceptions, so class loading and reflection failures from
        // deploy_0 are rethrown as IllegalStateException with the original cause kept.
        try {
            deploy_0(context, $quarkus$createArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deploy_0(StartupContext context, Object[] recordedInstances) throws ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // LinkedHashMap keeps the factories in scan order, so the resource lists built below
        // follow key order. A repeated class replaces its factory but keeps its first position.
        Map<Class<?>, BeanFactory<Object>> factories = new LinkedHashMap<>();
        Map<Class<?>, Supplier<Boolean>> disabled = new HashMap<>();
        Map<Method, Supplier<EndpointInvoker>> invokers = new HashMap<>();
        // current holds the class of the most recent factory, and each Boolean supplier is
        // attached to it. A Boolean supplier therefore has to follow its factory in key order; one
        // that comes before any factory is stored under the null key.
        Class<?> current = null;
        for (int key = 150; key <= 924; key++) {
            Object value = context.getValue("proxykey" + key);
            if (value instanceof BeanFactory factory) {
                String name = factory.toString();
                // The class name is the text between the first '[' and the last ']' of the
                // factory's toString; for example, "F[a.b.C]" gives "a.b.C". The class is loaded
                // through the context class loader without running its static initializers.
                current = Class.forName(name.substring(name.indexOf('[') + 1, name.lastIndexOf(']')), false, loader);
                factories.put(current, factory);
            } else if (value instanceof Supplier supplier) {
                // Each supplier is invoked once here only to classify it; what gets stored is the
                // supplier itself, not the value it returned.
                Object supplied = supplier.get();
                if (supplied instanceof Boolean) {
                    disabled.put(current, supplier);
                } else {
                    // An invoker is matched to its Method through the class name of the object it
                    // supplied. If ResourceModel returns null, that supplier is dropped.
                    Method method = ResourceModel.method(supplied.getClass().getName(), loader);
                    if (method != null) {
                        invokers.put(method, supplier);
                    }
                }
            }
        }
        List<ResourceClass> resourceClasses = new ArrayList<>();
        List<ResourceClass> locatableResourceClasses = new ArrayList<>();
        for (Map.Entry<Class<?>, BeanFactory<Object>> factory : factories.entrySet()) {
            // disabled.get returns null for a class that has no Boolean supplier, and that null is
            // passed on. Classes carrying @Path become root resources; all other classes go to the
            // locatable list.
            ResourceClass resource = ResourceModel.resourceClass(factory.getKey(), factory.getValue(), invokers,
                    disabled.get(factory.getKey()));
            (factory.getKey().isAnnotationPresent(Path.class) ? resourceClasses : locatableResourceClasses).add(resource);
        }

        BeanContainer beanContainer = (BeanContainer) context.getValue("proxykey144");
        ResteasyReactiveRecorder recorder = new ResteasyReactiveRecorder();
        Object config = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(ResteasyReactiveConfig.class,
                "quarkus.rest");
        ResteasyReactiveConfig rest = (ResteasyReactiveConfig) config;
        Object config2 = ((SmallRyeConfig) ConfigProvider.getConfig()).getConfigMapping(VertxHttpBuildTimeConfig.class,
                "quarkus.http");
        // Interceptors, exception mappings, context resolvers, features, dynamic features and
        // param converters all start empty. Only the serialisers come from the context
        // (proxykey926). The buffer and produces settings are copied from quarkus.rest, with the
        // input buffer size converted through asLongValue.
        DeploymentInfo info = new DeploymentInfo()
                .setInterceptors(new ResourceInterceptors())
                .setExceptionMapping(new ExceptionMapping())
                .setCtxResolvers(new ContextResolvers())
                .setFeatures(new Features())
                .setDynamicFeatures(new DynamicFeatures())
                .setParamConverterProviders(new ParamConverterProviders())
                .setSerialisers((ServerSerialisers) context.getValue("proxykey926"))
                .setResteasyReactiveConfig(new org.jboss.resteasy.reactive.common.ResteasyReactiveConfig(
                        rest.inputBufferSize().asLongValue(), rest.minChunkSize(), rest.outputBufferSize(),
                        rest.singleDefaultProduces(), rest.defaultProduces()))
                .setFactoryCreator(recorder.factoryCreator(beanContainer))
                .setApplicationSupplier(Application::new)
                .setApplicationPath("/")
                .setResourceClasses(resourceClasses)
                .setLocatableResourceClasses(locatableResourceClasses);
        // This initialiser returns a ResteasyReactiveInitialiser that does nothing with the
        // deployment, and its close also does nothing.
        BeanFactory<ResteasyReactiveInitialiser> initialiser = () -> new BeanFactory.BeanInstance<>() {
            @Override
            public ResteasyReactiveInitialiser getInstance() {
                return deployment -> {
                };
            }

            @Override
            public void close() {
            }
        };
        {
            context.putValue("proxykey988", recorder.createDeployment("/", info, beanContainer,
                    (ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                    (VertxHttpBuildTimeConfig) config2, null, initialiser, LaunchMode.valueOf("NORMAL"), false));
        }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }
}
