/*
 * Builds the RESTEasy Reactive model of resource classes by reflection and links each resource
 * method to the invoker class named after it. resourceClass walks a class and its superclasses,
 * keeps each method that isResourceMethod accepts and the invokers map covers, and turns it into a
 * ServerResourceMethod through resourceMethod and parameter. method goes the other way: from an
 * invoker class name it finds the declaring class and the method whose hash matches the name's
 * suffix. ResourceMethodInvoker calls method from its constructor, and GeneratedClassLoader uses
 * INVOKER to tell invoker names apart. hash, elementType and signature build the strings that this
 * suffix is compared with.
 */
package io.quarkus.runner;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Supplier;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.jboss.resteasy.reactive.common.model.MethodParameter;
import org.jboss.resteasy.reactive.common.model.ParameterType;
import org.jboss.resteasy.reactive.common.model.ResourceClass;
import org.jboss.resteasy.reactive.server.core.parameters.converters.ListConverter;
import org.jboss.resteasy.reactive.server.core.reflection.ReflectionValueOfParameterConverterSupplier;
import org.jboss.resteasy.reactive.server.model.ServerMethodParameter;
import org.jboss.resteasy.reactive.server.model.ServerResourceMethod;
import org.jboss.resteasy.reactive.server.spi.EndpointInvoker;
import org.jboss.resteasy.reactive.spi.BeanFactory;

import io.quarkus.runtime.util.HashUtil;

/**
 * The RESTEasy Reactive model of the resource classes, read by reflection as the Quarkus build would index it, and
 * the pairing of each resource method with the invoker that the recorded steps name for it.
 */
public final class ResourceModel {

    /**
     * Separates the resource class name from the method name and hash in an invoker class name;
     * GeneratedClassLoader tests names for it, and method splits on it.
     */
    public static final String INVOKER = "$quarkusrestinvoker$";

    /**
     * Only static helpers; never instantiated.
     */
    private ResourceModel() {
    }

    /**
     * The method that an invoker class name {@code <class>$quarkusrestinvoker$<method>_<sha1>} designates: the one
     * whose signature hash matches, else the class's only method of that name; null when there is none.
     */
    public static Method method(String invokerClassName, ClassLoader loader) throws ClassNotFoundException {
        // The name must contain INVOKER. The part before it is the resource class, and the part
        // after it is split at the last underscore. For example,
        // Res$quarkusrestinvoker$get_all_<sha1> gives the class Res, the name get_all and the hash
        // <sha1>, so method names that contain underscores still split correctly.
        int invoker = invokerClassName.indexOf(INVOKER);
        // Passing false resolves the class through the given loader without running its static
        // initializers.
        Class<?> declaring = Class.forName(invokerClassName.substring(0, invoker), false, loader);
        String nameAndHash = invokerClassName.substring(invoker + INVOKER.length());
        String name = nameAndHash.substring(0, nameAndHash.lastIndexOf('_'));
        String hash = nameAndHash.substring(nameAndHash.lastIndexOf('_') + 1);
        // Synthetic methods, such as bridge methods, share the name but are never candidates.
        List<Method> named = Arrays.stream(declaring.getDeclaredMethods())
                .filter(method -> method.getName().equals(name) && !method.isSynthetic()).toList();
        for (Method method : named) {
            if (hash(method).equals(hash)) {
                return method;
            }
        }
        // Fallback when no hash matches: a single method with that name is taken anyway. Two or
        // more overloads with no matching hash, or no method with that name, give null, and
        // ResourceMethodInvoker then fails on invoke.
        return named.size() == 1 ? named.get(0) : null;
    }

    /** The hash that the invoker name of a method carries: of its name, return type and parameters, as the model holds them. */
    public static String hash(Method method) {
        // The string hashed is the method name, then the generic signature of the return type,
        // then the string form of one MethodParameter per parameter with only its name and element
        // type set. Changing either of those helpers changes every hash.
        StringBuilder signature = new StringBuilder(method.getName()).append(signature(method.getGenericReturnType()));
        for (Parameter parameter : method.getParameters()) {
            signature.append(new MethodParameter(name(parameter), elementType(parameter), null, null, null, null,
                    false, null, false, false, false, null, null, null));
        }
        return HashUtil.sha1(signature.toString());
    }

    /**
     * The type a parameter has in the model: the element type of a list, set, optional or array, a placeholder for any
     * other generic type.
     */
    private static String elementType(Parameter parameter) {
        // For example, String[] gives java.lang.String.
        if (parameter.getType().isArray()) {
            return parameter.getType().getComponentType().getName();
        }
        // List<String> gives java.lang.String, and List<Map<String, Integer>> gives java.util.Map
        // because only the raw type of a parameterized argument is kept. Map<String, String> is
        // not one of the four collection types, so it gets the placeholder name.
        if (parameter.getParameterizedType() instanceof ParameterizedType generic) {
            if (!List.of(List.class, Set.class, SortedSet.class, Optional.class).contains(generic.getRawType())) {
                return "org.jboss.resteasy.reactive.DummyElementType";
            }
            Type element = generic.getActualTypeArguments()[0];
            return (element instanceof ParameterizedType parameterized ? parameterized.getRawType() : element).getTypeName();
        }
        // Neither an array nor generic, so the erased class name is used; int gives int.
        return parameter.getType().getName();
    }

