/*
 * Acts as a Hibernate proxy for RoleEntity: the accessors it overrides, equals, hashCode,
 * toString, clone and the per-field $$_hibernate_read_/write_ methods all forward to
 * ProxyConfiguration.InterceptorDispatcher. Each forwarded call passes a Method handle naming the
 * call, the arguments packed into an Object array, and a stub value. The Method handles are looked
 * up once, when the class initializes. The interceptor is installed later through
 * $$_hibernate_set_interceptor, so calls made before that pass a null interceptor to the
 * dispatcher. The ManagedEntity and dirty-tracking methods are not forwarded; they run
 * RoleEntity's own code on the proxy object.
 */
package org.keycloak.models.jpa.entities;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.hibernate.bytecode.enhance.internal.tracker.DirtyTracker;
import org.hibernate.bytecode.enhance.spi.CollectionTracker;
import org.hibernate.bytecode.enhance.spi.interceptor.LazyAttributeLoadingInterceptor;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.ManagedEntity;
import org.hibernate.engine.spi.PersistentAttributeInterceptor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;
import org.hibernate.proxy.ProxyConfiguration.Interceptor;

public class RoleEntity$HibernateProxy$2ZwqPQsj extends RoleEntity implements HibernateProxy, ProxyConfiguration {
	/**
	 * Starts as null and is only assigned by $$_hibernate_set_interceptor. Each forwarded method
	 * reads it at call time rather than capturing it, so installing or replacing the interceptor
	 * affects all later calls on this proxy.
	 */
	private Interceptor $$_hibernate_interceptor;
	/**
	 * Every Method field here is assigned once in the static block and is never reassigned.
	 * Handing the Method to the dispatcher lets the interceptor tell which call it is serving.
	 * Names starting with read or write refer to the $$_hibernate_read_ and $$_hibernate_write_
	 * accessors; get, set and is refer to the public bean accessors of RoleEntity.
	 */
	private static final Method setClientRoleMethod;
	private static final Method readIdMethod;
	private static final Method setRealmIdMethod;
	private static final Method equalsMethod;
	private static final Method writeDescriptionMethod;
	private static final Method readClientRealmConstraintMethod;
	private static final Method writeRealmIdMethod;
	private static final Method setAttributesMethod;
	private static final Method setParentRolesMethod;
	private static final Method setClientRealmConstraintMethod;
	private static final Method readClientRoleMethod;
	private static final Method readRealmIdMethod;
	private static final Method toStringMethod;
	private static final Method getRealmIdMethod;
	private static final Method getNameMethod;
	private static final Method hashCodeMethod;
	private static final Method isClientRoleMethod;
	private static final Method writeParentRolesMethod;
	private static final Method getDescriptionMethod;
	private static final Method writeReplaceMethod;
	private static final Method getClientIdMethod;
	private static final Method writeNameMethod;
	private static final Method writeClientRoleMethod;
	private static final Method readDescriptionMethod;
	private static final Method getParentRolesMethod;
	private static final Method writeClientIdMethod;
	private static final Method getHibernateLazyInitializerMethod;
	private static final Method readParentRolesMethod;
	private static final Method setCompositeRolesMethod;
	private static final Method getAttributesMethod;
	private static final Method setClientIdMethod;
	private static final Method cloneMethod;
	private static final Method setIdMethod;
	private static final Method readAttributesMethod;
	private static final Method getCompositeRolesMethod;
	private static final Method writeCompositeRolesMethod;
	private static final Method setDescriptionMethod;
	private static final Method readCompositeRolesMethod;
	private static final Method writeAttributesMethod;
	private static final Method writeClientRealmConstraintMethod;
	private static final Method readClientIdMethod;
	private static final Method readNameMethod;
	private static final Method writeIdMethod;
	private static final Method setNameMethod;
	private static final Method getIdMethod;
	private static final Method getClientRealmConstraintMethod;

