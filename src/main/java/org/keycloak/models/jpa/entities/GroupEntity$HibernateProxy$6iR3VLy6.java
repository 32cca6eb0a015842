/*
 * Subclass of GroupEntity that stands in for a group entity and sends most of its public calls to
 * a ProxyConfiguration.Interceptor instead of running GroupEntity's own code. The static block
 * looks up a reflective Method handle once for each routed call. Each overriding method then packs
 * its arguments into an array and passes the handle, the arguments, a stub value and the
 * interceptor field to the private intercept helper, which hands them to
 * ProxyConfiguration.InterceptorDispatcher. The managed-entity and dirty-tracking hooks are not
 * routed: they call the superclass directly, so that state lives on this instance.
 */
package org.keycloak.models.jpa.entities;

import java.lang.reflect.Method;
import java.util.Collection;

import org.hibernate.bytecode.enhance.internal.tracker.DirtyTracker;
import org.hibernate.bytecode.enhance.spi.CollectionTracker;
import org.hibernate.bytecode.enhance.spi.interceptor.LazyAttributeLoadingInterceptor;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.ManagedEntity;
import org.hibernate.engine.spi.PersistentAttributeInterceptor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;

/**
 * A Hibernate <code>$proxy</code> class decorating entity <tt>'org.keycloak.models.jpa.entities.GroupEntity'</tt>.
 *
 */
