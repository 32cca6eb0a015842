/*
 * Makes a RealmLocalizationTextsEntity object whose entity methods are forwarded to a
 * ProxyConfiguration.Interceptor. The forwarded methods are the locale, realm and texts getters
 * and setters, their $$_hibernate_read_/write_ counterparts, equals, hashCode, toString, clone,
 * writeReplace and getHibernateLazyInitializer. Each one puts its arguments in an array and passes
 * them to a single intercept helper, together with a Method handle fixed in the static initializer
 * and the interceptor field. The interceptor is supplied through $$_hibernate_set_interceptor. The
 * entity-entry, dirty-tracking and collection-tracking hooks are not forwarded; they run the
 * inherited code on this object.
 */
package org.keycloak.models.jpa.entities;

import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.bytecode.enhance.internal.tracker.DirtyTracker;
import org.hibernate.bytecode.enhance.spi.CollectionTracker;
import org.hibernate.bytecode.enhance.spi.interceptor.LazyAttributeLoadingInterceptor;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.ManagedEntity;
import org.hibernate.engine.spi.PersistentAttributeInterceptor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;

public class RealmLocalizationTextsEntity$HibernateProxy$lZX45utG extends RealmLocalizationTextsEntity
  implements HibernateProxy, ProxyConfiguration
{
  /**
   * This field holds the forwarding target. It is null until set and is read again by every
   * intercepted call, so swapping it redirects later calls.
   */
  private ProxyConfiguration.Interceptor $$_hibernate_interceptor;
  /**
   * There is one static handle per forwarded method, written only by the static initializer. The
   * dispatcher receives the handle to tell which call it is handling.
   */
  private static final Method getHibernateLazyInitializerMethod;
  private static final Method hibernateWriteRealmMethod;
  private static final Method cloneMethod;
  private static final Method getLocaleMethod;
  private static final Method hibernateReadTextsMethod;
  private static final Method getRealmMethod;
  private static final Method setTextsMethod;
  private static final Method setLocaleMethod;
  private static final Method equalsMethod;
  private static final Method hashCodeMethod;
  private static final Method hibernateWriteLocaleMethod;
  private static final Method getTextsMethod;
  private static final Method writeReplaceMethod;
  private static final Method toStringMethod;
  private static final Method hibernateWriteTextsMethod;
  private static final Method hibernateReadLocaleMethod;
  private static final Method setRealmMethod;
  private static final Method hibernateReadRealmMethod;
  
  protected Object clone()
    throws CloneNotSupportedException
  {
    return intercept(this, cloneMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public Map<String, String> getTexts()
  {
    // The dispatcher returns Object, so the result is cast to the raw Map type. The String key and
    // value types are not checked here, so a map holding other types fails only later, when an
    // entry is used as a String.
    return (Map)intercept(this, getTextsMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void setTexts(Map<String, String> texts)
  {
    // The caller's map reference goes into the argument array as it is; this method makes no copy
    // of it.
    intercept(this, setTextsMethod, new Object[] { texts }, null, $$_hibernate_interceptor);
  }
  
  public String getLocale()
  {
    return (String)intercept(this, getLocaleMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void setLocale(String locale)
  {
    intercept(this, setLocaleMethod, new Object[] { locale }, null, $$_hibernate_interceptor);
  }
  
  public RealmEntity getRealm()
  {
    return (RealmEntity)intercept(this, getRealmMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void setRealm(RealmEntity realm)
  {
    intercept(this, setRealmMethod, new Object[] { realm }, null, $$_hibernate_interceptor);
  }
  
  public String toString()
  {
    return (String)intercept(this, toStringMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public boolean equals(Object other)
  {
    // The false stub gives the cast to Boolean a non-null value to unbox; a null result would
    // throw NullPointerException.
    return (Boolean)intercept(this, equalsMethod, new Object[] { other }, false, $$_hibernate_interceptor);
  }
  
  public int hashCode()
  {
    // For the same reason as in equals, the stub 0 gives the unboxing to int a non-null Integer.
    return (Integer)intercept(this, hashCodeMethod, new Object[0], 0, $$_hibernate_interceptor);
  }
  
  /**
   * The entity-entry and managed-entity link accessors skip the interceptor and call the inherited
   * code, so this bookkeeping stays on the proxy instance.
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
   * The attribute dirty-tracking hooks also go straight to super, so recorded changes are held on
   * this object and never pass through the dispatcher.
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
   * The collection dirty-state hooks are routed to super in the same way as the other tracking
   * hooks, so collection change tracking stays on this instance.
   */
  public boolean $$_hibernate_areCollectionFieldsDirty()
  {
    return super.$$_hibernate_areCollectionFieldsDirty();
  }
  
  public void $$_hibernate_getCollectionFieldDirtyNames(DirtyTracker tracker)
  {
    super.$$_hibernate_getCollectionFieldDirtyNames(tracker);
  }
  
  public void $$_hibernate_clearDirtyCollectionNames()
  {
    super.$$_hibernate_clearDirtyCollectionNames();
  }
  
  public void $$_hibernate_removeDirtyFields(LazyAttributeLoadingInterceptor interceptor)
  {
    super.$$_hibernate_removeDirtyFields(interceptor);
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
  
  public String $$_hibernate_read_locale()
  {
    return (String)intercept(this, hibernateReadLocaleMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_locale(String locale)
  {
    intercept(this, hibernateWriteLocaleMethod, new Object[] { locale }, null, $$_hibernate_interceptor);
  }
  
  /**
   * The raw Map in this signature matches the erased type Map.class used for the write handle
   * lookup in the static initializer.
   */
  public Map $$_hibernate_read_texts()
  {
    return (Map)intercept(this, hibernateReadTextsMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void $$_hibernate_write_texts(Map texts)
  {
    intercept(this, hibernateWriteTextsMethod, new Object[] { texts }, null, $$_hibernate_interceptor);
  }
  
  /**
   * HibernateProxy extends Serializable, so Java serialization calls this method on this object
   * and writes out whatever the dispatch returns in its place.
   */
  public Object writeReplace()
  {
    return intercept(this, writeReplaceMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public LazyInitializer getHibernateLazyInitializer()
  {
    return (LazyInitializer)intercept(this, getHibernateLazyInitializerMethod, new Object[0], null, $$_hibernate_interceptor);
  }
  
  public void $$_hibernate_set_interceptor(ProxyConfiguration.Interceptor interceptor)
  {
    // This is a plain assignment, and passing null returns the object to its initial unset state.
    $$_hibernate_interceptor = interceptor;
  }
  
  // Throws any throwable without declaring it as checked
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // T erases to Throwable, so this cast is never checked at runtime and the throwable leaves
    // unchanged. The RuntimeException return type only lets callers write throw rethrow(...), so
    // the compiler treats the branch as ended.
    throw (T) thrown;
  }

  private static Object intercept(Object proxy, Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
    try {
      // The dispatcher is declared to throw Throwable. Rethrowing whatever it throws unwrapped
      // lets checked exceptions from the interceptor reach callers whose methods declare none.
      return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
    }
    catch (Throwable throwable) {
      throw rethrow( throwable );
    }
  }
  
  /**
   * This block resolves all handles once, when the class is initialized. getMethod also returns
   * inherited public methods, so equals, hashCode and toString resolve even if the entity does not
   * declare them.
   */
  static
  {
    try
    {
      getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod("getHibernateLazyInitializer");
      hibernateWriteRealmMethod = RealmLocalizationTextsEntity.class.getMethod("$$_hibernate_write_realm", RealmEntity.class);
      // clone is protected on Object and is invisible to getMethod, so getDeclaredMethod is used.
      cloneMethod = Object.class.getDeclaredMethod("clone");
      getLocaleMethod = RealmLocalizationTextsEntity.class.getMethod("getLocale");
      hibernateReadTextsMethod = RealmLocalizationTextsEntity.class.getMethod("$$_hibernate_read_texts");
      getRealmMethod = RealmLocalizationTextsEntity.class.getMethod("getRealm");
      // Generic parameters erase at runtime, so the lookup for setTexts uses plain Map.class.
      setTextsMethod = RealmLocalizationTextsEntity.class.getMethod("setTexts", Map.class);
      setLocaleMethod = RealmLocalizationTextsEntity.class.getMethod("setLocale", String.class);
      equalsMethod = RealmLocalizationTextsEntity.class.getMethod("equals", Object.class);
      hashCodeMethod = RealmLocalizationTextsEntity.class.getMethod("hashCode");
      hibernateWriteLocaleMethod = RealmLocalizationTextsEntity.class.getMethod("$$_hibernate_write_locale", String.class);
      getTextsMethod = RealmLocalizationTextsEntity.class.getMethod("getTexts");
      writeReplaceMethod = HibernateProxy.class.getMethod("writeReplace");
      // toString is looked up on the entity class, so the handle is the entity's own override if
      // it declares one, and Object's otherwise.
      toStringMethod = RealmLocalizationTextsEntity.class.getMethod("toString");
      hibernateWriteTextsMethod = RealmLocalizationTextsEntity.class.getMethod("$$_hibernate_write_texts", Map.class);
      hibernateReadLocaleMethod = RealmLocalizationTextsEntity.class.getMethod("$$_hibernate_read_locale");
      setRealmMethod = RealmLocalizationTextsEntity.class.getMethod("setRealm", RealmEntity.class);
      hibernateReadRealmMethod = RealmLocalizationTextsEntity.class.getMethod("$$_hibernate_read_realm");
    }
    catch (Throwable thrown)
    {
      // A failed lookup is rethrown unwrapped and aborts initialization of this class, so no
      // instance can be created while a handle is unassigned.
      throw rethrow(thrown);
    }
  }
}
