/*
 * Lets Hibernate hand out a subclass of UserConsentEntity whose entity accessors, field hooks,
 * equals, hashCode, toString, clone and proxy methods do no work themselves but forward each call
 * to a per-instance interceptor. Each forwarding method passes four things to the shared intercept
 * helper: the proxy, a Method object resolved once in the static initializer, its arguments boxed
 * into an array, and a fallback stub value. That helper calls
 * ProxyConfiguration.InterceptorDispatcher and lets any failure leave unchanged. The interceptor
 * arrives through $$_hibernate_set_interceptor and is read fresh on every call, so it should be
 * installed before any accessor is used. The ManagedEntity and dirty-tracking hooks skip the
 * interceptor and act directly on state inherited from UserConsentEntity.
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
 * Extends the entity so a proxy can be used wherever a UserConsentEntity is expected. It
 * implements HibernateProxy for writeReplace and getHibernateLazyInitializer, and
 * ProxyConfiguration for receiving the interceptor.
 */
public class UserConsentEntity$HibernateProxy$IMgUWsQC
		extends UserConsentEntity
		implements HibernateProxy, ProxyConfiguration {

	/**
	 * Per-instance interceptor that every forwarding method reads at call time. It stays null
	 * until $$_hibernate_set_interceptor runs, and a null value is handed to the dispatcher as is
	 * rather than checked here.
	 */
	private ProxyConfiguration.Interceptor $$_hibernate_interceptor;
	/**
	 * Reflective handles shared by all instances and assigned exactly once in the static
	 * initializer. Each is looked up on the type that declares the intercepted method, so the
	 * dispatcher receives the entity's or interface's Method and not this class's override.
	 */
	private static final Method cloneMethod;
	private static final Method toStringMethod;
	private static final Method getIdMethod;
	private static final Method setIdMethod;
	private static final Method getUserMethod;
	private static final Method setUserMethod;
	private static final Method getGrantedClientScopesMethod;
	private static final Method setGrantedClientScopesMethod;
	private static final Method getCreatedDateMethod;
	private static final Method setCreatedDateMethod;
	private static final Method getLastUpdatedDateMethod;
	private static final Method setLastUpdatedDateMethod;
	private static final Method getClientIdMethod;
	private static final Method setClientIdMethod;
	private static final Method getClientStorageProviderMethod;
	private static final Method setClientStorageProviderMethod;
	private static final Method getExternalClientIdMethod;
	private static final Method setExternalClientIdMethod;
	/**
	 * Both are resolved on UserConsentEntity through getMethod, which also finds them when the
	 * entity only inherits them from Object.
	 */
	private static final Method equalsMethod;
	private static final Method hashCodeMethod;
	/**
	 * These two point at HibernateProxy rather than the entity, because that interface declares
	 * them.
	 */
	private static final Method writeReplaceMethod;
	private static final Method getHibernateLazyInitializerMethod;
	/**
	 * The read and write handles target the entity's $$_hibernate_read_ and $$_hibernate_write_
	 * field hooks, so the static initializer needs those to be public on UserConsentEntity.
	 */
	private static final Method readIdMethod;
	private static final Method writeIdMethod;
	private static final Method readUserMethod;
	private static final Method writeUserMethod;
	private static final Method readClientIdMethod;
	private static final Method writeClientIdMethod;
	private static final Method readClientStorageProviderMethod;
	private static final Method writeClientStorageProviderMethod;
	private static final Method readExternalClientIdMethod;
	private static final Method writeExternalClientIdMethod;
	private static final Method readGrantedClientScopesMethod;
	private static final Method writeGrantedClientScopesMethod;
	private static final Method readCreatedDateMethod;
	private static final Method writeCreatedDateMethod;
	private static final Method readLastUpdatedDateMethod;
	private static final Method writeLastUpdatedDateMethod;

	/**
	 * Forwards with no arguments and a null stub. A CloneNotSupportedException raised behind the
	 * interceptor reaches the caller unchanged through rethrow, which matches the declared throws
	 * clause.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return intercept(
				this,
				cloneMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * Even toString is forwarded, so printing or logging a proxy goes through the interceptor
	 * instead of the inherited entity implementation.
	 */
	public String toString() {
		return (String) intercept(
				this,
				toStringMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * Each getter passes an empty argument array and a null stub, then casts whatever the
	 * dispatcher returns. A result of another type fails right here with ClassCastException.
	 */
	public String getId() {
		return (String) intercept(
				this,
				getIdMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * Each setter boxes its single parameter into a one-element array and ignores the dispatcher's
	 * return value. Nothing is stored on the proxy's own inherited fields by this call.
	 */
	public void setId(String id) {
		intercept(
				this,
				setIdMethod,
				new Object[] { id },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public UserEntity getUser() {
		return (UserEntity) intercept(
				this,
				getUserMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void setUser(UserEntity user) {
		intercept(
				this,
				setUserMethod,
				new Object[] { user },
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * The cast to Collection<UserConsentClientScopeEntity> is unchecked because of erasure. A
	 * collection holding other element types passes here and only fails where its elements are
	 * read.
	 */
	public Collection<UserConsentClientScopeEntity> getGrantedClientScopes() {
		return (Collection<UserConsentClientScopeEntity>) intercept(
				this,
				getGrantedClientScopesMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void setGrantedClientScopes(Collection<UserConsentClientScopeEntity> grantedClientScopes) {
		intercept(
				this,
				setGrantedClientScopesMethod,
				new Object[] { grantedClientScopes },
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * The return type is the boxed Long, so a null stub or null result reaches the caller as null
	 * instead of failing on unboxing.
	 */
	public Long getCreatedDate() {
		return (Long) intercept(
				this,
				getCreatedDateMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void setCreatedDate(Long createdDate) {
		intercept(
				this,
				setCreatedDateMethod,
				new Object[] { createdDate },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public Long getLastUpdatedDate() {
		return (Long) intercept(
				this,
				getLastUpdatedDateMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void setLastUpdatedDate(Long lastUpdatedDate) {
		intercept(
				this,
				setLastUpdatedDateMethod,
				new Object[] { lastUpdatedDate },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public String getClientId() {
		return (String) intercept(
				this,
				getClientIdMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void setClientId(String clientId) {
		intercept(
				this,
				setClientIdMethod,
				new Object[] { clientId },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public String getClientStorageProvider() {
		return (String) intercept(
				this,
				getClientStorageProviderMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void setClientStorageProvider(String clientStorageProvider) {
		intercept(
				this,
				setClientStorageProviderMethod,
				new Object[] { clientStorageProvider },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public String getExternalClientId() {
		return (String) intercept(
				this,
				getExternalClientIdMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void setExternalClientId(String externalClientId) {
		intercept(
				this,
				setExternalClientIdMethod,
				new Object[] { externalClientId },
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * Boolean.FALSE is the stub because the result is unboxed to a primitive boolean. A null
	 * coming back from the dispatcher would throw NullPointerException on that unboxing.
	 */
	public boolean equals(Object other) {
		return (boolean) intercept(
				this,
				equalsMethod,
				new Object[] { other },
				Boolean.FALSE,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * The stub is 0 for the same unboxing reason as in equals. If the dispatcher hands back the
	 * stub, the proxy hashes to 0.
	 */
	public int hashCode() {
		return (int) intercept(
				this,
				hashCodeMethod,
				new Object[0],
				0,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * From here on the ManagedEntity, tracker and attribute-interceptor hooks call super directly.
	 * The entity entry, previous and next links and dirty state therefore live in the proxy's own
	 * inherited fields and never pass through $$_hibernate_interceptor.
	 */
	@Override
	public Object $$_hibernate_getEntityInstance() {
		return super.$$_hibernate_getEntityInstance();
	}

	@Override
	public EntityEntry $$_hibernate_getEntityEntry() {
		return super.$$_hibernate_getEntityEntry();
	}

	@Override
	public void $$_hibernate_setEntityEntry(EntityEntry entityEntry) {
		super.$$_hibernate_setEntityEntry( entityEntry );
	}

	@Override
	public ManagedEntity $$_hibernate_getPreviousManagedEntity() {
		return super.$$_hibernate_getPreviousManagedEntity();
	}

	@Override
	public void $$_hibernate_setPreviousManagedEntity(ManagedEntity managedEntity) {
		super.$$_hibernate_setPreviousManagedEntity( managedEntity );
	}

	@Override
	public ManagedEntity $$_hibernate_getNextManagedEntity() {
		return super.$$_hibernate_getNextManagedEntity();
	}

	@Override
	public void $$_hibernate_setNextManagedEntity(ManagedEntity managedEntity) {
		super.$$_hibernate_setNextManagedEntity( managedEntity );
	}

	@Override
	public boolean $$_hibernate_useTracker() {
		return super.$$_hibernate_useTracker();
	}

	@Override
	public void $$_hibernate_setUseTracker(boolean useTracker) {
		super.$$_hibernate_setUseTracker( useTracker );
	}

	@Override
	public PersistentAttributeInterceptor $$_hibernate_getInterceptor() {
		return super.$$_hibernate_getInterceptor();
	}

	/**
	 * This PersistentAttributeInterceptor is stored by the superclass. It is separate from the
	 * ProxyConfiguration.Interceptor set by $$_hibernate_set_interceptor, which is the one this
	 * class forwards through.
	 */
	@Override
	public void $$_hibernate_setInterceptor(PersistentAttributeInterceptor persistentAttributeInterceptor) {
		super.$$_hibernate_setInterceptor( persistentAttributeInterceptor );
	}

	/**
	 * Changes are recorded on the proxy's own inherited tracker state. The forwarding setters
	 * above do not call this, so setting a value through the proxy does not mark an attribute here
	 * by itself.
	 */
	@Override
	public void $$_hibernate_trackChange(String attributeName) {
		super.$$_hibernate_trackChange( attributeName );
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
		super.$$_hibernate_suspendDirtyTracking( suspend );
	}

	@Override
	public CollectionTracker $$_hibernate_getCollectionTracker() {
		return super.$$_hibernate_getCollectionTracker();
	}

	@Override
	public boolean $$_hibernate_areCollectionFieldsDirty() {
		return super.$$_hibernate_areCollectionFieldsDirty();
	}

	@Override
	public void $$_hibernate_getCollectionFieldDirtyNames(DirtyTracker dirtyTracker) {
		super.$$_hibernate_getCollectionFieldDirtyNames( dirtyTracker );
	}

	@Override
	public void $$_hibernate_clearDirtyCollectionNames() {
		super.$$_hibernate_clearDirtyCollectionNames();
	}

	@Override
	public void $$_hibernate_removeDirtyFields(LazyAttributeLoadingInterceptor lazyAttributeLoadingInterceptor) {
		super.$$_hibernate_removeDirtyFields( lazyAttributeLoadingInterceptor );
	}

	/**
	 * The field-level read and write hooks are forwarded like the public accessors, through
	 * handles to the entity's own hook methods. Direct field access on a proxy therefore also goes
	 * through the interceptor rather than touching inherited fields.
	 */
	public String $$_hibernate_read_id() {
		return (String) intercept(
				this,
				readIdMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_id(String id) {
		intercept(
				this,
				writeIdMethod,
				new Object[] { id },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public UserEntity $$_hibernate_read_user() {
		return (UserEntity) intercept(
				this,
				readUserMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_user(UserEntity user) {
		intercept(
				this,
				writeUserMethod,
				new Object[] { user },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public String $$_hibernate_read_clientId() {
		return (String) intercept(
				this,
				readClientIdMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_clientId(String clientId) {
		intercept(
				this,
				writeClientIdMethod,
				new Object[] { clientId },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public String $$_hibernate_read_clientStorageProvider() {
		return (String) intercept(
				this,
				readClientStorageProviderMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_clientStorageProvider(String clientStorageProvider) {
		intercept(
				this,
				writeClientStorageProviderMethod,
				new Object[] { clientStorageProvider },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public String $$_hibernate_read_externalClientId() {
		return (String) intercept(
				this,
				readExternalClientIdMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_externalClientId(String externalClientId) {
		intercept(
				this,
				writeExternalClientIdMethod,
				new Object[] { externalClientId },
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * Raw Collection appears in the signature and in the lookup, where Collection.class is the
	 * erased parameter type. The caller gets an unparameterized collection back.
	 */
	public Collection $$_hibernate_read_grantedClientScopes() {
		return (Collection) intercept(
				this,
				readGrantedClientScopesMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_grantedClientScopes(Collection grantedClientScopes) {
		intercept(
				this,
				writeGrantedClientScopesMethod,
				new Object[] { grantedClientScopes },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public Long $$_hibernate_read_createdDate() {
		return (Long) intercept(
				this,
				readCreatedDateMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_createdDate(Long createdDate) {
		intercept(
				this,
				writeCreatedDateMethod,
				new Object[] { createdDate },
				null,
				this.$$_hibernate_interceptor
		);
	}

	public Long $$_hibernate_read_lastUpdatedDate() {
		return (Long) intercept(
				this,
				readLastUpdatedDateMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	public void $$_hibernate_write_lastUpdatedDate(Long lastUpdatedDate) {
		intercept(
				this,
				writeLastUpdatedDateMethod,
				new Object[] { lastUpdatedDate },
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * Serializing a proxy uses whatever replacement object the interceptor returns, with null as
	 * the stub.
	 */
	@Override
	public Object writeReplace() {
		return intercept(
				this,
				writeReplaceMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * The lazy initializer is not kept in a field. Each call asks the interceptor and casts its
	 * answer to LazyInitializer.
	 */
	@Override
	public LazyInitializer getHibernateLazyInitializer() {
		return (LazyInitializer) intercept(
				this,
				getHibernateLazyInitializerMethod,
				new Object[0],
				null,
				this.$$_hibernate_interceptor
		);
	}

	/**
	 * This is a plain assignment with no volatile or locking. The forwarding methods read the
	 * field without synchronization, so the interceptor should be set before the proxy is shared
	 * across threads.
	 */
	@Override
	public void $$_hibernate_set_interceptor(ProxyConfiguration.Interceptor interceptor) {
		this.$$_hibernate_interceptor = interceptor;
	}

	// Throws any throwable without declaring it as checked.
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		// The cast to T is erased, so the original throwable is thrown unwrapped. Declaring a
		// RuntimeException return type lets callers write throw rethrow(...), so the compiler
		// treats that branch as ending there.
		throw (T) throwable;
	}

	/**
	 * Central bridge for every forwarding method. The caller supplies stubValue as the fallback
	 * for its own return type. Any Throwable from the dispatcher, checked or not, leaves this
	 * method without wrapping.
	 */
	private static Object intercept(Object proxy, Method method, Object[] arguments, Object stubValue, ProxyConfiguration.Interceptor interceptor) {
		try {
			return ProxyConfiguration.InterceptorDispatcher.intercept( proxy, method, arguments, stubValue, interceptor );
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
	}

	static {
		// clazz is reused by every lookup, and each handle gets its own try. When a lookup fails,
		// the throwable escapes the static initializer; the language wraps a non-Error in
		// ExceptionInInitializerError, and the class then cannot be initialized at all.
		Class<?> clazz;
		try {
			clazz = Class.forName( "java.lang.Object" );
			// clone is protected on Object, so it is looked up as a declared method
			cloneMethod = clazz.getDeclaredMethod(
					"clone"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "java.lang.Object" );
			// getMethod finds only public methods, including inherited ones. That is why toString
			// is found on Object here with a plain public lookup.
			toStringMethod = clazz.getMethod(
					"toString"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getIdMethod = clazz.getMethod(
					"getId"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			// Parameter types must match the entity's declared ones exactly; setId is found only
			// with String.class, and any other type would throw NoSuchMethodException.
			setIdMethod = clazz.getMethod(
					"setId",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getUserMethod = clazz.getMethod(
					"getUser"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			setUserMethod = clazz.getMethod(
					"setUser",
					UserEntity.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getGrantedClientScopesMethod = clazz.getMethod(
					"getGrantedClientScopes"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			setGrantedClientScopesMethod = clazz.getMethod(
					"setGrantedClientScopes",
					Collection.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getCreatedDateMethod = clazz.getMethod(
					"getCreatedDate"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			// Long.class and not long.class, because the entity setter takes a boxed Long.
			// getMethod does not match a primitive parameter type against its wrapper.
			setCreatedDateMethod = clazz.getMethod(
					"setCreatedDate",
					Long.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getLastUpdatedDateMethod = clazz.getMethod(
					"getLastUpdatedDate"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			setLastUpdatedDateMethod = clazz.getMethod(
					"setLastUpdatedDate",
					Long.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getClientIdMethod = clazz.getMethod(
					"getClientId"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			setClientIdMethod = clazz.getMethod(
					"setClientId",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getClientStorageProviderMethod = clazz.getMethod(
					"getClientStorageProvider"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			setClientStorageProviderMethod = clazz.getMethod(
					"setClientStorageProvider",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			getExternalClientIdMethod = clazz.getMethod(
					"getExternalClientId"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			setExternalClientIdMethod = clazz.getMethod(
					"setExternalClientId",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			// Resolved on UserConsentEntity. If the entity does not override equals, getMethod
			// returns the one inherited from Object.
			equalsMethod = clazz.getMethod(
					"equals",
					Object.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			hashCodeMethod = clazz.getMethod(
					"hashCode"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			// Looked up on the HibernateProxy interface, which declares writeReplace.
			clazz = Class.forName( "org.hibernate.proxy.HibernateProxy" );
			writeReplaceMethod = clazz.getMethod(
					"writeReplace"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.hibernate.proxy.HibernateProxy" );
			getHibernateLazyInitializerMethod = clazz.getMethod(
					"getHibernateLazyInitializer"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			// These hook lookups succeed only while the entity exposes $$_hibernate_read_id and
			// its siblings as public methods, since getMethod ignores non-public ones.
			readIdMethod = clazz.getMethod(
					"$$_hibernate_read_id"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			writeIdMethod = clazz.getMethod(
					"$$_hibernate_write_id",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			readUserMethod = clazz.getMethod(
					"$$_hibernate_read_user"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			writeUserMethod = clazz.getMethod(
					"$$_hibernate_write_user",
					UserEntity.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			readClientIdMethod = clazz.getMethod(
					"$$_hibernate_read_clientId"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			writeClientIdMethod = clazz.getMethod(
					"$$_hibernate_write_clientId",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			readClientStorageProviderMethod = clazz.getMethod(
					"$$_hibernate_read_clientStorageProvider"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			writeClientStorageProviderMethod = clazz.getMethod(
					"$$_hibernate_write_clientStorageProvider",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			readExternalClientIdMethod = clazz.getMethod(
					"$$_hibernate_read_externalClientId"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			writeExternalClientIdMethod = clazz.getMethod(
					"$$_hibernate_write_externalClientId",
					String.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			readGrantedClientScopesMethod = clazz.getMethod(
					"$$_hibernate_read_grantedClientScopes"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			// Collection.class is the erased parameter type of the write hook, so generics make no
			// difference to the lookup.
			writeGrantedClientScopesMethod = clazz.getMethod(
					"$$_hibernate_write_grantedClientScopes",
					Collection.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			readCreatedDateMethod = clazz.getMethod(
					"$$_hibernate_read_createdDate"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			writeCreatedDateMethod = clazz.getMethod(
					"$$_hibernate_write_createdDate",
					Long.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			readLastUpdatedDateMethod = clazz.getMethod(
					"$$_hibernate_read_lastUpdatedDate"
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
		try {
			// Last lookup. Each final handle is assigned in exactly one try whose catch always
			// throws, so all handles are definitely assigned once the initializer completes.
			clazz = Class.forName( "org.keycloak.models.jpa.entities.UserConsentEntity" );
			writeLastUpdatedDateMethod = clazz.getMethod(
					"$$_hibernate_write_lastUpdatedDate",
					Long.class
			);
		}
		catch (Throwable throwable) {
			throw rethrow( throwable );
		}
	}
}