public class GroupEntity$HibernateProxy$6iR3VLy6
		extends org.keycloak.models.jpa.entities.GroupEntity
		implements HibernateProxy, ProxyConfiguration {


	/**
	 * Interceptor shared by every routed call, read fresh on each call and passed on unchanged. It
	 * stays null until $$_hibernate_set_interceptor assigns it.
	 */
	private ProxyConfiguration.Interceptor $$_hibernate_interceptor;

	/**
	 * One handle per routed call, resolved once in the static block below and reused for every
	 * call; the names pair each handle with the overriding method that uses it.
	 */
	private static final Method getParentIdMethod;
	private static final Method writeNameMethod;
	private static final Method writeIdMethod;
	private static final Method writeTypeMethod;
	private static final Method getRealmMethod;
	private static final Method getTypeMethod;
	private static final Method writeAttributesMethod;
	private static final Method setRealmMethod;
	private static final Method readTypeMethod;
	private static final Method toStringMethod;
	private static final Method equalsMethod;
	private static final Method readParentIdMethod;
	private static final Method writeReplaceMethod;
	private static final Method hashCodeMethod;
	private static final Method getNameMethod;
	private static final Method getHibernateLazyInitializerMethod;
	private static final Method writeRealmMethod;
	private static final Method setIdMethod;
	private static final Method setAttributesMethod;
	private static final Method setTypeMethod;
	private static final Method writeParentIdMethod;
	private static final Method readRealmMethod;
	private static final Method cloneMethod;
	private static final Method readNameMethod;
	private static final Method getIdMethod;
	private static final Method readIdMethod;
	private static final Method setNameMethod;
	private static final Method getAttributesMethod;
	private static final Method readAttributesMethod;
	private static final Method setParentIdMethod;

	static {
		// getMethod finds only public methods, inherited ones included, so each getter, setter and
		// $$_hibernate_ accessor named here must be public on GroupEntity or the lookup fails.
		try {
			getParentIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "getParentId" );
			writeNameMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_write_name", String.class );
			writeIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_write_id", String.class );
			// Integer.TYPE is the handle for the primitive int, which matches the int parameters
			// of the type accessors.
			writeTypeMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_write_type", Integer.TYPE );
			getRealmMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "getRealm" );
			getTypeMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "getType" );
			writeAttributesMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_write_attributes", Collection.class );
			setRealmMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod("setRealm", String.class );
			readTypeMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_read_type" );
			// toString is looked up on Object, not on GroupEntity, so the interceptor receives
			// Object's declaration.
			toStringMethod = Object.class.getMethod( "toString" );
			equalsMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "equals", Object.class );
			readParentIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_read_parentId" );
			// writeReplace and getHibernateLazyInitializer come from the HibernateProxy interface,
			// not from the entity class.
			writeReplaceMethod = HibernateProxy.class.getMethod( "writeReplace" );
			hashCodeMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "hashCode" );
			getNameMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "getName" );
			getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod( "getHibernateLazyInitializer" );
			writeRealmMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_write_realm", String.class );
			setIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "setId", String.class );
			setAttributesMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod("setAttributes", Collection.class );
			setTypeMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "setType", Integer.TYPE );
			writeParentIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_write_parentId", String.class );
			readRealmMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_read_realm" );
			// getDeclaredMethod is needed because Object.clone is protected, and getMethod would
			// not find it.
			cloneMethod = Object.class.getDeclaredMethod( "clone" );
			readNameMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_read_name" );
			getIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "getId" );
			readIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_read_id" );
			setNameMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod("setName", String.class );
			getAttributesMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "getAttributes" );
			readAttributesMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "$$_hibernate_read_attributes" );
			setParentIdMethod = org.keycloak.models.jpa.entities.GroupEntity.class.getMethod( "setParentId", String.class );
		}
		catch (Throwable e) {
			// A failed lookup such as NoSuchMethodException is rethrown unchecked, so this class
			// fails to initialize. The throw keyword lets the compiler treat this path as ending
			// abruptly, so every final handle counts as assigned.
			throw rethrow( e );
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// clone is sent to the interceptor with Object's handle. A CloneNotSupportedException from
		// the interceptor reaches the caller unwrapped through rethrow.
		return intercept( this, cloneMethod, new Object[0], null, $$_hibernate_interceptor );
	}

	public String toString() {
		// The cast assumes the interceptor returns a String or null for this handle.
		return (String) intercept( this, toStringMethod, new Object[0], null, $$_hibernate_interceptor );
	}

	/**
	 * Getter pattern used throughout: an empty argument array, and null as the stub for reference
	 * return types.
	 */
	public String getId() {
		return (String) intercept( this, getIdMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	/**
	 * Setter pattern: the single argument goes in a one-element array, and the dispatcher's return
	 * value is dropped.
	 */
	public void setId(String id) {
		intercept( this, setIdMethod, new Object[] { id }, null , $$_hibernate_interceptor );
	}

	public Collection<GroupAttributeEntity> getAttributes() {
		// Raw Collection cast, so the element type GroupAttributeEntity is not checked here.
		return (Collection) intercept( this, getAttributesMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void setAttributes(Collection<GroupAttributeEntity> attributes) {
		intercept( this, setAttributesMethod, new Object[] { attributes }, null , $$_hibernate_interceptor );
	}

	public String getName() {
		return (String) intercept( this, getNameMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void setName(String name) {
		intercept( this, setNameMethod, new Object[] { name }, null , $$_hibernate_interceptor );
	}

	public String getRealm() {
		return (String) intercept( this, getRealmMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void setRealm(String realm) {
		intercept( this, setRealmMethod, new Object[] { realm }, null , $$_hibernate_interceptor );
	}

	public String getParentId() {
		return (String) intercept( this, getParentIdMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void setParentId(String parentId) {
		intercept( this, setParentIdMethod, new Object[] { parentId }, null , $$_hibernate_interceptor );
	}

	public int getType() {
		// For int results the stub is 0, and the Object result is cast to Integer and unboxed, so
		// it must be a non-null Integer.
		return (Integer) intercept( this, getTypeMethod, new Object[0], 0 , $$_hibernate_interceptor );
	}

	public void setType(int type) {
		// The int argument is autoboxed to an Integer to fit in the Object array.
		intercept( this, setTypeMethod, new Object[] { type }, null , $$_hibernate_interceptor );
	}

	public boolean equals(Object obj) {
		// The stub is false, and the result is unboxed from Boolean, so the interceptor decides
		// equality, not GroupEntity's own equals.
		return (Boolean) intercept( this, equalsMethod, new Object[] { obj }, false , $$_hibernate_interceptor );
	}

	public int hashCode() {
		// hashCode is routed like equals, with 0 as the int stub.
		return (Integer) intercept( this, hashCodeMethod, new Object[0], 0 , $$_hibernate_interceptor );
	}

	/**
	 * From here on, the managed-entity hooks bypass the interceptor and call GroupEntity's
	 * implementation on this instance. Entity-entry and linked-list state is therefore read and
	 * written on the proxy object itself.
	 */
	public Object $$_hibernate_getEntityInstance() {
		return super.$$_hibernate_getEntityInstance();
	}

	public EntityEntry $$_hibernate_getEntityEntry() {
		return super.$$_hibernate_getEntityEntry();
	}

	public void $$_hibernate_setEntityEntry(EntityEntry entityEntry) {
		super.$$_hibernate_setEntityEntry( entityEntry );
	}

	public ManagedEntity $$_hibernate_getPreviousManagedEntity() {
		return super.$$_hibernate_getPreviousManagedEntity();
	}

	public void $$_hibernate_setPreviousManagedEntity(ManagedEntity previous) {
		super.$$_hibernate_setPreviousManagedEntity( previous );
	}

	public ManagedEntity $$_hibernate_getNextManagedEntity() {
		return super.$$_hibernate_getNextManagedEntity();
	}

	public void $$_hibernate_setNextManagedEntity(ManagedEntity next) {
		super.$$_hibernate_setNextManagedEntity( next );
	}

	public boolean $$_hibernate_useTracker() {
		return super.$$_hibernate_useTracker();
	}

	public void $$_hibernate_setUseTracker(boolean useTracker) {
		super.$$_hibernate_setUseTracker( useTracker );
	}

	/**
	 * This PersistentAttributeInterceptor is separate from the ProxyConfiguration.Interceptor
	 * field and is kept by the superclass.
	 */
	public PersistentAttributeInterceptor $$_hibernate_getInterceptor() {
		return super.$$_hibernate_getInterceptor();
	}

	public void $$_hibernate_setInterceptor(PersistentAttributeInterceptor interceptor) {
		super.$$_hibernate_setInterceptor( interceptor );
	}

	/**
	 * The dirty-tracking and collection-tracking hooks below also go straight to the superclass,
	 * so recorded changes stay on this instance.
	 */
	public void $$_hibernate_trackChange(String attributeName) {
		super.$$_hibernate_trackChange( attributeName );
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
		super.$$_hibernate_suspendDirtyTracking( suspend );
	}

	public CollectionTracker $$_hibernate_getCollectionTracker() {
		return super.$$_hibernate_getCollectionTracker();
	}

	public boolean $$_hibernate_areCollectionFieldsDirty() {
		return super.$$_hibernate_areCollectionFieldsDirty();
	}

	public void $$_hibernate_getCollectionFieldDirtyNames(DirtyTracker trackerCopy) {
		super.$$_hibernate_getCollectionFieldDirtyNames( trackerCopy );
	}

	public void $$_hibernate_clearDirtyCollectionNames() {
		super.$$_hibernate_clearDirtyCollectionNames();
	}

	public void $$_hibernate_removeDirtyFields(LazyAttributeLoadingInterceptor interceptor) {
		super.$$_hibernate_removeDirtyFields( interceptor );
	}

	/**
	 * The per-field $$_hibernate_read_ and $$_hibernate_write_ accessors are routed through the
	 * interceptor like the public getters and setters, each with its own handle. A field access
	 * therefore reaches the interceptor no matter which entry point calls it.
	 */
	public String $$_hibernate_read_id() {
		return (String) intercept( this, readIdMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void $$_hibernate_write_id(String id) {
		intercept( this, writeIdMethod, new Object[] { id }, null , $$_hibernate_interceptor );
	}

	public String $$_hibernate_read_name() {
		return (String) intercept( this, readNameMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void $$_hibernate_write_name(String name) {
		intercept( this, writeNameMethod, new Object[] { name }, null , $$_hibernate_interceptor );
	}

	public String $$_hibernate_read_parentId() {
		return (String) intercept( this, readParentIdMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void $$_hibernate_write_parentId(String parentId) {
		intercept( this, writeParentIdMethod, new Object[] { parentId }, null , $$_hibernate_interceptor );
	}

	public String $$_hibernate_read_realm() {
		return (String) intercept( this, readRealmMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void $$_hibernate_write_realm(String realm) {
		intercept( this, writeRealmMethod, new Object[] { realm }, null , $$_hibernate_interceptor );
	}

	public int $$_hibernate_read_type() {
		// The int read uses the stub 0 and unboxes the result, as getType does.
		return (Integer) intercept( this, readTypeMethod, new Object[0], 0 , $$_hibernate_interceptor );
	}

	public void $$_hibernate_write_type(int type) {
		intercept( this, writeTypeMethod, new Object[] { type }, null , $$_hibernate_interceptor );
	}

	public Collection $$_hibernate_read_attributes() {
		// Raw Collection in both directions, matching the Collection.class parameter used in the
		// writeAttributesMethod lookup.
		return (Collection) intercept( this, readAttributesMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void $$_hibernate_write_attributes(Collection attributes) {
		intercept( this, writeAttributesMethod, new Object[] { attributes }, null , $$_hibernate_interceptor );
	}

	public Object writeReplace() {
		// Uses the handle from HibernateProxy, so the interceptor chooses what writeReplace
		// returns.
		return intercept( this, writeReplaceMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public LazyInitializer getHibernateLazyInitializer() {
		// The interceptor supplies the LazyInitializer; the proxy keeps no reference to one
		// itself.
		return (LazyInitializer) intercept( this, getHibernateLazyInitializerMethod, new Object[0], null , $$_hibernate_interceptor );
	}

	public void $$_hibernate_set_interceptor(ProxyConfiguration.Interceptor interceptor) {
		// Only writer of the interceptor field. It does no null check and replaces any earlier
		// interceptor, and calls routed before this runs pass null to the dispatcher.
		$$_hibernate_interceptor = interceptor;
	}

	// Rethrows any throwable unchecked, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown unchanged even
		// when it is a checked exception. At the throw rethrow(...) call sites, T is inferred as
		// RuntimeException, which is why no throws clause is needed there. The method never
		// returns normally; the RuntimeException return type exists only so callers can write
		// throw.
		throw (T) thrown;
	}

	/**
	 * Single funnel for every routed method. The stub value matches the default of the caller's
	 * return type: null for references, 0 for int, false for boolean.
	 */
	private static Object intercept(Object proxy, Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
		try {
			// Passes this proxy, the resolved handle, the packed arguments, the stub and the
			// current interceptor together, so the dispatcher sees the full call.
			return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
		}
		catch (Throwable throwable) {
			// Any throwable from the dispatcher or the interceptor, whether checked or unchecked,
			// reaches the caller unwrapped instead of inside an UndeclaredThrowableException or a
			// similar wrapper.
			throw rethrow( throwable );
		}
	}
}