    /** Whether a method is a resource method or a sub-resource locator. */
    public static boolean isResourceMethod(Method method) {
        // A bare @Path with no HTTP method annotation still counts, which makes the method a
        // sub-resource locator.
        return method.isAnnotationPresent(Path.class) || httpMethod(method) != null;
    }

    /**
     * The model of a resource class: its path if it is a root, and each resource method of it and of its superclasses
     * that has an invoker. A method with no invoker is left unrouted.
     */
    public static ResourceClass resourceClass(Class<?> type, BeanFactory<Object> factory, Map<Method, Supplier<EndpointInvoker>> invokers,
            Supplier<Boolean> disabled) {
        ResourceClass resource = new ResourceClass();
        resource.setClassName(type.getName());
        resource.setFactory(factory);
        resource.setIsDisabled(disabled);
        Path path = type.getAnnotation(Path.class);
        if (path != null) {
            resource.setPath(path.value());
        }
        List<String> signatures = new ArrayList<>();
        // The walk goes from the class itself up to, but not including, Object. Subclass methods
        // are seen first, so an override hides the superclass method with the same name and
        // parameter types. The signatures list records, for example, get[class java.lang.String,
        // int].
        for (Class<?> declaring = type; declaring != null && declaring != Object.class; declaring = declaring.getSuperclass()) {
            for (Method method : declaring.getDeclaredMethods()) {
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                // The map is keyed by the Method object of the declaring class, so an inherited
                // method is found only if its superclass Method is a key.
                Supplier<EndpointInvoker> invoker = invokers.get(method);
                if (invoker != null && isResourceMethod(method) && !signatures.contains(signature)) {
                    signatures.add(signature);
                    resource.getMethods().add(resourceMethod(type, method, invoker));
                    // The class needs the form when any of its kept methods does.
                    resource.setFormParamRequired(resource.isFormParamRequired() || isFormParamRequired(type, method));
                }
            }
        }
        return resource;
    }

    private static ServerResourceMethod resourceMethod(Class<?> type, Method method, Supplier<EndpointInvoker> invoker) {
        ServerResourceMethod resourceMethod = new ServerResourceMethod();
        resourceMethod.setHttpMethod(httpMethod(method));
        Path path = method.getAnnotation(Path.class);
        resourceMethod.setPath(path == null ? "/" : path.value());
        resourceMethod.setName(method.getName());
        resourceMethod.setReturnType(signature(method.getGenericReturnType()));
        Produces produces = method.isAnnotationPresent(Produces.class) ? method.getAnnotation(Produces.class)
                : type.getAnnotation(Produces.class);
        resourceMethod.setProduces(produces == null ? null : produces.value());
        Consumes consumes = method.isAnnotationPresent(Consumes.class) ? method.getAnnotation(Consumes.class)
                : type.getAnnotation(Consumes.class);
        resourceMethod.setConsumes(consumes == null ? null : consumes.value());
        resourceMethod.setParameters(Arrays.stream(method.getParameters()).map(ResourceModel::parameter)
                .toArray(MethodParameter[]::new));
        resourceMethod.setFormParamRequired(isFormParamRequired(type, method));
        resourceMethod.setFileFormNames(Set.of());
        resourceMethod.setBlocking(true);
        resourceMethod.setInvoker(invoker);
        resourceMethod.setActualDeclaringClassName(method.getDeclaringClass().getName());
        return resourceMethod;
    }

