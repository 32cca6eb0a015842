package io.quarkus.runner;

import java.util.List;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.commons.ClassRemapper;
import net.bytebuddy.jar.asm.commons.SimpleRemapper;
import net.bytebuddy.pool.TypePool;

import org.hibernate.bytecode.internal.bytebuddy.ByteBuddyState;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.pojo.bytebuddy.ByteBuddyProxyHelper;

/**
 * Defines the classes that the recorded steps name but that only the Quarkus build would have generated: the
 * Hibernate proxies that are not shipped, and the endpoint invokers. Shipped classes are loaded first, from the parent.
 */
public class GeneratedClassLoader extends ClassLoader {

    private static final String HIBERNATE_PROXY = "$HibernateProxy$";

    private final ByteBuddyProxyHelper proxyHelper = new ByteBuddyProxyHelper(new ByteBuddyState());

    public GeneratedClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.contains(ResourceModel.INVOKER)) {
            return define(name, new ByteBuddy().subclass(ResourceMethodInvoker.class).make().getBytes());
        }
        int proxy = name.indexOf(HIBERNATE_PROXY);
        if (proxy < 0) {
            throw new ClassNotFoundException(name);
        }
        Class<?> entity = loadClass(name.substring(0, proxy));
        byte[] generated = proxyHelper.buildUnloadedProxy(TypePool.Default.of(getParent()), TypeDescription.ForLoadedType.of(entity),
                List.of(TypeDescription.ForLoadedType.of(HibernateProxy.class))).getBytes();
        return define(name, generated);
    }

    /** Defines the class under the recorded name, whatever name the generator gave it. */
    private Class<?> define(String name, byte[] bytecode) {
        ClassReader reader = new ClassReader(bytecode);
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRemapper(writer, new SimpleRemapper(reader.getClassName(), name.replace('.', '/'))), 0);
        byte[] renamed = writer.toByteArray();
        return defineClass(name, renamed, 0, renamed.length);
    }
}