	/**
	 * Forwards with the Method for Object's protected clone. A CloneNotSupportedException raised
	 * further down reaches the caller through rethrowUnchecked, which matches the throws clause
	 * declared here.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return intercept(this, cloneMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	/**
	 * toStringMethod is looked up on Object rather than on RoleEntity, so the interceptor always
	 * sees Object.toString as the called method.
	 */
	public String toString() {
		return (String)intercept(this, toStringMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public String getId() {
		return (String)intercept(this, getIdMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setId(String id) {
		intercept(this, setIdMethod, new Object[]{id}, null, this.$$_hibernate_interceptor);
	}

	public String getRealmId() {
		return (String)intercept(this, getRealmIdMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setRealmId(String realmId) {
		intercept(this, setRealmIdMethod, new Object[]{realmId}, null, this.$$_hibernate_interceptor);
	}

	/**
	 * The returned raw List is cast without checking its element type, so a wrong element type
	 * surfaces only when an element is read as RoleAttributeEntity.
	 */
	public List<RoleAttributeEntity> getAttributes() {
		return (List)intercept(this, getAttributesMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setAttributes(List<RoleAttributeEntity> attributes) {
		intercept(this, setAttributesMethod, new Object[]{attributes}, null, this.$$_hibernate_interceptor);
	}

	public String getName() {
		return (String)intercept(this, getNameMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setName(String name) {
		intercept(this, setNameMethod, new Object[]{name}, null, this.$$_hibernate_interceptor);
	}

	public String getDescription() {
		return (String)intercept(this, getDescriptionMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setDescription(String description) {
		intercept(this, setDescriptionMethod, new Object[]{description}, null, this.$$_hibernate_interceptor);
	}

	/**
	 * As with getAttributes, the raw Set from the interceptor is not checked against RoleEntity
	 * elements at this point.
	 */
	public Set<RoleEntity> getCompositeRoles() {
		return (Set)intercept(this, getCompositeRolesMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public Set<RoleEntity> getParentRoles() {
		return (Set)intercept(this, getParentRolesMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setParentRoles(Set<RoleEntity> parentRoles) {
		intercept(this, setParentRolesMethod, new Object[]{parentRoles}, null, this.$$_hibernate_interceptor);
	}

	public void setCompositeRoles(Set<RoleEntity> compositeRoles) {
		intercept(this, setCompositeRolesMethod, new Object[]{compositeRoles}, null, this.$$_hibernate_interceptor);
	}

	/**
	 * The stub value is false rather than null. The result is cast to Boolean and unboxed to
	 * boolean, and a null result at that point would throw NullPointerException.
	 */
	public boolean isClientRole() {
		return (Boolean)intercept(this, isClientRoleMethod, new Object[0], false, this.$$_hibernate_interceptor);
	}

	/**
	 * The primitive argument is autoboxed to Boolean to fit the Object array. The matching Method
	 * was looked up with Boolean.TYPE, not Boolean.class.
	 */
	public void setClientRole(boolean clientRole) {
		intercept(this, setClientRoleMethod, new Object[]{clientRole}, null, this.$$_hibernate_interceptor);
	}

	public String getClientId() {
		return (String)intercept(this, getClientIdMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setClientId(String clientId) {
		intercept(this, setClientIdMethod, new Object[]{clientId}, null, this.$$_hibernate_interceptor);
	}

	public String getClientRealmConstraint() {
		return (String)intercept(this, getClientRealmConstraintMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void setClientRealmConstraint(String clientRealmConstraint) {
		intercept(this, setClientRealmConstraintMethod, new Object[]{clientRealmConstraint}, null, this.$$_hibernate_interceptor);
	}

	/**
	 * The other object travels as the single argument, so the comparison is decided entirely by
	 * the interceptor. The false stub guards the unboxing the same way as in isClientRole.
	 */
	public boolean equals(Object other) {
		return (Boolean)intercept(this, equalsMethod, new Object[]{other}, false, this.$$_hibernate_interceptor);
	}

	/**
	 * A stub of 0 keeps the Integer-to-int unboxing from meeting null, following the same pattern
	 * as the boolean methods.
	 */
	public int hashCode() {
		return (Integer)intercept(this, hashCodeMethod, new Object[0], 0, this.$$_hibernate_interceptor);
	}

	/**
	 * From here to $$_hibernate_removeDirtyFields each method calls super instead of intercept.
	 * The entity entry, previous/next managed-entity links, the dirty-attribute and collection
	 * trackers therefore live in the proxy's own inherited fields and never pass through the
	 * interceptor.
	 */
	public Object $$_hibernate_getEntityInstance() {
		return super.$$_hibernate_getEntityInstance();
	}

	public EntityEntry $$_hibernate_getEntityEntry() {
		return super.$$_hibernate_getEntityEntry();
	}

	public void $$_hibernate_setEntityEntry(EntityEntry entry) {
		super.$$_hibernate_setEntityEntry(entry);
	}

	public ManagedEntity $$_hibernate_getPreviousManagedEntity() {
		return super.$$_hibernate_getPreviousManagedEntity();
	}

	public void $$_hibernate_setPreviousManagedEntity(ManagedEntity entity) {
		super.$$_hibernate_setPreviousManagedEntity(entity);
	}

	public ManagedEntity $$_hibernate_getNextManagedEntity() {
		return super.$$_hibernate_getNextManagedEntity();
	}

	public void $$_hibernate_setNextManagedEntity(ManagedEntity entity) {
		super.$$_hibernate_setNextManagedEntity(entity);
	}

	public boolean $$_hibernate_useTracker() {
		return super.$$_hibernate_useTracker();
	}

	public void $$_hibernate_setUseTracker(boolean useTracker) {
		super.$$_hibernate_setUseTracker(useTracker);
	}

	public PersistentAttributeInterceptor $$_hibernate_getInterceptor() {
		return super.$$_hibernate_getInterceptor();
	}

	public void $$_hibernate_setInterceptor(PersistentAttributeInterceptor interceptor) {
		super.$$_hibernate_setInterceptor(interceptor);
	}

	public void $$_hibernate_trackChange(String attributeName) {
		super.$$_hibernate_trackChange(attributeName);
	}

	public String[] $$_hibernate_getDirtyAttributes() {
		return super.$$_hibernate_getDirtyAttributes();
	}

	public boolean $$_hibernate_hasDirtyAttributes() {
		return super.$$_hibernate_hasDirtyAttributes();
	}

	public void $$_hibernate_clearDirtyAttributes() {
		super.$$_hibernate_clearDirtyAttributes();
	}

	public void $$_hibernate_suspendDirtyTracking(boolean suspend) {
		super.$$_hibernate_suspendDirtyTracking(suspend);
	}

	public CollectionTracker $$_hibernate_getCollectionTracker() {
		return super.$$_hibernate_getCollectionTracker();
	}

	public boolean $$_hibernate_areCollectionFieldsDirty() {
		return super.$$_hibernate_areCollectionFieldsDirty();
	}

	public void $$_hibernate_getCollectionFieldDirtyNames(DirtyTracker tracker) {
		super.$$_hibernate_getCollectionFieldDirtyNames(tracker);
	}

	public void $$_hibernate_clearDirtyCollectionNames() {
		super.$$_hibernate_clearDirtyCollectionNames();
	}

	public void $$_hibernate_removeDirtyFields(LazyAttributeLoadingInterceptor interceptor) {
		super.$$_hibernate_removeDirtyFields(interceptor);
	}

	/**
	 * The per-field read and write accessors, unlike the bookkeeping methods above, are forwarded
	 * like the public getters and setters. Each uses the Method looked up under the same
	 * $$_hibernate_ name on RoleEntity.
	 */
	public String $$_hibernate_read_id() {
		return (String)intercept(this, readIdMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_id(String id) {
		intercept(this, writeIdMethod, new Object[]{id}, null, this.$$_hibernate_interceptor);
	}

	public String $$_hibernate_read_name() {
		return (String)intercept(this, readNameMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_name(String name) {
		intercept(this, writeNameMethod, new Object[]{name}, null, this.$$_hibernate_interceptor);
	}

	public String $$_hibernate_read_description() {
		return (String)intercept(this, readDescriptionMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_description(String description) {
		intercept(this, writeDescriptionMethod, new Object[]{description}, null, this.$$_hibernate_interceptor);
	}

	public String $$_hibernate_read_realmId() {
		return (String)intercept(this, readRealmIdMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_realmId(String realmId) {
		intercept(this, writeRealmIdMethod, new Object[]{realmId}, null, this.$$_hibernate_interceptor);
	}

	/**
	 * The false stub protects the unboxing of the Boolean result, as in isClientRole.
	 */
	public boolean $$_hibernate_read_clientRole() {
		return (Boolean)intercept(this, readClientRoleMethod, new Object[0], false, this.$$_hibernate_interceptor);
	}

	/**
	 * The boolean is boxed into the argument array; writeClientRoleMethod was resolved with
	 * Boolean.TYPE so the parameter types match.
	 */
	public void $$_hibernate_write_clientRole(boolean clientRole) {
		intercept(this, writeClientRoleMethod, new Object[]{clientRole}, null, this.$$_hibernate_interceptor);
	}

	public String $$_hibernate_read_clientId() {
		return (String)intercept(this, readClientIdMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_clientId(String clientId) {
		intercept(this, writeClientIdMethod, new Object[]{clientId}, null, this.$$_hibernate_interceptor);
	}

	public String $$_hibernate_read_clientRealmConstraint() {
		return (String)intercept(this, readClientRealmConstraintMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_clientRealmConstraint(String clientRealmConstraint) {
		intercept(this, writeClientRealmConstraintMethod, new Object[]{clientRealmConstraint}, null, this.$$_hibernate_interceptor);
	}

	public Set $$_hibernate_read_compositeRoles() {
		return (Set)intercept(this, readCompositeRolesMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_compositeRoles(Set compositeRoles) {
		intercept(this, writeCompositeRolesMethod, new Object[]{compositeRoles}, null, this.$$_hibernate_interceptor);
	}

	public Set $$_hibernate_read_parentRoles() {
		return (Set)intercept(this, readParentRolesMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_parentRoles(Set parentRoles) {
		intercept(this, writeParentRolesMethod, new Object[]{parentRoles}, null, this.$$_hibernate_interceptor);
	}

	public List $$_hibernate_read_attributes() {
		return (List)intercept(this, readAttributesMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	public void $$_hibernate_write_attributes(List attributes) {
		intercept(this, writeAttributesMethod, new Object[]{attributes}, null, this.$$_hibernate_interceptor);
	}

	/**
	 * Java serialization calls writeReplace on a Serializable object and writes whatever it
	 * returns. Here that is whatever the interceptor returns for this call, not the proxy's own
	 * fields. The Method used is the one declared on HibernateProxy.
	 */
	public Object writeReplace() {
		return intercept(this, writeReplaceMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	/**
	 * Resolved from HibernateProxy rather than RoleEntity, because this method belongs to the
	 * proxy interface.
	 */
	public LazyInitializer getHibernateLazyInitializer() {
		return (LazyInitializer)intercept(this, getHibernateLazyInitializerMethod, new Object[0], null, this.$$_hibernate_interceptor);
	}

	/**
	 * The only write to $$_hibernate_interceptor. Nothing here checks for null or for a second
	 * call; the latest value simply wins.
	 */
	public void $$_hibernate_set_interceptor(Interceptor interceptor) {
		this.$$_hibernate_interceptor = interceptor;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so no check runs and the original throwable object is thrown
		// unchanged. The method never returns normally; its RuntimeException return type only lets
		// callers write throw in front of the call, so the compiler treats that path as ending.
		throw (T) thrown;
	}

	/**
	 * The single path every forwarded method takes. Anything the dispatcher throws, including
	 * checked exceptions that the proxy methods do not declare, reaches the caller as its original
	 * type rather than wrapped.
	 */
	private static Object intercept(Object proxy, Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
		try {
			return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
		}
		catch (Throwable throwable) {
			throw rethrowUnchecked( throwable );
		}
	}

	static {
		// getMethod sees only public methods, including inherited ones, and matches the exact
		// parameter types. A wrong name or a wrapper class in place of a primitive makes it throw
		// NoSuchMethodException. That exception is rethrown from the class initializer, so the JVM
		// wraps it in ExceptionInInitializerError and the class cannot be used.
		try {
			// Boolean.TYPE is the class object for primitive boolean, which is what
			// setClientRole(boolean) declares. Boolean.class would not match it.
			setClientRoleMethod = RoleEntity.class.getMethod("setClientRole", new Class[]{Boolean.TYPE});
			readIdMethod = RoleEntity.class.getMethod("$$_hibernate_read_id", new Class[0]);
			setRealmIdMethod = RoleEntity.class.getMethod("setRealmId", new Class[]{String.class});
			equalsMethod = RoleEntity.class.getMethod("equals", new Class[]{Object.class});
			writeDescriptionMethod = RoleEntity.class.getMethod("$$_hibernate_write_description", new Class[]{String.class});
			readClientRealmConstraintMethod = RoleEntity.class.getMethod("$$_hibernate_read_clientRealmConstraint", new Class[0]);
			writeRealmIdMethod = RoleEntity.class.getMethod("$$_hibernate_write_realmId", new Class[]{String.class});
			setAttributesMethod = RoleEntity.class.getMethod("setAttributes", new Class[]{List.class});
			setParentRolesMethod = RoleEntity.class.getMethod("setParentRoles", new Class[]{Set.class});
			setClientRealmConstraintMethod = RoleEntity.class.getMethod("setClientRealmConstraint", new Class[]{String.class});
			readClientRoleMethod = RoleEntity.class.getMethod("$$_hibernate_read_clientRole", new Class[0]);
			readRealmIdMethod = RoleEntity.class.getMethod("$$_hibernate_read_realmId", new Class[0]);
			// Looked up on Object, so the handle names the root toString whether or not RoleEntity
			// overrides it.
			toStringMethod = Object.class.getMethod("toString", new Class[0]);
			getRealmIdMethod = RoleEntity.class.getMethod("getRealmId", new Class[0]);
			getNameMethod = RoleEntity.class.getMethod("getName", new Class[0]);
			hashCodeMethod = RoleEntity.class.getMethod("hashCode", new Class[0]);
			isClientRoleMethod = RoleEntity.class.getMethod("isClientRole", new Class[0]);
			writeParentRolesMethod = RoleEntity.class.getMethod("$$_hibernate_write_parentRoles", new Class[]{Set.class});
			getDescriptionMethod = RoleEntity.class.getMethod("getDescription", new Class[0]);
			// writeReplace and getHibernateLazyInitializer are taken from the HibernateProxy
			// interface, since they are proxy methods rather than entity accessors.
			writeReplaceMethod = HibernateProxy.class.getMethod("writeReplace", new Class[0]);
			getClientIdMethod = RoleEntity.class.getMethod("getClientId", new Class[0]);
			writeNameMethod = RoleEntity.class.getMethod("$$_hibernate_write_name", new Class[]{String.class});
			writeClientRoleMethod = RoleEntity.class.getMethod("$$_hibernate_write_clientRole", new Class[]{Boolean.TYPE});
			readDescriptionMethod = RoleEntity.class.getMethod("$$_hibernate_read_description", new Class[0]);
			getParentRolesMethod = RoleEntity.class.getMethod("getParentRoles", new Class[0]);
			writeClientIdMethod = RoleEntity.class.getMethod("$$_hibernate_write_clientId", new Class[]{String.class});
			getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod("getHibernateLazyInitializer", new Class[0]);
			readParentRolesMethod = RoleEntity.class.getMethod("$$_hibernate_read_parentRoles", new Class[0]);
			setCompositeRolesMethod = RoleEntity.class.getMethod("setCompositeRoles", new Class[]{Set.class});
			getAttributesMethod = RoleEntity.class.getMethod("getAttributes", new Class[0]);
			setClientIdMethod = RoleEntity.class.getMethod("setClientId", new Class[]{String.class});
			// clone is protected on Object, so getMethod cannot find it. getDeclaredMethod on
			// Object.class is needed to obtain the handle.
			cloneMethod = Object.class.getDeclaredMethod("clone", new Class[0]);
			setIdMethod = RoleEntity.class.getMethod("setId", new Class[]{String.class});
			readAttributesMethod = RoleEntity.class.getMethod("$$_hibernate_read_attributes", new Class[0]);
			getCompositeRolesMethod = RoleEntity.class.getMethod("getCompositeRoles", new Class[0]);
			writeCompositeRolesMethod = RoleEntity.class.getMethod("$$_hibernate_write_compositeRoles", new Class[]{Set.class});
			setDescriptionMethod = RoleEntity.class.getMethod("setDescription", new Class[]{String.class});
			readCompositeRolesMethod = RoleEntity.class.getMethod("$$_hibernate_read_compositeRoles", new Class[0]);
			writeAttributesMethod = RoleEntity.class.getMethod("$$_hibernate_write_attributes", new Class[]{List.class});
			writeClientRealmConstraintMethod = RoleEntity.class.getMethod("$$_hibernate_write_clientRealmConstraint", new Class[]{String.class});
			readClientIdMethod = RoleEntity.class.getMethod("$$_hibernate_read_clientId", new Class[0]);
			readNameMethod = RoleEntity.class.getMethod("$$_hibernate_read_name", new Class[0]);
			writeIdMethod = RoleEntity.class.getMethod("$$_hibernate_write_id", new Class[]{String.class});
			setNameMethod = RoleEntity.class.getMethod("setName", new Class[]{String.class});
			// The lookups run in no required order. Each assignment is independent, and all of
			// them must succeed for initialization to complete, because the fields are final and
			// the catch block rethrows rather than supplying defaults.
			getIdMethod = RoleEntity.class.getMethod("getId", new Class[0]);
			getClientRealmConstraintMethod = RoleEntity.class.getMethod("getClientRealmConstraint", new Class[0]);
		} catch (Throwable thrown) {
			// Rethrowing here rather than leaving the fields unset is required: the Java compiler
			// rejects a static block that can finish without assigning every static final field.
			// The sneaky rethrow also lets the checked NoSuchMethodException escape an
			// initializer, which may not declare checked exceptions.
			throw rethrowUnchecked(thrown);
		}
	}
}
