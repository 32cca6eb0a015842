package io.quarkus.arc.setup;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.inject.Singleton;

import io.quarkus.arc.ActiveResult;
import io.quarkus.arc.Arc;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.SyntheticCreationalContext;
import io.quarkus.arc.impl.SyntheticCreationalContextImpl;
import io.quarkus.arc.runtime.ArcRecorder;

/**
 * A singleton synthetic bean: its instance comes from the creation function that the recorded steps registered
 * under its id with {@link ArcRecorder}, and it is active as the check registered under the same id says.
 */
public class SyntheticBean implements InjectableBean<Object> {

    private final String id;
    private final Class<?> beanClass;
    private final Set<Type> types = new HashSet<>();
    private final Set<Annotation> qualifiers;

    public SyntheticBean(String id, Class<?> beanClass, Set<Annotation> qualifiers) {
        this.id = id;
        this.beanClass = beanClass;
        this.qualifiers = qualifiers;
        addTypes(beanClass);
        types.add(Object.class);
    }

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
        return Kind.SYNTHETIC;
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
        Supplier<ActiveResult> check = ArcRecorder.syntheticBeanCheckActive.get(id);
        return check == null ? ActiveResult.active() : check.get();
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object create(CreationalContext<Object> creationalContext) {
        Function<SyntheticCreationalContext<?>, ?> function = ArcRecorder.syntheticBeanProviders.get(id);
        if (function == null) {
            throw new IllegalStateException("No creation function for synthetic bean " + id);
        }
        return function.apply(new SyntheticCreationalContextImpl(creationalContext, Map.of(), Map.of()));
    }

    @Override
    public Object get(CreationalContext<Object> creationalContext) {
        return Arc.container().getActiveContext(Singleton.class).get(this, creationalContext);
    }
}
