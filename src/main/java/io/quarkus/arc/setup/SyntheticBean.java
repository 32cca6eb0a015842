/*
 * Wraps one singleton bean for the ArC container. The constructor computes the bean's types once,
 * from the whole class hierarchy. create either calls the bean's own supplier or looks up the
 * creation function that ArcRecorder holds under the bean's id. get goes through the Singleton
 * context, which decides when create runs.
 */
package io.quarkus.arc.setup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.util.TypeLiteral;
import jakarta.inject.Singleton;

import io.quarkus.arc.ActiveResult;
import io.quarkus.arc.Arc;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InterceptionProxy;
import io.quarkus.arc.SyntheticCreationalContext;
import io.quarkus.arc.runtime.ArcRecorder;

/**
 * A singleton bean. A synthetic one gets its instance from the creation function that the recorded steps registered
 * under its id with {@link ArcRecorder}, and is active as the check registered under the same id says; a class bean
 * gets it from its own supplier.
 */
public class SyntheticBean implements InjectableBean<Object> {

    private final String id;
    private final Class<?> beanClass;
    private final Set<Type> types = new HashSet<>();
    private final Set<Annotation> qualifiers;
    private final Supplier<?> instance;

    public SyntheticBean(String id, Class<?> beanClass, Set<Annotation> qualifiers, Supplier<?> instance) {
        this.id = id;
        this.beanClass = beanClass;
        this.qualifiers = qualifiers;
        this.instance = instance;
        addTypes(beanClass);
        // Object is added explicitly because an interface's getSuperclass() is null, so for an
        // interface bean class the walk would never reach Object.
        types.add(Object.class);
    }

    /**
     * Collects raw classes only, never parameterized types. types.add returns false for a class
     * already seen, which stops the walk at shared interfaces. A null superclass ends a branch.
     */
    private void addTypes(Class<?> type) {
        if (type != null && types.add(type)) {
            addTypes(type.getSuperclass());
            for (Class<?> implemented : type.getInterfaces()) {
                addTypes(implemented);
            }
        }
    }

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public Kind getKind() {
        // A null supplier marks the bean as synthetic; the constructor's callers decide which kind
        // each bean is.
        return instance == null ? Kind.SYNTHETIC : Kind.CLASS;
    }

    @Override
    public Class<?> getBeanClass() {
        return beanClass;
    }

    @Override
    public Set<Type> getTypes() {
        return types;
    }

    @Override
    public Set<Annotation> getQualifiers() {
        return qualifiers;
    }

    @Override
    public Class<? extends Annotation> getScope() {
        return Singleton.class;
    }

    @Override
    public ActiveResult checkActive() {
        // A bean with no registered check counts as active.
        Supplier<ActiveResult> check = ArcRecorder.syntheticBeanCheckActive.get(id);
        return check == null ? ActiveResult.active() : check.get();
    }

    @Override
    public Object create(CreationalContext<Object> creationalContext) {
        if (instance != null) {
            return instance.get();
        }
        // Synthetic beans need a function registered under exactly this id before their first
        // creation; otherwise creation fails here.
        Function<SyntheticCreationalContext<?>, ?> function = ArcRecorder.syntheticBeanProviders.get(id);
        if (function == null) {
            throw new IllegalStateException("No creation function for synthetic bean " + id);
        }
        // The context passed to the function has no parameters. Injected references are resolved
        // from the container at the moment they are asked for, interception proxies are refused,
        // and push and release are forwarded to the container's context.
        return function.apply(new SyntheticCreationalContext<Object>() {
            @Override
            public Map<String, Object> getParams() {
                return Map.of();
            }

            @Override
            public <R> R getInjectedReference(Class<R> requiredType, Annotation... qualifiers) {
                return Arc.container().instance(requiredType, qualifiers).get();
            }

            @Override
            public <R> R getInjectedReference(TypeLiteral<R> requiredType, Annotation... qualifiers) {
                return Arc.container().instance(requiredType, qualifiers).get();
            }

            @Override
            public <R> InterceptionProxy<R> getInterceptionProxy() {
                throw new UnsupportedOperationException("No interception proxy for " + id);
            }

            @Override
            public void push(Object incompleteInstance) {
                creationalContext.push(incompleteInstance);
            }

            @Override
            public void release() {
                creationalContext.release();
            }
        });
    }

    @Override
    public Object get(CreationalContext<Object> creationalContext) {
        return Arc.container().getActiveContext(Singleton.class).get(this, creationalContext);
    }
}
