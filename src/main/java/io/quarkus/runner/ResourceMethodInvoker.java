package io.quarkus.runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jboss.resteasy.reactive.server.spi.EndpointInvoker;

/**
 * The invoker of a resource method. Each {@code <class>$quarkusrestinvoker$<method>_<sha1>} that the recorded steps
 * name is a subclass of this one, defined at start; it calls the method that its own name designates, if it exists.
 */
public class ResourceMethodInvoker implements EndpointInvoker {

    private final Method method;

    public ResourceMethodInvoker() {
        try {
            method = ResourceModel.method(getClass().getName(), getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No resource class for " + getClass().getName(), e);
        }
        if (method != null) {
            method.setAccessible(true);
        }
    }

    @Override
    public Object invoke(Object instance, Object[] parameters) throws Exception {
        if (method == null) {
            throw new IllegalStateException("No resource method for " + getClass().getName());
        }
        try {
            return method.invoke(instance, parameters);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception exception) {
                throw exception;
            }
            throw e;
        }
    }
}