    private static ServerMethodParameter parameter(Parameter parameter) {
        Class<?> type = parameter.getType();
        // The first annotation found, in this order, decides the kind. A parameter with none of
        // them is the body.
        ParameterType parameterType = parameter.isAnnotationPresent(PathParam.class) ? ParameterType.PATH
                : parameter.isAnnotationPresent(QueryParam.class) ? ParameterType.QUERY
                : parameter.isAnnotationPresent(HeaderParam.class) ? ParameterType.HEADER
                : parameter.isAnnotationPresent(FormParam.class) ? ParameterType.FORM
                : parameter.isAnnotationPresent(CookieParam.class) ? ParameterType.COOKIE
                : parameter.isAnnotationPresent(Context.class) ? ParameterType.CONTEXT
                : ParameterType.BODY;
        DefaultValue defaultValue = parameter.getAnnotation(DefaultValue.class);
        // An explicit @DefaultValue wins. Otherwise a boolean defaults to false, any other
        // primitive to 0, and a reference type to null. For example, int first with
        // @DefaultValue("0") gives "0", and a bare long gives "0".
        String defaultString = defaultValue != null ? defaultValue.value()
                : type == boolean.class ? "false" : type.isPrimitive() ? "0" : null;
        // A non-body List parameter takes a ListConverter supplier and passes !list, false, as the
        // flag after its kind. Any other non-body, non-context parameter that is not a String gets
        // a valueOf converter for its boxed type, so int max uses java.lang.Integer. Body, context
        // and String parameters get no converter.
        boolean list = parameterType != ParameterType.BODY && type == List.class;
        boolean converted = parameterType != ParameterType.BODY && parameterType != ParameterType.CONTEXT && type != String.class;
        return new ServerMethodParameter(name(parameter), elementType(parameter), type.getName(), type.getName(), parameterType, !list,
                signature(parameter.getParameterizedType()), list ? new ListConverter.ListSupplier()
                        : converted ? new ReflectionValueOfParameterConverterSupplier(boxed(type).getName()) : null, defaultString,
                false, false, false, null, null, null);
    }

    /** Whether the form is read before the method runs: it has form parameters, or it consumes a form or multipart data. */
    private static boolean isFormParamRequired(Class<?> type, Method method) {
        // @Consumes values are compared by exact string equality, so a media type with extra
        // parameters does not match either form type.
        Consumes consumes = method.isAnnotationPresent(Consumes.class) ? method.getAnnotation(Consumes.class)
                : type.getAnnotation(Consumes.class);
        return Arrays.stream(method.getParameters()).anyMatch(parameter -> parameter.isAnnotationPresent(FormParam.class))
                || consumes != null && (Arrays.asList(consumes.value()).contains(MediaType.APPLICATION_FORM_URLENCODED)
                        || Arrays.asList(consumes.value()).contains(MediaType.MULTIPART_FORM_DATA));
    }

    private static String httpMethod(Method method) {
        // Returns the value of the first annotation whose type carries @HttpMethod, such as GET
        // for @GET. It returns null when there is none.
        for (Annotation annotation : method.getAnnotations()) {
            HttpMethod httpMethod = annotation.annotationType().getAnnotation(HttpMethod.class);
            if (httpMethod != null) {
                return httpMethod.value();
            }
        }
        return null;
    }

    private static String name(Parameter parameter) {
        PathParam path = parameter.getAnnotation(PathParam.class);
        QueryParam query = parameter.getAnnotation(QueryParam.class);
        FormParam form = parameter.getAnnotation(FormParam.class);
        HeaderParam header = parameter.getAnnotation(HeaderParam.class);
        CookieParam cookie = parameter.getAnnotation(CookieParam.class);
        // The annotated name wins, checked as path, query, form, header, then cookie. Otherwise
        // the reflective parameter name is used, which is argN unless the class was compiled with
        // parameter names.
        return path != null ? path.value() : query != null ? query.value() : form != null ? form.value()
                : header != null ? header.value() : cookie != null ? cookie.value() : parameter.getName();
    }

    private static Class<?> boxed(Class<?> type) {
        // MethodType.wrap maps a primitive to its wrapper, for example int to java.lang.Integer. A
        // reference type passes through unchanged.
        return type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
    }

    /** The JVM generic signature of a type, such as {@code Ljava/util/List<Ljava/lang/String;>;}. */
    static String signature(Type type) {
        if (type instanceof Class<?> clazz) {
            return clazz.descriptorString();
        }
        if (type instanceof ParameterizedType parameterized) {
            String raw = signature(parameterized.getRawType());
            // The trailing semicolon of the raw descriptor is dropped so the arguments fit inside;
            // for example, List<String> gives Ljava/util/List<Ljava/lang/String;>;.
            StringBuilder signature = new StringBuilder(raw.substring(0, raw.length() - 1)).append('<');
            for (Type argument : parameterized.getActualTypeArguments()) {
                signature.append(signature(argument));
            }
            return signature.append(">;").toString();
        }
        if (type instanceof WildcardType wildcard) {
            // ? super T gives -T's signature, unbounded ? and ? extends Object give *, and ?
            // extends T gives +T's signature.
            if (wildcard.getLowerBounds().length > 0) {
                return "-" + signature(wildcard.getLowerBounds()[0]);
            }
            return wildcard.getUpperBounds()[0] == Object.class ? "*" : "+" + signature(wildcard.getUpperBounds()[0]);
        }
        if (type instanceof GenericArrayType array) {
            return "[" + signature(array.getGenericComponentType());
        }
        // Any remaining type is treated as a type variable, so a variable E gives TE;.
        return "T" + ((TypeVariable<?>) type).getName() + ";";
    }
}
