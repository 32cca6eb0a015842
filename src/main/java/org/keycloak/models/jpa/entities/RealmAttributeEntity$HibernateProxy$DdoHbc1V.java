/*
 * Makes a RealmAttributeEntity object whose entity methods are forwarded to a
 * ProxyConfiguration.Interceptor. Each forwarded method works the same way: it puts its arguments
 * in an array, adds a Method handle resolved once in the static initializer and the current
 * interceptor field, and passes all of them to the shared intercept helper. The forwarded methods
 * are the getters, the setters, the $$_hibernate_read_/write_ accessors, equals, hashCode,
 * toString, clone, writeReplace and getHibernateLazyInitializer. The interceptor is installed
 * through $$_hibernate_set_interceptor. The entity-entry and dirty-tracking methods are not
 * forwarded; they run the inherited code on this object.
 */
package org.keycloak.models.jpa.entities;

import java.lang.reflect.Method;

import org.hibernate.bytecode.enhance.spi.CollectionTracker;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.ManagedEntity;
import org.hibernate.engine.spi.PersistentAttributeInterceptor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;

public class RealmAttributeEntity$HibernateProxy$DdoHbc1V extends RealmAttributeEntity
  implements HibernateProxy, ProxyConfiguration
{
  /**
   * This field is the target of every forwarded call. It stays null until
   * $$_hibernate_set_interceptor assigns it. Each intercepted method reads it again on every call,
   * so a later reassignment takes effect on the next call.
   */
  private ProxyConfiguration.Interceptor $$_hibernate_interceptor;
  /**
   * These handles are shared by all instances and each is assigned once in the static initializer.
   * The dispatcher receives one with each call, which tells it which method is being forwarded.
   */
  private static final Method hibernateWriteNameMethod;
  private static final Method getHibernateLazyInitializerMethod;
  private static final Method hibernateReadRealmMethod;
  private static final Method hibernateWriteRealmMethod;
  private static final Method getRealmMethod;
  private static final Method cloneMethod;
  private static final Method hibernateReadNameMethod;
  private static final Method toStringMethod;
  private static final Method equalsMethod;
  private static final Method getValueMethod;
  private static final Method setRealmMethod;
  private static final Method setNameMethod;
  private static final Method hibernateReadValueMethod;
  private static final Method hibernateWriteValueMethod;
  private static final Method writeReplaceMethod;
  private static final Method setValueMethod;
  private static final Method hashCodeMethod;
  private static final Method getNameMethod;
  
  protected Object clone()
    throws CloneNotSupportedException
  {
    // Methods without parameters pass a zero-length array, not null, so the dispatcher always gets
    // an argument array.
    return intercept(this, cloneMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public String toString()
  {
    return (String)intercept(this, toStringMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public String getName()
  {
    return (String)intercept(this, getNameMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void setName(String name)
  {
    intercept(this, setNameMethod, new Object[] { name }, null, $$_hibernate_interceptor);
  }
  
  public String getValue()
  {
    return (String)intercept(this, getValueMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void setValue(String value)
  {
    intercept(this, setValueMethod, new Object[] { value }, null, $$_hibernate_interceptor);
  }
  
  public RealmEntity getRealm()
  {
    return (RealmEntity)intercept(this, getRealmMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void setRealm(RealmEntity realm)
  {
    intercept(this, setRealmMethod, new Object[] { realm }, null, $$_hibernate_interceptor);
  }
  
  public boolean equals(Object other)
  {
    // The stub is false rather than null because the result is cast to Boolean and unboxed, and
    // unboxing a null would throw NullPointerException.
    return (Boolean)intercept(this, equalsMethod, new Object[] { other }, false, $$_hibernate_interceptor);
  }
  
  public int hashCode()
  {
    // For the same reason as in equals, the stub 0 gives the cast to Integer and the unboxing to
    // int a non-null value.
    return (Integer)intercept(this, hashCodeMethod, new Object[0], 0, $$_hibernate_interceptor);
  }
  
  /**
   * The entity-entry and managed-entity link accessors bypass the interceptor and call the
   * inherited implementations, so this bookkeeping lives on the proxy object itself.
   */
  public Object $$_hibernate_getEntityInstance()
  {
    return super.$$_hibernate_getEntityInstance();
  }
  
  public EntityEntry $$_hibernate_getEntityEntry()
  {
    return super.$$_hibernate_getEntityEntry();
  }
  
  public void $$_hibernate_setEntityEntry(EntityEntry entityEntry)
  {
    super.$$_hibernate_setEntityEntry(entityEntry);
  }
  
  public ManagedEntity $$_hibernate_getPreviousManagedEntity()
  {
    return super.$$_hibernate_getPreviousManagedEntity();
  }
  
  public void $$_hibernate_setPreviousManagedEntity(ManagedEntity previous)
  {
    super.$$_hibernate_setPreviousManagedEntity(previous);
  }
  
  public ManagedEntity $$_hibernate_getNextManagedEntity()
  {
    return super.$$_hibernate_getNextManagedEntity();
  }
  
  public void $$_hibernate_setNextManagedEntity(ManagedEntity next)
  {
    super.$$_hibernate_setNextManagedEntity(next);
  }
  
  public boolean $$_hibernate_useTracker()
  {
    return super.$$_hibernate_useTracker();
  }
  
  public void $$_hibernate_setUseTracker(boolean useTracker)
  {
    super.$$_hibernate_setUseTracker(useTracker);
  }
  
  public PersistentAttributeInterceptor $$_hibernate_getInterceptor()
  {
    return super.$$_hibernate_getInterceptor();
  }
  
  public void $$_hibernate_setInterceptor(PersistentAttributeInterceptor interceptor)
  {
    super.$$_hibernate_setInterceptor(interceptor);
  }
  
  /**
   * The dirty-tracking hooks also go straight to super, so attribute changes recorded through them
   * are held on this instance and are never seen by the interceptor.
   */
  public void $$_hibernate_trackChange(String attributeName)
  {
    super.$$_hibernate_trackChange(attributeName);
  }
  
  public String[] $$_hibernate_getDirtyAttributes()
  {
    return super.$$_hibernate_getDirtyAttributes();
  }
  
  public boolean $$_hibernate_hasDirtyAttributes()
  {
    return super.$$_hibernate_hasDirtyAttributes();
  }
  
  public void $$_hibernate_clearDirtyAttributes()
  {
    super.$$_hibernate_clearDirtyAttributes();
  }
  
  public void $$_hibernate_suspendDirtyTracking(boolean suspend)
  {
    super.$$_hibernate_suspendDirtyTracking(suspend);
  }
  
  public CollectionTracker $$_hibernate_getCollectionTracker()
  {
    return super.$$_hibernate_getCollectionTracker();
  }
  
  /**
   * The field-level read and write accessors, unlike the tracking hooks, are forwarded, so raw
   * attribute access on this object also reaches the interceptor.
   */
  public RealmEntity $$_hibernate_read_realm()
  {
    return (RealmEntity)intercept(this, hibernateReadRealmMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_realm(RealmEntity realm)
  {
    intercept(this, hibernateWriteRealmMethod, new Object[] { realm }, null, $$_hibernate_interceptor);
  }
  
  public String $$_hibernate_read_name()
  {
    return (String)intercept(this, hibernateReadNameMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_name(String name)
  {
    intercept(this, hibernateWriteNameMethod, new Object[] { name }, null, $$_hibernate_interceptor);
  }
  
  public String $$_hibernate_read_value()
  {
    return (String)intercept(this, hibernateReadValueMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_value(String value)
  {
    intercept(this, hibernateWriteValueMethod, new Object[] { value }, null, $$_hibernate_interceptor);
  }
  
  public Object writeReplace()
  {
    return intercept(this, writeReplaceMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  /**
   * This class keeps no LazyInitializer field of its own. The result is whatever the dispatch
   * returns for this handle, with null as the stub.
   */
  public LazyInitializer getHibernateLazyInitializer()
  {
    return (LazyInitializer)intercept(this, getHibernateLazyInitializerMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void $$_hibernate_set_interceptor(ProxyConfiguration.Interceptor interceptor)
  {
    // This is a plain assignment, and passing null puts the object back into its initial unset
    // state.
    $$_hibernate_interceptor = interceptor;
  }
  
  // Throws any throwable without declaring it as checked
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // T erases to Throwable, so the cast is never checked at runtime and the original throwable,
    // checked or not, leaves unchanged. The RuntimeException return type only lets callers write
    // throw rethrow(...), which tells the compiler the branch ends there.
    throw (T) thrown;
  }

  private static Object intercept(Object proxy, Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
    try {
      // The dispatcher is declared to throw Throwable. Catching everything and rethrowing it
      // unwrapped means a checked exception from the interceptor reaches the caller as it is, even
      // from methods that declare none.
      return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
    }
    catch (Throwable throwable) {
      throw rethrow( throwable );
    }
  }
  
  /**
   * This block resolves every handle once, at class initialization. getMethod also finds inherited
   * public methods, so names such as hashCode resolve whether or not the entity declares them.
   */
  static
  {
    try
    {
      hibernateWriteNameMethod = RealmAttributeEntity.class.getMethod("$$_hibernate_write_name", String.class);
      getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod("getHibernateLazyInitializer");
      hibernateReadRealmMethod = RealmAttributeEntity.class.getMethod("$$_hibernate_read_realm");
      hibernateWriteRealmMethod = RealmAttributeEntity.class.getMethod("$$_hibernate_write_realm", RealmEntity.class);
      getRealmMethod = RealmAttributeEntity.class.getMethod("getRealm");
      // clone is protected on Object, and getMethod only returns public methods, so
      // getDeclaredMethod is needed here.
      cloneMethod = Object.class.getDeclaredMethod("clone");
      hibernateReadNameMethod = RealmAttributeEntity.class.getMethod("$$_hibernate_read_name");
      // toString is resolved against Object, so the handle given to the dispatcher is Object's
      // declaration even if the entity overrides it.
      toStringMethod = Object.class.getMethod("toString");
      equalsMethod = RealmAttributeEntity.class.getMethod("equals", Object.class);
      getValueMethod = RealmAttributeEntity.class.getMethod("getValue");
      setRealmMethod = RealmAttributeEntity.class.getMethod("setRealm", RealmEntity.class);
      setNameMethod = RealmAttributeEntity.class.getMethod("setName", String.class);
      hibernateReadValueMethod = RealmAttributeEntity.class.getMethod("$$_hibernate_read_value");
      hibernateWriteValueMethod = RealmAttributeEntity.class.getMethod("$$_hibernate_write_value", String.class);
      writeReplaceMethod = HibernateProxy.class.getMethod("writeReplace");
      setValueMethod = RealmAttributeEntity.class.getMethod("setValue", String.class);
      hashCodeMethod = RealmAttributeEntity.class.getMethod("hashCode");
      getNameMethod = RealmAttributeEntity.class.getMethod("getName");
    }
    catch (Throwable thrown)
    {
      // Any failed lookup, such as a missing method, is rethrown unwrapped and aborts
      // initialization of this class, so no instance can exist with an unassigned handle.
      throw rethrow(thrown);
    }
  }
}
