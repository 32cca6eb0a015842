/*
 * Stands in for a ResourceAttributeEntity under Hibernate by sending each entity accessor, equals,
 * hashCode, toString, clone, writeReplace and getHibernateLazyInitializer to a per-instance
 * ProxyConfiguration.Interceptor. The Method handles for these calls are looked up once, when the
 * class loads, and every instance shares them. Each routed method packs its arguments into an
 * Object array and passes them, its Method handle, a stub value and the interceptor to the shared
 * intercept helper. The ManagedEntity and dirty-tracking methods skip the interceptor and call the
 * superclass directly.
 */
package org.keycloak.authorization.jpa.entities;

import java.lang.reflect.Method;

import org.hibernate.bytecode.enhance.spi.CollectionTracker;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.ManagedEntity;
import org.hibernate.engine.spi.PersistentAttributeInterceptor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;

/**
 * Hibernate proxy for {@link ResourceAttributeEntity}; entity calls are routed through the proxy interceptor.
 */
public class ResourceAttributeEntity$HibernateProxy$EXVtPimr
  extends ResourceAttributeEntity
  implements HibernateProxy, ProxyConfiguration
{
  /**
   * Set only through $$_hibernate_set_interceptor; each routed method reads this field at call
   * time, so a call made before it is set passes null to the dispatcher.
   */
  private ProxyConfiguration.Interceptor $$_hibernate_interceptor;
  /**
   * Static handles that the intercept helper passes to the dispatcher to say which method was
   * called; they are assigned once in the static initializer below.
   */
  private static final Method setNameMethod;
  private static final Method getHibernateLazyInitializerMethod;
  private static final Method getValueMethod;
  private static final Method equalsMethod;
  private static final Method $$_hibernate_write_resourceMethod;
  private static final Method $$_hibernate_read_nameMethod;
  private static final Method setValueMethod;
  private static final Method cloneMethod;
  private static final Method getResourceMethod;
  private static final Method getIdMethod;
  private static final Method $$_hibernate_read_valueMethod;
  private static final Method toStringMethod;
  private static final Method setResourceMethod;
  private static final Method $$_hibernate_write_idMethod;
  private static final Method setIdMethod;
  private static final Method $$_hibernate_write_nameMethod;
  private static final Method getNameMethod;
  private static final Method $$_hibernate_read_idMethod;
  private static final Method writeReplaceMethod;
  private static final Method hashCodeMethod;
  private static final Method $$_hibernate_read_resourceMethod;
  private static final Method $$_hibernate_write_valueMethod;
  
  @Override
  protected Object clone()
    throws CloneNotSupportedException
  {
    // clone passes no arguments and a null stub; a CloneNotSupportedException coming back from the
    // dispatcher is rethrown unchanged by the intercept helper.
    return intercept(this, cloneMethod, new Object[0], null, this.$$_hibernate_interceptor); }
  /**
   * toString uses the handle from Object, so the dispatcher gets the Object-level method, not a
   * subclass override.
   */
  @Override public String toString() { return (String)intercept(this, toStringMethod, new Object[0], null, this.$$_hibernate_interceptor); }
  public String getId() { return (String)intercept(this, getIdMethod, new Object[0], null, this.$$_hibernate_interceptor); }
  /**
   * Setters wrap their single argument in a one-element array, the order the Method handle's
   * parameter list expects.
   */
  public void setId(String id) { intercept(this, setIdMethod, new Object[] { id }, null, this.$$_hibernate_interceptor); }
  public String getName() { return (String)intercept(this, getNameMethod, new Object[0], null, this.$$_hibernate_interceptor); }
  public void setName(String name) { intercept(this, setNameMethod, new Object[] { name }, null, this.$$_hibernate_interceptor); }
  public String getValue() { return (String)intercept(this, getValueMethod, new Object[0], null, this.$$_hibernate_interceptor); }
  public void setValue(String value) { intercept(this, setValueMethod, new Object[] { value }, null, this.$$_hibernate_interceptor); }
  public ResourceEntity getResource() { return (ResourceEntity)intercept(this, getResourceMethod, new Object[0], null, this.$$_hibernate_interceptor); }
  public void setResource(ResourceEntity resource) { intercept(this, setResourceMethod, new Object[] { resource }, null, this.$$_hibernate_interceptor); }
  /**
   * equals passes false as the stub, not null, to match its primitive return; a null Boolean would
   * throw NullPointerException when unboxed.
   */
  @Override public boolean equals(Object other) { return (Boolean)intercept(this, equalsMethod, new Object[] { other }, false, this.$$_hibernate_interceptor); }
  /**
   * hashCode passes 0 as its stub for the same unboxing reason as equals.
   */
  @Override public int hashCode() { return (Integer)intercept(this, hashCodeMethod, new Object[0], 0, this.$$_hibernate_interceptor); } @Override public Object $$_hibernate_getEntityInstance() {
    return super.$$_hibernate_getEntityInstance();
  }
  
  /**
   * These ManagedEntity and dirty-tracking methods call super directly, so they act on the proxy
   * object's own inherited state and the interceptor never sees them.
   */
  @Override public EntityEntry $$_hibernate_getEntityEntry() { return super.$$_hibernate_getEntityEntry(); }
  @Override public void $$_hibernate_setEntityEntry(EntityEntry entityEntry) { super.$$_hibernate_setEntityEntry(entityEntry); }
  @Override public ManagedEntity $$_hibernate_getPreviousManagedEntity() { return super.$$_hibernate_getPreviousManagedEntity(); }
  @Override public void $$_hibernate_setPreviousManagedEntity(ManagedEntity previous) { super.$$_hibernate_setPreviousManagedEntity(previous); }
  @Override public ManagedEntity $$_hibernate_getNextManagedEntity() { return super.$$_hibernate_getNextManagedEntity(); }
  @Override public void $$_hibernate_setNextManagedEntity(ManagedEntity next) { super.$$_hibernate_setNextManagedEntity(next); }
  @Override public boolean $$_hibernate_useTracker() { return super.$$_hibernate_useTracker(); }
  @Override public void $$_hibernate_setUseTracker(boolean useTracker) { super.$$_hibernate_setUseTracker(useTracker); }
  @Override public PersistentAttributeInterceptor $$_hibernate_getInterceptor() { return super.$$_hibernate_getInterceptor(); }
  @Override public void $$_hibernate_setInterceptor(PersistentAttributeInterceptor interceptor) { super.$$_hibernate_setInterceptor(interceptor); }
  @Override public void $$_hibernate_trackChange(String attributeName) { super.$$_hibernate_trackChange(attributeName); }
  @Override public String[] $$_hibernate_getDirtyAttributes() { return super.$$_hibernate_getDirtyAttributes(); }
  @Override public boolean $$_hibernate_hasDirtyAttributes() { return super.$$_hibernate_hasDirtyAttributes(); }
  @Override public void $$_hibernate_clearDirtyAttributes() { super.$$_hibernate_clearDirtyAttributes(); }
  @Override public void $$_hibernate_suspendDirtyTracking(boolean suspend) { super.$$_hibernate_suspendDirtyTracking(suspend); }
  @Override public CollectionTracker $$_hibernate_getCollectionTracker() { return super.$$_hibernate_getCollectionTracker(); }
  /**
   * The $$_hibernate_read_ and $$_hibernate_write_ field accessors are routed through the
   * interceptor like the public getters and setters.
   */
  public String $$_hibernate_read_id() { return (String)intercept(this, $$_hibernate_read_idMethod, new Object[0], null, this.$$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_id(String id) { intercept(this, $$_hibernate_write_idMethod, new Object[] { id }, null, this.$$_hibernate_interceptor); }
  public ResourceEntity $$_hibernate_read_resource() { return (ResourceEntity)intercept(this, $$_hibernate_read_resourceMethod, new Object[0], null, this.$$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_resource(ResourceEntity resource) { intercept(this, $$_hibernate_write_resourceMethod, new Object[] { resource }, null, this.$$_hibernate_interceptor); }
  public String $$_hibernate_read_name() { return (String)intercept(this, $$_hibernate_read_nameMethod, new Object[0], null, this.$$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_name(String name) { intercept(this, $$_hibernate_write_nameMethod, new Object[] { name }, null, this.$$_hibernate_interceptor); }
  public String $$_hibernate_read_value() { return (String)intercept(this, $$_hibernate_read_valueMethod, new Object[0], null, this.$$_hibernate_interceptor);
  }
  
  /**
   * Java serialization calls writeReplace and writes the object it returns; here that object comes
   * from the interceptor, and its handle is taken from HibernateProxy.
   */
  public void $$_hibernate_write_value(String value) { intercept(this, $$_hibernate_write_valueMethod, new Object[] { value }, null, this.$$_hibernate_interceptor); } public Object writeReplace() {
    return intercept(this, writeReplaceMethod, new Object[0], null, this.$$_hibernate_interceptor);
  }
  
  /**
   * Even the lazy initializer is fetched through the interceptor, using the HibernateProxy handle.
   */
  public LazyInitializer getHibernateLazyInitializer() { return (LazyInitializer)intercept(this, getHibernateLazyInitializerMethod, new Object[0], null, this.$$_hibernate_interceptor);
  }
  
  /**
   * A plain field write with no synchronization; it replaces any earlier interceptor for all later
   * calls on this instance.
   */
  public void $$_hibernate_set_interceptor(ProxyConfiguration.Interceptor interceptor) { this.$$_hibernate_interceptor = interceptor; }
  
  static { try {
      // getMethod finds only public methods, including inherited ones; a missing name or parameter
      // type throws NoSuchMethodException, which the catch below rethrows.
      setNameMethod = ResourceAttributeEntity.class.getMethod("setName", String.class);
      getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod("getHibernateLazyInitializer");
      getValueMethod = ResourceAttributeEntity.class.getMethod("getValue");
      equalsMethod = ResourceAttributeEntity.class.getMethod("equals", Object.class);
      $$_hibernate_write_resourceMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_write_resource", ResourceEntity.class);
      $$_hibernate_read_nameMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_read_name");
      setValueMethod = ResourceAttributeEntity.class.getMethod("setValue", String.class);
      // clone is protected on Object, so getMethod would not find it; getDeclaredMethod on
      // Object.class is used instead.
      cloneMethod = Object.class.getDeclaredMethod("clone");
      getResourceMethod = ResourceAttributeEntity.class.getMethod("getResource");
      getIdMethod = ResourceAttributeEntity.class.getMethod("getId");
      $$_hibernate_read_valueMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_read_value");
      toStringMethod = Object.class.getMethod("toString");
      setResourceMethod = ResourceAttributeEntity.class.getMethod("setResource", ResourceEntity.class);
      $$_hibernate_write_idMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_write_id", String.class);
      setIdMethod = ResourceAttributeEntity.class.getMethod("setId", String.class);
      $$_hibernate_write_nameMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_write_name", String.class);
      getNameMethod = ResourceAttributeEntity.class.getMethod("getName");
      $$_hibernate_read_idMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_read_id");
      writeReplaceMethod = HibernateProxy.class.getMethod("writeReplace");
      hashCodeMethod = ResourceAttributeEntity.class.getMethod("hashCode");
      $$_hibernate_read_resourceMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_read_resource");
      $$_hibernate_write_valueMethod = ResourceAttributeEntity.class.getMethod("$$_hibernate_write_value", String.class);
    } catch (Throwable thrown) {
      // The throw makes the catch end abruptly, so the compiler sees every static final handle as
      // definitely assigned. The checked NoSuchMethodException can leave the static initializer
      // only through rethrow, and the JVM then wraps it in ExceptionInInitializerError, so the
      // class fails to load.
      throw rethrow(thrown);
    }
  }
  
  // Rethrows the given throwable unchanged without declaring it as checked.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is erased, so the cast does nothing at runtime and the original throwable propagates as it
    // is. The RuntimeException return type exists only so callers can write throw rethrow(...).
    throw (T) thrown;
  }

  /**
   * Single path for every intercepted call: it delegates to InterceptorDispatcher.intercept and
   * returns its result for the caller to cast. Any Throwable, checked or not, is rethrown
   * unchanged, so callers whose signatures declare no checked exceptions can still pass them on.
   */
  private static Object intercept(Object proxy, Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
    try {
      return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
    }
    catch (Throwable throwable) {
      throw rethrow( throwable );
    }
  }
}
