/*
 * Stands in for a UserGroupMembershipEntity row by routing the user, groupId and membershipType
 * accessors, equals, hashCode, toString, clone, writeReplace and getHibernateLazyInitializer
 * through one Hibernate proxy interceptor. Each routed call packs its arguments into an array and
 * passes them to intercept, together with a Method resolved once in the static initializer, and
 * intercept hands them to ProxyConfiguration.InterceptorDispatcher. The interceptor is held in a
 * per-instance field that stays null until $$_hibernate_set_interceptor is called, so that call
 * has to come before the accessors are used. The entity-entry, managed-entity link and
 * dirty-tracking methods skip the interceptor and call the inherited versions.
 */
package org.keycloak.models.jpa.entities;

import org.hibernate.bytecode.enhance.spi.CollectionTracker;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;
import org.keycloak.representations.idm.MembershipType;

public class UserGroupMembershipEntity$HibernateProxy$5OdfnG1r extends UserGroupMembershipEntity implements HibernateProxy, ProxyConfiguration {
	/**
	 * Dispatch target read by every routed method. It is the only instance field this class adds,
	 * and only $$_hibernate_set_interceptor writes it.
	 */
	private ProxyConfiguration.Interceptor $$_hibernate_interceptor;
	/**
	 * Method handles shared by all instances, one per routed call, so the dispatcher gets the same
	 * Method object each time without a reflective lookup per call.
	 */
	private static final java.lang.reflect.Method getMembershipTypeMethod;
	private static final java.lang.reflect.Method hashCodeMethod;
	private static final java.lang.reflect.Method getHibernateLazyInitializerMethod;
	private static final java.lang.reflect.Method cloneMethod;
	private static final java.lang.reflect.Method readGroupIdMethod;
	private static final java.lang.reflect.Method writeGroupIdMethod;
	private static final java.lang.reflect.Method readMembershipTypeMethod;
	private static final java.lang.reflect.Method getUserMethod;
	private static final java.lang.reflect.Method toStringMethod;
	private static final java.lang.reflect.Method setMembershipTypeMethod;
	private static final java.lang.reflect.Method writeUserMethod;
	private static final java.lang.reflect.Method equalsMethod;
	private static final java.lang.reflect.Method writeReplaceMethod;
	private static final java.lang.reflect.Method getGroupIdMethod;
	private static final java.lang.reflect.Method readUserMethod;
	private static final java.lang.reflect.Method setGroupIdMethod;
	private static final java.lang.reflect.Method writeMembershipTypeMethod;
	private static final java.lang.reflect.Method setUserMethod;
	/**
	 * The proxy never calls super.clone() itself; the copy it returns is whatever the interceptor
	 * returns.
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
	 * Passes an empty argument array and a null stub, then casts the interceptor's result to
	 * UserEntity; a null result passes the cast as null.
	 */
	public org.keycloak.models.jpa.entities.UserEntity getUser() {
		return (UserEntity) intercept(this, getUserMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	/**
	 * The one argument is wrapped as new Object[]{user}. This method does not write the inherited
	 * user field itself.
	 */
	public void setUser(org.keycloak.models.jpa.entities.UserEntity user) {
		intercept(this, setUserMethod, new Object[]{user}, null, $$_hibernate_interceptor);
	}

	public java.lang.String getGroupId() {
		return (String) intercept(this, getGroupIdMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void setGroupId(java.lang.String groupId) {
		intercept(this, setGroupIdMethod, new Object[]{groupId}, null, $$_hibernate_interceptor);
	}

	public org.keycloak.representations.idm.MembershipType getMembershipType() {
		return (MembershipType) intercept(this, getMembershipTypeMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void setMembershipType(org.keycloak.representations.idm.MembershipType membershipType) {
		intercept(this, setMembershipTypeMethod, new Object[]{membershipType}, null, $$_hibernate_interceptor);
	}

	/**
	 * The stub is false here, and hashCode below passes 0, because both results are unboxed to
	 * primitives. A null there would throw NullPointerException on unboxing.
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
	 * From here through $$_hibernate_getCollectionTracker, each method calls super directly
	 * instead of the interceptor. These calls therefore run the inherited implementation on the
	 * proxy object itself.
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
	 * Change tracking also bypasses the interceptor, so trackChange, the dirty-attribute queries
	 * and suspendDirtyTracking all reach only the inherited versions.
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
	 * Unlike the managed-entity methods above, the field read/write hooks are routed, each with
	 * its own handle: readUserMethod here and writeUserMethod for the write below.
	 */
	public org.keycloak.models.jpa.entities.UserEntity $$_hibernate_read_user() {
		return (UserEntity) intercept(this, readUserMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void $$_hibernate_write_user(org.keycloak.models.jpa.entities.UserEntity user) {
		intercept(this, writeUserMethod, new Object[]{user}, null, $$_hibernate_interceptor);
	}

	public java.lang.String $$_hibernate_read_groupId() {
		return (String) intercept(this, readGroupIdMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void $$_hibernate_write_groupId(java.lang.String groupId) {
		intercept(this, writeGroupIdMethod, new Object[]{groupId}, null, $$_hibernate_interceptor);
	}

	/**
	 * The membershipType hooks carry a String, not a MembershipType, which matches the write hook
	 * looked up with String.class, so the read result is cast to String.
	 */
	public java.lang.String $$_hibernate_read_membershipType() {
		return (String) intercept(this, readMembershipTypeMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	public void $$_hibernate_write_membershipType(java.lang.String membershipType) {
		intercept(this, writeMembershipTypeMethod, new Object[]{membershipType}, null, $$_hibernate_interceptor);
	}

	/**
	 * HibernateProxy is Serializable, so Java serialization calls writeReplace. What gets written
	 * is the object the interceptor returns here, not this proxy.
	 */
	public java.lang.Object writeReplace() {
		return intercept(this, writeReplaceMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	/**
	 * Also routed through the interceptor, using the Method taken from the HibernateProxy
	 * interface rather than from the entity class.
	 */
	public LazyInitializer getHibernateLazyInitializer() {
		return (LazyInitializer) intercept(this, getHibernateLazyInitializerMethod, new Object[0], null, $$_hibernate_interceptor);
	}

	/**
	 * Plain assignment with no null check or locking. Calling it again replaces the interceptor
	 * for all later calls on this proxy.
	 */
	public void $$_hibernate_set_interceptor(org.hibernate.proxy.ProxyConfiguration.Interceptor interceptor) {
		this.$$_hibernate_interceptor = interceptor;
	}

	// Rethrows any throwable without declaring it as checked.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so it never fails. The original throwable, checked
		// or not, propagates unchanged, and the method never returns normally.
		throw (T) thrown;
	}

	/**
	 * Single funnel for every routed call. The proxy is this, the method is the cached handle, the
	 * arguments are the packed call arguments, and the stub is false for equals, 0 for hashCode
	 * and null elsewhere.
	 */
	private static Object intercept(Object proxy, java.lang.reflect.Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
		try {
			return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
		}
		catch (Throwable throwable) {
			// Any throwable from the dispatcher leaves unwrapped through rethrow, including
			// checked ones the callers do not declare. The throw keyword tells the compiler the
			// method ends here.
			throw rethrow( throwable );
		}
	}

	static {
		// All eighteen final handles are assigned here once per class load. The lookups go by name
		// and parameter types, so if a superclass method is renamed or retyped, class
		// initialization fails.
		try {
			getMembershipTypeMethod = UserGroupMembershipEntity.class.getMethod("getMembershipType");
			hashCodeMethod = UserGroupMembershipEntity.class.getMethod("hashCode");
			getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod("getHibernateLazyInitializer");
			// clone is protected on Object, so getMethod would not find it, and getDeclaredMethod
			// is used instead.
			cloneMethod = Object.class.getDeclaredMethod("clone");
			readGroupIdMethod = UserGroupMembershipEntity.class.getMethod("$$_hibernate_read_groupId");
			writeGroupIdMethod = UserGroupMembershipEntity.class.getMethod("$$_hibernate_write_groupId", String.class);
			readMembershipTypeMethod = UserGroupMembershipEntity.class.getMethod("$$_hibernate_read_membershipType");
			getUserMethod = UserGroupMembershipEntity.class.getMethod("getUser");
			toStringMethod = Object.class.getMethod("toString");
			setMembershipTypeMethod = UserGroupMembershipEntity.class.getMethod("setMembershipType", MembershipType.class);
			writeUserMethod = UserGroupMembershipEntity.class.getMethod("$$_hibernate_write_user", UserEntity.class);
			equalsMethod = UserGroupMembershipEntity.class.getMethod("equals", Object.class);
			// writeReplace is looked up on the HibernateProxy interface, as toString is on Object,
			// rather than on the entity class.
			writeReplaceMethod = HibernateProxy.class.getMethod("writeReplace");
			getGroupIdMethod = UserGroupMembershipEntity.class.getMethod("getGroupId");
			readUserMethod = UserGroupMembershipEntity.class.getMethod("$$_hibernate_read_user");
			setGroupIdMethod = UserGroupMembershipEntity.class.getMethod("setGroupId", String.class);
			writeMembershipTypeMethod = UserGroupMembershipEntity.class.getMethod("$$_hibernate_write_membershipType", String.class);
			setUserMethod = UserGroupMembershipEntity.class.getMethod("setUser", UserEntity.class);
		} catch (Throwable e) {
			// Throwing here also lets the compiler treat every final field as definitely assigned.
			// A checked exception such as NoSuchMethodException that escapes the initializer
			// surfaces as ExceptionInInitializerError.
			throw rethrow(e);
		}
	}
}
