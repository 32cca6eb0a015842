/*
 * Stands in for a UserRequiredActionEntity row. Its user and action accessors, their read/write
 * hooks, equals, hashCode, toString, clone, writeReplace and getHibernateLazyInitializer all
 * forward to one interceptor through the static intercept helper, each with a Method handle fixed
 * in the static initializer. The interceptor is held per instance and is null until
 * $$_hibernate_set_interceptor supplies it, so that setter has to run before any forwarded call.
 * The entity-entry, managed-entity link and dirty-tracking methods call the inherited
 * implementations directly and never reach the interceptor.
 */
package org.keycloak.models.jpa.entities;

import org.hibernate.bytecode.enhance.spi.CollectionTracker;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;

public class UserRequiredActionEntity$HibernateProxy$qVUnslpk extends UserRequiredActionEntity implements HibernateProxy, ProxyConfiguration {
	/**
	 * Set only through $$_hibernate_set_interceptor and read by every forwarded call.
	 */
	private ProxyConfiguration.Interceptor $$_hibernate_interceptor;
	/**
	 * Fourteen handles shared across instances, one per forwarded method, each filled once in the
	 * static block.
	 */
	private static final java.lang.reflect.Method writeUserMethod;
	private static final java.lang.reflect.Method readActionMethod;
	private static final java.lang.reflect.Method getHibernateLazyInitializerMethod;
	private static final java.lang.reflect.Method equalsMethod;
	private static final java.lang.reflect.Method setActionMethod;
	private static final java.lang.reflect.Method cloneMethod;
	private static final java.lang.reflect.Method getUserMethod;
	private static final java.lang.reflect.Method writeActionMethod;
	private static final java.lang.reflect.Method toStringMethod;
	private static final java.lang.reflect.Method hashCodeMethod;
	private static final java.lang.reflect.Method readUserMethod;
	private static final java.lang.reflect.Method writeReplaceMethod;
	private static final java.lang.reflect.Method getActionMethod;
	private static final java.lang.reflect.Method setUserMethod;
	/**
	 * Cloning is delegated as well, so the returned copy comes from the interceptor and not from a
	 * direct super.clone() call.
	 */
	@Override
	protected java.lang.Object clone() throws java.lang.CloneNotSupportedException {
		return intercept(this, cloneMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	@Override
	public java.lang.String toString() {
		return (String) intercept(this, toStringMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	/**
	 * For example, getAction() becomes intercept(this, getActionMethod, empty array, null,
	 * interceptor), and the result is cast to String.
	 */
	public java.lang.String getAction() {
		return (String) intercept(this, getActionMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	/**
	 * The dispatcher's result is discarded because the method is void. This method does not assign
	 * the inherited action field itself.
	 */
	public void setAction(java.lang.String action) {
		intercept(this, setActionMethod, new Object[]{action}, null, $$_hibernate_interceptor);
	}

	public org.keycloak.models.jpa.entities.UserEntity getUser() {
		return (UserEntity) intercept(this, getUserMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void setUser(org.keycloak.models.jpa.entities.UserEntity user) {
		intercept(this, setUserMethod, new Object[]{user}, null, $$_hibernate_interceptor);
	}

	/**
	 * The stub is false rather than null, and hashCode uses 0, so that unboxing the result to a
	 * primitive cannot hit a null.
	 */
	@Override
	public boolean equals(java.lang.Object other) {
		return (Boolean) intercept(this, equalsMethod, new Object[]{other}, false, $$_hibernate_interceptor);
	}

	@Override
	public int hashCode() {
		return (Integer) intercept(this, hashCodeMethod, new Object[0], 0, $$_hibernate_interceptor);
	}

	/**
	 * This and the following methods up to $$_hibernate_getCollectionTracker call super instead of
	 * forwarding, so they run on the proxy's inherited implementation.
	 */
	@Override
	public java.lang.Object $$_hibernate_getEntityInstance() {
		return super.$$_hibernate_getEntityInstance();
	}

	@Override
	public org.hibernate.engine.spi.EntityEntry $$_hibernate_getEntityEntry() {
		return super.$$_hibernate_getEntityEntry();
	}

	@Override
	public void $$_hibernate_setEntityEntry(org.hibernate.engine.spi.EntityEntry entry) {
		super.$$_hibernate_setEntityEntry(entry);
	}

	@Override
	public org.hibernate.engine.spi.ManagedEntity $$_hibernate_getPreviousManagedEntity() {
		return super.$$_hibernate_getPreviousManagedEntity();
	}

	@Override
	public void $$_hibernate_setPreviousManagedEntity(org.hibernate.engine.spi.ManagedEntity entity) {
		super.$$_hibernate_setPreviousManagedEntity(entity);
	}

	@Override
	public org.hibernate.engine.spi.ManagedEntity $$_hibernate_getNextManagedEntity() {
		return super.$$_hibernate_getNextManagedEntity();
	}

	@Override
	public void $$_hibernate_setNextManagedEntity(org.hibernate.engine.spi.ManagedEntity entity) {
		super.$$_hibernate_setNextManagedEntity(entity);
	}

	@Override
	public boolean $$_hibernate_useTracker() {
		return super.$$_hibernate_useTracker();
	}

	@Override
	public void $$_hibernate_setUseTracker(boolean useTracker) {
		super.$$_hibernate_setUseTracker(useTracker);
	}

	@Override
	public org.hibernate.engine.spi.PersistentAttributeInterceptor $$_hibernate_getInterceptor() {
		return super.$$_hibernate_getInterceptor();
	}

	@Override
	public void $$_hibernate_setInterceptor(org.hibernate.engine.spi.PersistentAttributeInterceptor interceptor) {
		super.$$_hibernate_setInterceptor(interceptor);
	}

	/**
	 * Dirty tracking is not forwarded either: recording a change, querying or clearing dirty
	 * attributes, and suspending tracking all use the inherited versions.
	 */
	@Override
	public void $$_hibernate_trackChange(String attributeName) {
		super.$$_hibernate_trackChange(attributeName);
	}

	@Override
	public String[] $$_hibernate_getDirtyAttributes() {
		return super.$$_hibernate_getDirtyAttributes();
	}

	@Override
	public boolean $$_hibernate_hasDirtyAttributes() {
		return super.$$_hibernate_hasDirtyAttributes();
	}

	@Override
	public void $$_hibernate_clearDirtyAttributes() {
		super.$$_hibernate_clearDirtyAttributes();
	}

	@Override
	public void $$_hibernate_suspendDirtyTracking(boolean suspend) {
		super.$$_hibernate_suspendDirtyTracking(suspend);
	}

	@Override
	public CollectionTracker $$_hibernate_getCollectionTracker() {
		return super.$$_hibernate_getCollectionTracker();
	}

	/**
	 * The field read/write hooks, unlike the tracking methods above, are forwarded, each pair
	 * using its own read and write handles.
	 */
	public org.keycloak.models.jpa.entities.UserEntity $$_hibernate_read_user() {
		return (UserEntity) intercept(this, readUserMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void $$_hibernate_write_user(org.keycloak.models.jpa.entities.UserEntity user) {
		intercept(this, writeUserMethod, new Object[]{user}, null, $$_hibernate_interceptor);
	}

	/**
	 * The action hooks carry a String, matching the write hook looked up with String.class in the
	 * static block.
	 */
	public java.lang.String $$_hibernate_read_action() {
		return (String) intercept(this, readActionMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void $$_hibernate_write_action(java.lang.String action) {
		intercept(this, writeActionMethod, new Object[]{action}, null, $$_hibernate_interceptor);
	}

	/**
	 * HibernateProxy is Serializable, so serialization calls this method and writes the
	 * interceptor's returned object in place of the proxy.
	 */
	public java.lang.Object writeReplace() {
		return intercept(this, writeReplaceMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	/**
	 * Forwarded with the handle taken from the HibernateProxy interface, so the interceptor sees
	 * the interface method, not an entity method.
	 */
	public LazyInitializer getHibernateLazyInitializer() {
		return (LazyInitializer) intercept(this, getHibernateLazyInitializerMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	/**
	 * Replaces any earlier interceptor without a check. Forwarded calls made before the first call
	 * here see a null interceptor.
	 */
	public void $$_hibernate_set_interceptor(org.hibernate.proxy.ProxyConfiguration.Interceptor interceptor) {
		this.$$_hibernate_interceptor = interceptor;
	}

	// Rethrows any throwable without declaring it as checked.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The erased cast never fails at run time, so the caught throwable keeps its own type when
		// thrown again.
		throw (T) thrown;
	}

	/**
	 * Every forwarded method passes through here with this proxy, its cached handle, its packed
	 * arguments and a stub value (false, 0 or null).
	 */
	private static Object intercept(Object proxy, java.lang.reflect.Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
		try {
			return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
		}
		catch (Throwable throwable) {
			// Checked throwables escape without being wrapped, even though the forwarding methods
			// declare none; writing throw marks this path as ending.
			throw rethrow( throwable );
		}
	}

	static {
		// Each lookup names the exact method and parameter types, so a missing superclass method
		// makes loading this class fail.
		try {
			writeUserMethod = UserRequiredActionEntity.class.getMethod("$$_hibernate_write_user", UserEntity.class);
			readActionMethod = UserRequiredActionEntity.class.getMethod("$$_hibernate_read_action");
			getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod("getHibernateLazyInitializer");
			equalsMethod = UserRequiredActionEntity.class.getMethod("equals", Object.class);
			setActionMethod = UserRequiredActionEntity.class.getMethod("setAction", String.class);
			// getDeclaredMethod is needed because Object.clone is protected and getMethod returns
			// only public methods.
			cloneMethod = Object.class.getDeclaredMethod("clone");
			getUserMethod = UserRequiredActionEntity.class.getMethod("getUser");
			writeActionMethod = UserRequiredActionEntity.class.getMethod("$$_hibernate_write_action", String.class);
			toStringMethod = Object.class.getMethod("toString");
			hashCodeMethod = UserRequiredActionEntity.class.getMethod("hashCode");
			readUserMethod = UserRequiredActionEntity.class.getMethod("$$_hibernate_read_user");
			writeReplaceMethod = HibernateProxy.class.getMethod("writeReplace");
			getActionMethod = UserRequiredActionEntity.class.getMethod("getAction");
			setUserMethod = UserRequiredActionEntity.class.getMethod("setUser", UserEntity.class);
		} catch (Throwable e) {
			// Throwing keeps the final fields definitely assigned for the compiler. A non-Error
			// throwable thrown here reaches callers as ExceptionInInitializerError.
			throw rethrow(e);
		}
	}
}
