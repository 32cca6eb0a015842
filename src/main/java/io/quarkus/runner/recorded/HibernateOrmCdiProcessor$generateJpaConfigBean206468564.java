/*
 * Builds, at startup, a lookup table that maps each of 61 persistent entity class names to the
 * details of a matching Hibernate proxy class. It then hands that table to a HibernateOrmRecorder
 * and stores the recorder's JPA config supplier in the startup context. deploy runs two halves in
 * a fixed order, deploy_0 then deploy_1, and both share one four-slot Object array. The first half
 * fills the map with 37 entries and parks the map, the empty proxies container and a half-built
 * holder in the array. The second half finishes that holder, adds 23 more entries, attaches the
 * map to the container and reads the Hibernate ORM runtime config before publishing the supplier.
 */
package io.quarkus.runner.recorded;

import io.quarkus.hibernate.orm.runtime.HibernateOrmRecorder;
import io.quarkus.hibernate.orm.runtime.HibernateOrmRuntimeConfig;
import io.quarkus.hibernate.orm.runtime.proxies.PreGeneratedProxies;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.smallrye.config.SmallRyeConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.microprofile.config.ConfigProvider;

/**
 * Implements StartupTask, so deploy is its one entry point. The class declares no fields, so an
 * instance carries nothing from one deploy call to the next, and all working state lives in the
 * array each call creates.
 */
public class HibernateOrmCdiProcessor$generateJpaConfigBean206468564 implements StartupTask {
    /**
     * Does no work, so an instance can be made with no arguments and no setup before deploy is
     * called.
     */
    public HibernateOrmCdiProcessor$generateJpaConfigBean206468564() {

    }

    /**
     * Runs the whole task against the given context. Both halves write into and read from the same
     * array, so they must run in this order on that one array.
     */
    @Override
    public void deploy(StartupContext startupContext) {
        // The step name is set on the context before any object is built, so it is already in
        // place while either half runs, including when one of them throws.
        startupContext.setCurrentBuildStepName("HibernateOrmCdiProcessor.generateJpaConfigBean");
        // A new array per call keeps runs apart. Slot 0 holds the ResourceServerEntity interface
        // set, slot 1 its holder, slot 2 the entity-to-proxy map and slot 3 the
        // PreGeneratedProxies container.
        Object[] results = $quarkus$createArray();
        // Must come first, because it is the only code that fills slots 0 to 3.
        deploy_0(startupContext, results);
        // If this ran on an unfilled array, slot 1 would be null and the first call on
        // resourceServerHolder would throw NullPointerException.
        deploy_1(startupContext, results);
    }

    /**
     * Creates the container and the map, and adds 37 complete entries. It leaves the
     * ResourceServerEntity entry half built in the array for deploy_1 to finish. It never reads
     * the array, only writes slots 0 to 3, so whatever they held before is overwritten. Its
     * results exist only in those slots.
     */
    public void deploy_0(StartupContext startupContext, Object[] results) {
        // Created empty here; it receives the map only at the end of deploy_1, after all 61
        // entries are in.
        PreGeneratedProxies proxies = new PreGeneratedProxies();
        // Declared raw, so only the puts in this class fix its shape: String keys that are full
        // entity class names, each paired with a ProxyClassDetailsHolder. A HashMap keeps no
        // insertion order, so splitting the puts between the two halves does not change what the
        // map ends up holding.
        final HashMap proxyMap = new HashMap();
        // Every entry follows the same four steps: a new holder, a new one-element interface set
        // handed to it, the proxy class name set on it, then the put under the entity's full class
        // name.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder1 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        // Declared final and assigned on the next line; it is assigned exactly once, so the split
        // declaration behaves like an initialised one.
        final Set interfaces1; // proxyInterfaces
        // A TreeSet keeps its strings in natural order and rejects null. Any further interface
        // name added here would take its sorted position; with a single name, order makes no
        // difference.
        interfaces1 = new TreeSet();
        // HibernateProxy is the one interface name every set in this class contains, in both
        // halves.
        interfaces1.add("org.hibernate.proxy.HibernateProxy");
        holder1.setProxyInterfaces(interfaces1);
        // In every entry here the proxy class name is the key text followed by $HibernateProxy$
        // and a suffix. For example, the key ending in ScopeEntity is paired with a name ending in
        // ScopeEntity$HibernateProxy$ plus its suffix.
        holder1.setClassName("org.keycloak.authorization.jpa.entities.ScopeEntity$HibernateProxy$JGTzCR7K");
        // put replaces any value already stored under the same key. All 61 keys in this class are
        // distinct, so no entry overwrites another, and the map ends with 61 entries.
        proxyMap.put("org.keycloak.authorization.jpa.entities.ScopeEntity", holder1);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder2 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces2; // proxyInterfaces
        // Each holder gets its own set instance: interfaces1 for holder1, interfaces2 for holder2,
        // and so on. No set object is shared between two holders, so changing one entry's set
        // would touch no other entry.
        interfaces2 = new TreeSet();
        interfaces2.add("org.hibernate.proxy.HibernateProxy");
        holder2.setProxyInterfaces(interfaces2);
        holder2.setClassName("org.keycloak.models.jpa.entities.ClientScopeAttributeEntity$HibernateProxy$pZ8F8gls");
        proxyMap.put("org.keycloak.models.jpa.entities.ClientScopeAttributeEntity", holder2);
        // GroupEntity gets its own key, while GroupAttributeEntity (holder32) and
        // GroupRoleMappingEntity (holder46) get separate entries. Each key is a whole class name,
        // not a prefix.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder3 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces3; // proxyInterfaces
        interfaces3 = new TreeSet();
        interfaces3.add("org.hibernate.proxy.HibernateProxy");
        holder3.setProxyInterfaces(interfaces3);
        holder3.setClassName("org.keycloak.models.jpa.entities.GroupEntity$HibernateProxy$6iR3VLy6");
        proxyMap.put("org.keycloak.models.jpa.entities.GroupEntity", holder3);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder4 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces4; // proxyInterfaces
        interfaces4 = new TreeSet();
        interfaces4.add("org.hibernate.proxy.HibernateProxy");
        holder4.setProxyInterfaces(interfaces4);
        holder4.setClassName("org.keycloak.storage.jpa.entity.FederatedUser$HibernateProxy$DsSUh1Ke");
        proxyMap.put("org.keycloak.storage.jpa.entity.FederatedUser", holder4);
        // This key comes from a storage configuration package. Keys span several packages, so two
        // entities sharing a simple name in different packages would still be separate keys.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder5 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces5; // proxyInterfaces
        interfaces5 = new TreeSet();
        interfaces5.add("org.hibernate.proxy.HibernateProxy");
        holder5.setProxyInterfaces(interfaces5);
        holder5.setClassName("org.keycloak.storage.configuration.jpa.entity.ServerConfigEntity$HibernateProxy$OQdYFv6E");
        proxyMap.put("org.keycloak.storage.configuration.jpa.entity.ServerConfigEntity", holder5);
        // Keyed from a session package. The other session entity, PersistentUserSessionEntity, is
        // added much later as holder49 in deploy_1.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder6 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces6; // proxyInterfaces
        interfaces6 = new TreeSet();
        interfaces6.add("org.hibernate.proxy.HibernateProxy");
        holder6.setProxyInterfaces(interfaces6);
        holder6.setClassName("org.keycloak.models.jpa.session.PersistentClientSessionEntity$HibernateProxy$n7KN5PFH");
        proxyMap.put("org.keycloak.models.jpa.session.PersistentClientSessionEntity", holder6);
        // AuthenticationFlowEntity is entry 7. Its sibling AuthenticationExecutionEntity is added
        // as holder41 in the second half; position in either half has no effect on lookups.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder7 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces7; // proxyInterfaces
        interfaces7 = new TreeSet();
        interfaces7.add("org.hibernate.proxy.HibernateProxy");
        holder7.setProxyInterfaces(interfaces7);
        holder7.setClassName("org.keycloak.models.jpa.entities.AuthenticationFlowEntity$HibernateProxy$tYnAepTk");
        proxyMap.put("org.keycloak.models.jpa.entities.AuthenticationFlowEntity", holder7);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder8 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces8; // proxyInterfaces
        interfaces8 = new TreeSet();
        interfaces8.add("org.hibernate.proxy.HibernateProxy");
        holder8.setProxyInterfaces(interfaces8);
        holder8.setClassName("org.keycloak.authorization.jpa.entities.ResourceEntity$HibernateProxy$PeizjVxq");
        proxyMap.put("org.keycloak.authorization.jpa.entities.ResourceEntity", holder8);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder9 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces9; // proxyInterfaces
        interfaces9 = new TreeSet();
        interfaces9.add("org.hibernate.proxy.HibernateProxy");
        holder9.setProxyInterfaces(interfaces9);
        holder9.setClassName("org.keycloak.storage.jpa.entity.FederatedUserConsentClientScopeEntity$HibernateProxy$6OGfKfQh");
        proxyMap.put("org.keycloak.storage.jpa.entity.FederatedUserConsentClientScopeEntity", holder9);
        // Entry 10. Like every entry, it is complete (interfaces, class name, put) before the next
        // holder is created, so a failure partway leaves at most one unfinished holder, never a
        // half-added entry.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder10 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces10; // proxyInterfaces
        interfaces10 = new TreeSet();
        interfaces10.add("org.hibernate.proxy.HibernateProxy");
        holder10.setProxyInterfaces(interfaces10);
        holder10.setClassName("org.keycloak.models.jpa.entities.DefaultClientScopeRealmMappingEntity$HibernateProxy$UI3wPVWt");
        proxyMap.put("org.keycloak.models.jpa.entities.DefaultClientScopeRealmMappingEntity", holder10);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder11 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces11; // proxyInterfaces
        interfaces11 = new TreeSet();
        interfaces11.add("org.hibernate.proxy.HibernateProxy");
        holder11.setProxyInterfaces(interfaces11);
        holder11.setClassName("org.keycloak.models.jpa.entities.ClientEntity$HibernateProxy$V5CZA0Pn");
        proxyMap.put("org.keycloak.models.jpa.entities.ClientEntity", holder11);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder12 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces12; // proxyInterfaces
        interfaces12 = new TreeSet();
        interfaces12.add("org.hibernate.proxy.HibernateProxy");
        holder12.setProxyInterfaces(interfaces12);
        holder12.setClassName("org.keycloak.models.jpa.entities.IdentityProviderMapperEntity$HibernateProxy$aJUIXHZp");
        proxyMap.put("org.keycloak.models.jpa.entities.IdentityProviderMapperEntity", holder12);
        // After this put the map holds 13 entries. By the end of deploy_0 it holds 37.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder13 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces13; // proxyInterfaces
        interfaces13 = new TreeSet();
        interfaces13.add("org.hibernate.proxy.HibernateProxy");
        holder13.setProxyInterfaces(interfaces13);
        holder13.setClassName("org.keycloak.models.jpa.entities.RoleAttributeEntity$HibernateProxy$NQHlUhSj");
        proxyMap.put("org.keycloak.models.jpa.entities.RoleAttributeEntity", holder13);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder14 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces14; // proxyInterfaces
        interfaces14 = new TreeSet();
        interfaces14.add("org.hibernate.proxy.HibernateProxy");
        holder14.setProxyInterfaces(interfaces14);
        holder14.setClassName("org.keycloak.models.jpa.entities.RealmAttributeEntity$HibernateProxy$DdoHbc1V");
        proxyMap.put("org.keycloak.models.jpa.entities.RealmAttributeEntity", holder14);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder15 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces15; // proxyInterfaces
        interfaces15 = new TreeSet();
        interfaces15.add("org.hibernate.proxy.HibernateProxy");
        holder15.setProxyInterfaces(interfaces15);
        holder15.setClassName("org.keycloak.models.jpa.entities.UserGroupMembershipEntity$HibernateProxy$5OdfnG1r");
        proxyMap.put("org.keycloak.models.jpa.entities.UserGroupMembershipEntity", holder15);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder16 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces16; // proxyInterfaces
        interfaces16 = new TreeSet();
        interfaces16.add("org.hibernate.proxy.HibernateProxy");
        holder16.setProxyInterfaces(interfaces16);
        holder16.setClassName("org.keycloak.storage.jpa.entity.BrokerLinkEntity$HibernateProxy$1ikLGq5u");
        proxyMap.put("org.keycloak.storage.jpa.entity.BrokerLinkEntity", holder16);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder17 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces17; // proxyInterfaces
        interfaces17 = new TreeSet();
        interfaces17.add("org.hibernate.proxy.HibernateProxy");
        holder17.setProxyInterfaces(interfaces17);
        holder17.setClassName("org.keycloak.storage.jpa.entity.FederatedUserCredentialEntity$HibernateProxy$EFc7UqGe");
        proxyMap.put("org.keycloak.storage.jpa.entity.FederatedUserCredentialEntity", holder17);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder18 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces18; // proxyInterfaces
        interfaces18 = new TreeSet();
        interfaces18.add("org.hibernate.proxy.HibernateProxy");
        holder18.setProxyInterfaces(interfaces18);
        holder18.setClassName("org.keycloak.models.jpa.entities.UserEntity$HibernateProxy$0iRHjvPM");
        proxyMap.put("org.keycloak.models.jpa.entities.UserEntity", holder18);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder19 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces19; // proxyInterfaces
        interfaces19 = new TreeSet();
        interfaces19.add("org.hibernate.proxy.HibernateProxy");
        holder19.setProxyInterfaces(interfaces19);
        holder19.setClassName("org.keycloak.storage.jpa.entity.FederatedUserAttributeEntity$HibernateProxy$PX7rHNI5");
        proxyMap.put("org.keycloak.storage.jpa.entity.FederatedUserAttributeEntity", holder19);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder20 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces20; // proxyInterfaces
        interfaces20 = new TreeSet();
        interfaces20.add("org.hibernate.proxy.HibernateProxy");
        holder20.setProxyInterfaces(interfaces20);
        holder20.setClassName("org.keycloak.models.jpa.entities.ComponentEntity$HibernateProxy$ATRD9wFP");
        proxyMap.put("org.keycloak.models.jpa.entities.ComponentEntity", holder20);
        // Keyed from an events package. AdminEventEntity from the same package is added as
        // holder55 in deploy_1.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder21 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces21; // proxyInterfaces
        interfaces21 = new TreeSet();
        interfaces21.add("org.hibernate.proxy.HibernateProxy");
        holder21.setProxyInterfaces(interfaces21);
        holder21.setClassName("org.keycloak.events.jpa.EventEntity$HibernateProxy$CW2GhPfh");
        proxyMap.put("org.keycloak.events.jpa.EventEntity", holder21);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder22 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces22; // proxyInterfaces
        interfaces22 = new TreeSet();
        interfaces22.add("org.hibernate.proxy.HibernateProxy");
        holder22.setProxyInterfaces(interfaces22);
        holder22.setClassName("org.keycloak.authorization.jpa.entities.ResourceAttributeEntity$HibernateProxy$EXVtPimr");
        proxyMap.put("org.keycloak.authorization.jpa.entities.ResourceAttributeEntity", holder22);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder23 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces23; // proxyInterfaces
        interfaces23 = new TreeSet();
        interfaces23.add("org.hibernate.proxy.HibernateProxy");
        holder23.setProxyInterfaces(interfaces23);
        holder23.setClassName("org.keycloak.models.jpa.entities.ProtocolMapperEntity$HibernateProxy$9mIW6Qjr");
        proxyMap.put("org.keycloak.models.jpa.entities.ProtocolMapperEntity", holder23);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder24 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces24; // proxyInterfaces
        interfaces24 = new TreeSet();
        interfaces24.add("org.hibernate.proxy.HibernateProxy");
        holder24.setProxyInterfaces(interfaces24);
        holder24.setClassName("org.keycloak.models.jpa.entities.UserRequiredActionEntity$HibernateProxy$qVUnslpk");
        proxyMap.put("org.keycloak.models.jpa.entities.UserRequiredActionEntity", holder24);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder25 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces25; // proxyInterfaces
        interfaces25 = new TreeSet();
        interfaces25.add("org.hibernate.proxy.HibernateProxy");
        holder25.setProxyInterfaces(interfaces25);
        holder25.setClassName("org.keycloak.models.jpa.entities.RequiredCredentialEntity$HibernateProxy$eXL7gPL1");
        proxyMap.put("org.keycloak.models.jpa.entities.RequiredCredentialEntity", holder25);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder26 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces26; // proxyInterfaces
        interfaces26 = new TreeSet();
        interfaces26.add("org.hibernate.proxy.HibernateProxy");
        holder26.setProxyInterfaces(interfaces26);
        holder26.setClassName("org.keycloak.models.jpa.entities.RoleEntity$HibernateProxy$2ZwqPQsj");
        proxyMap.put("org.keycloak.models.jpa.entities.RoleEntity", holder26);
        // Entry 27, one of several keyed from the storage entity package, whose names here start
        // with Federated or end in LinkEntity.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder27 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces27; // proxyInterfaces
        interfaces27 = new TreeSet();
        interfaces27.add("org.hibernate.proxy.HibernateProxy");
        holder27.setProxyInterfaces(interfaces27);
        holder27.setClassName("org.keycloak.storage.jpa.entity.FederatedUserGroupMembershipEntity$HibernateProxy$RA22TU34");
        proxyMap.put("org.keycloak.storage.jpa.entity.FederatedUserGroupMembershipEntity", holder27);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder28 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces28; // proxyInterfaces
        interfaces28 = new TreeSet();
        interfaces28.add("org.hibernate.proxy.HibernateProxy");
        holder28.setProxyInterfaces(interfaces28);
        holder28.setClassName("org.keycloak.authorization.jpa.entities.PermissionTicketEntity$HibernateProxy$KWdcQ5o3");
        proxyMap.put("org.keycloak.authorization.jpa.entities.PermissionTicketEntity", holder28);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder29 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces29; // proxyInterfaces
        interfaces29 = new TreeSet();
        interfaces29.add("org.hibernate.proxy.HibernateProxy");
        holder29.setProxyInterfaces(interfaces29);
        holder29.setClassName("org.keycloak.models.jpa.entities.ClientScopeEntity$HibernateProxy$RxxokxYi");
        proxyMap.put("org.keycloak.models.jpa.entities.ClientScopeEntity", holder29);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder30 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces30; // proxyInterfaces
        interfaces30 = new TreeSet();
        interfaces30.add("org.hibernate.proxy.HibernateProxy");
        holder30.setProxyInterfaces(interfaces30);
        holder30.setClassName("org.keycloak.models.jpa.entities.RealmLocalizationTextsEntity$HibernateProxy$lZX45utG");
        proxyMap.put("org.keycloak.models.jpa.entities.RealmLocalizationTextsEntity", holder30);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder31 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces31; // proxyInterfaces
        interfaces31 = new TreeSet();
        interfaces31.add("org.hibernate.proxy.HibernateProxy");
        holder31.setProxyInterfaces(interfaces31);
        holder31.setClassName("org.keycloak.models.jpa.entities.UserRoleMappingEntity$HibernateProxy$sUN9BdMN");
        proxyMap.put("org.keycloak.models.jpa.entities.UserRoleMappingEntity", holder31);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder32 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces32; // proxyInterfaces
        interfaces32 = new TreeSet();
        interfaces32.add("org.hibernate.proxy.HibernateProxy");
        holder32.setProxyInterfaces(interfaces32);
        holder32.setClassName("org.keycloak.models.jpa.entities.GroupAttributeEntity$HibernateProxy$ScjqLYVP");
        proxyMap.put("org.keycloak.models.jpa.entities.GroupAttributeEntity", holder32);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder33 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces33; // proxyInterfaces
        interfaces33 = new TreeSet();
        interfaces33.add("org.hibernate.proxy.HibernateProxy");
        holder33.setProxyInterfaces(interfaces33);
        holder33.setClassName("org.keycloak.storage.jpa.entity.FederatedUserConsentEntity$HibernateProxy$LOMM8qOD");
        proxyMap.put("org.keycloak.storage.jpa.entity.FederatedUserConsentEntity", holder33);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder34 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces34; // proxyInterfaces
        interfaces34 = new TreeSet();
        interfaces34.add("org.hibernate.proxy.HibernateProxy");
        holder34.setProxyInterfaces(interfaces34);
        holder34.setClassName("org.keycloak.storage.jpa.entity.FederatedUserRoleMappingEntity$HibernateProxy$UaYoIEnv");
        proxyMap.put("org.keycloak.storage.jpa.entity.FederatedUserRoleMappingEntity", holder34);
        // Entry 35, OrganizationEntity. Its related OrganizationDomainEntity is holder38, the
        // first plain entry added in the second half.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder35 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces35; // proxyInterfaces
        interfaces35 = new TreeSet();
        interfaces35.add("org.hibernate.proxy.HibernateProxy");
        holder35.setProxyInterfaces(interfaces35);
        holder35.setClassName("org.keycloak.models.jpa.entities.OrganizationEntity$HibernateProxy$uZYuWNaW");
        proxyMap.put("org.keycloak.models.jpa.entities.OrganizationEntity", holder35);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder36 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces36; // proxyInterfaces
        interfaces36 = new TreeSet();
        interfaces36.add("org.hibernate.proxy.HibernateProxy");
        holder36.setProxyInterfaces(interfaces36);
        holder36.setClassName("org.keycloak.models.jpa.entities.RevokedTokenEntity$HibernateProxy$jHzrr6OG");
        proxyMap.put("org.keycloak.models.jpa.entities.RevokedTokenEntity", holder36);
        // Entry 37, the last complete entry built in this half.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder37 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces37; // proxyInterfaces
        interfaces37 = new TreeSet();
        interfaces37.add("org.hibernate.proxy.HibernateProxy");
        holder37.setProxyInterfaces(interfaces37);
        holder37.setClassName("org.keycloak.models.jpa.entities.IdentityProviderEntity$HibernateProxy$wxurRuwn");
        proxyMap.put("org.keycloak.models.jpa.entities.IdentityProviderEntity", holder37);
        // Created here but left empty. Its interface set is filled now, while setProxyInterfaces,
        // setClassName and the put wait until deploy_1. Between the two halves this holder has no
        // class name and is not in the map.
        final PreGeneratedProxies.ProxyClassDetailsHolder resourceServerHolder = new PreGeneratedProxies.ProxyClassDetailsHolder();
        // Unlike the other sets, this one is not handed to a holder at once; it is parked in slot
        // 0.
        final Set resourceServerInterfaces = new TreeSet();
        resourceServerInterfaces.add("org.hibernate.proxy.HibernateProxy");
        // Slot order must match the casts in deploy_1: slot 0 is read back as a Set, slot 1 as a
        // holder, slot 2 as a Map and slot 3 as PreGeneratedProxies. Swapping two of these stores
        // would make a cast there throw ClassCastException.
        results[0] = resourceServerInterfaces;
        results[1] = resourceServerHolder;
        // Parked holding 37 entries; ResourceServerEntity will be entry 38.
        results[2] = proxyMap;
        // Parked still without its map; deploy_1 attaches it once the map is complete.
        results[3] = proxies;
    }

    /**
     * Reads the four slots back and finishes the ResourceServerEntity entry. It then adds 23 more
     * entries (holder38 to holder60), attaches the map to the container, and builds the recorder
     * and config mapping that produce the value stored in the context.
     */
    public void deploy_1(StartupContext startupContext, Object[] results) {
        // A cast checks only the type. A null slot passes it, so an unfilled array would fail at
        // first use, not here.
        Set resourceServerInterfaces = (Set) results[0];
        final PreGeneratedProxies.ProxyClassDetailsHolder resourceServerHolder = (PreGeneratedProxies.ProxyClassDetailsHolder) results[1];
        // The set from slot 0 already holds HibernateProxy from deploy_0, so this holder ends up
        // shaped like every other: one interface and a proxy class name.
        resourceServerHolder.setProxyInterfaces(resourceServerInterfaces);
        resourceServerHolder.setClassName(
                "org.keycloak.authorization.jpa.entities.ResourceServerEntity$HibernateProxy$aeMHUhUW");
        // The same map object that deploy_0 filled. The puts below add to it, taking it from 37 to
        // 61 entries.
        Map proxyMap = (Map) results[2];
        // Entry 38. The put comes after both setters, so the holder is complete when it enters the
        // map, as in every other entry.
        proxyMap
                .put("org.keycloak.authorization.jpa.entities.ResourceServerEntity", resourceServerHolder);
        // The remaining 23 entries follow the same four-step pattern as deploy_0, numbered
        // holder38 to holder60.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder38 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces38; // proxyInterfaces
        interfaces38 = new TreeSet();
        interfaces38.add("org.hibernate.proxy.HibernateProxy");
        holder38.setProxyInterfaces(interfaces38);
        holder38.setClassName("org.keycloak.models.jpa.entities.OrganizationDomainEntity$HibernateProxy$jmVAJBnU");
        proxyMap.put("org.keycloak.models.jpa.entities.OrganizationDomainEntity", holder38);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder39 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces39; // proxyInterfaces
        interfaces39 = new TreeSet();
        interfaces39.add("org.hibernate.proxy.HibernateProxy");
        holder39.setProxyInterfaces(interfaces39);
        holder39.setClassName(
                "org.keycloak.models.jpa.entities.RequiredActionProviderEntity$HibernateProxy$mCOZO4G1");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.RequiredActionProviderEntity", holder39);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder40 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces40; // proxyInterfaces
        interfaces40 = new TreeSet();
        interfaces40.add("org.hibernate.proxy.HibernateProxy");
        holder40.setProxyInterfaces(interfaces40);
        holder40.setClassName("org.keycloak.models.jpa.entities.UserConsentEntity$HibernateProxy$IMgUWsQC");
        proxyMap.put("org.keycloak.models.jpa.entities.UserConsentEntity", holder40);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder41 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces41; // proxyInterfaces
        interfaces41 = new TreeSet();
        interfaces41.add("org.hibernate.proxy.HibernateProxy");
        holder41.setProxyInterfaces(interfaces41);
        holder41.setClassName(
                "org.keycloak.models.jpa.entities.AuthenticationExecutionEntity$HibernateProxy$GUumrqMr");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.AuthenticationExecutionEntity", holder41);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder42 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces42; // proxyInterfaces
        interfaces42 = new TreeSet();
        interfaces42.add("org.hibernate.proxy.HibernateProxy");
        holder42.setProxyInterfaces(interfaces42);
        holder42.setClassName(
                "org.keycloak.storage.jpa.entity.FederatedUserRequiredActionEntity$HibernateProxy$h32RHePO");
        proxyMap.put(
                "org.keycloak.storage.jpa.entity.FederatedUserRequiredActionEntity", holder42);
        // Entry 44, FederatedUserRequiredActionEntity. It is separate from
        // UserRequiredActionEntity (holder24), since the keys differ in both package and simple
        // name.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder43 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces43; // proxyInterfaces
        interfaces43 = new TreeSet();
        interfaces43.add("org.hibernate.proxy.HibernateProxy");
        holder43.setProxyInterfaces(interfaces43);
        holder43.setClassName(
                "org.keycloak.models.jpa.entities.UserFederationMapperEntity$HibernateProxy$X0bH5aJi");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.UserFederationMapperEntity", holder43);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder44 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces44; // proxyInterfaces
        interfaces44 = new TreeSet();
        interfaces44.add("org.hibernate.proxy.HibernateProxy");
        holder44.setProxyInterfaces(interfaces44);
        holder44.setClassName(
                "org.keycloak.models.jpa.entities.UserFederationProviderEntity$HibernateProxy$G4Bl9BFJ");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.UserFederationProviderEntity", holder44);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder45 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces45; // proxyInterfaces
        interfaces45 = new TreeSet();
        interfaces45.add("org.hibernate.proxy.HibernateProxy");
        holder45.setProxyInterfaces(interfaces45);
        holder45.setClassName(
                "org.keycloak.models.jpa.entities.ClientScopeRoleMappingEntity$HibernateProxy$VjXR8Npy");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.ClientScopeRoleMappingEntity", holder45);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder46 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces46; // proxyInterfaces
        interfaces46 = new TreeSet();
        interfaces46.add("org.hibernate.proxy.HibernateProxy");
        holder46.setProxyInterfaces(interfaces46);
        holder46.setClassName(
                "org.keycloak.models.jpa.entities.GroupRoleMappingEntity$HibernateProxy$bHbaEbtC");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.GroupRoleMappingEntity", holder46);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder47 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces47; // proxyInterfaces
        interfaces47 = new TreeSet();
        interfaces47.add("org.hibernate.proxy.HibernateProxy");
        holder47.setProxyInterfaces(interfaces47);
        holder47.setClassName(
                "org.keycloak.models.jpa.entities.ComponentConfigEntity$HibernateProxy$jdXqTGA0");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.ComponentConfigEntity", holder47);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder48 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces48; // proxyInterfaces
        interfaces48 = new TreeSet();
        interfaces48.add("org.hibernate.proxy.HibernateProxy");
        holder48.setProxyInterfaces(interfaces48);
        holder48.setClassName(
                "org.keycloak.models.jpa.entities.FederatedIdentityEntity$HibernateProxy$cJ6O7mjh");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.FederatedIdentityEntity", holder48);
        // Entry 50, PersistentUserSessionEntity, the second key from the session package.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder49 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces49; // proxyInterfaces
        interfaces49 = new TreeSet();
        interfaces49.add("org.hibernate.proxy.HibernateProxy");
        holder49.setProxyInterfaces(interfaces49);
        holder49.setClassName(
                "org.keycloak.models.jpa.session.PersistentUserSessionEntity$HibernateProxy$48F5JiJi");
        proxyMap.put(
                "org.keycloak.models.jpa.session.PersistentUserSessionEntity", holder49);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder50 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces50; // proxyInterfaces
        interfaces50 = new TreeSet();
        interfaces50.add("org.hibernate.proxy.HibernateProxy");
        holder50.setProxyInterfaces(interfaces50);
        holder50.setClassName(
                "org.keycloak.models.jpa.entities.ClientScopeClientMappingEntity$HibernateProxy$DNGnp5QI");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.ClientScopeClientMappingEntity", holder50);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder51 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces51; // proxyInterfaces
        interfaces51 = new TreeSet();
        interfaces51.add("org.hibernate.proxy.HibernateProxy");
        holder51.setProxyInterfaces(interfaces51);
        holder51.setClassName(
                "org.keycloak.models.jpa.entities.UserAttributeEntity$HibernateProxy$f0TlXdjV");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.UserAttributeEntity", holder51);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder52 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces52; // proxyInterfaces
        interfaces52 = new TreeSet();
        interfaces52.add("org.hibernate.proxy.HibernateProxy");
        holder52.setProxyInterfaces(interfaces52);
        holder52.setClassName(
                "org.keycloak.models.jpa.entities.AuthenticatorConfigEntity$HibernateProxy$Ox0jwfOd");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.AuthenticatorConfigEntity", holder52);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder53 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces53; // proxyInterfaces
        interfaces53 = new TreeSet();
        interfaces53.add("org.hibernate.proxy.HibernateProxy");
        holder53.setProxyInterfaces(interfaces53);
        holder53.setClassName(
                "org.keycloak.models.jpa.entities.MigrationModelEntity$HibernateProxy$E2N1OPmN");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.MigrationModelEntity", holder53);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder54 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces54; // proxyInterfaces
        interfaces54 = new TreeSet();
        interfaces54.add("org.hibernate.proxy.HibernateProxy");
        holder54.setProxyInterfaces(interfaces54);
        holder54.setClassName(
                "org.keycloak.models.jpa.entities.ClientInitialAccessEntity$HibernateProxy$TEarBomh");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.ClientInitialAccessEntity", holder54);
        // Entry 56, AdminEventEntity, the second key from the events package.
        final PreGeneratedProxies.ProxyClassDetailsHolder holder55 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces55; // proxyInterfaces
        interfaces55 = new TreeSet();
        interfaces55.add("org.hibernate.proxy.HibernateProxy");
        holder55.setProxyInterfaces(interfaces55);
        holder55.setClassName("org.keycloak.events.jpa.AdminEventEntity$HibernateProxy$q3VCzTkK");
        proxyMap.put("org.keycloak.events.jpa.AdminEventEntity", holder55);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder56 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces56; // proxyInterfaces
        interfaces56 = new TreeSet();
        interfaces56.add("org.hibernate.proxy.HibernateProxy");
        holder56.setProxyInterfaces(interfaces56);
        holder56.setClassName("org.keycloak.models.jpa.entities.CredentialEntity$HibernateProxy$nWNXrSUi");
        proxyMap.put("org.keycloak.models.jpa.entities.CredentialEntity", holder56);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder57 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces57; // proxyInterfaces
        interfaces57 = new TreeSet();
        interfaces57.add("org.hibernate.proxy.HibernateProxy");
        holder57.setProxyInterfaces(interfaces57);
        holder57.setClassName(
                "org.keycloak.models.jpa.entities.UserConsentClientScopeEntity$HibernateProxy$XqLmd2YT");
        proxyMap.put(
                "org.keycloak.models.jpa.entities.UserConsentClientScopeEntity", holder57);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder58 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces58; // proxyInterfaces
        interfaces58 = new TreeSet();
        interfaces58.add("org.hibernate.proxy.HibernateProxy");
        holder58.setProxyInterfaces(interfaces58);
        holder58.setClassName("org.keycloak.authorization.jpa.entities.PolicyEntity$HibernateProxy$guibb5m1");
        proxyMap.put("org.keycloak.authorization.jpa.entities.PolicyEntity", holder58);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder59 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces59; // proxyInterfaces
        interfaces59 = new TreeSet();
        interfaces59.add("org.hibernate.proxy.HibernateProxy");
        holder59.setProxyInterfaces(interfaces59);
        // After this put the map holds 60 entries; holder60 below is the last.
        holder59.setClassName("org.keycloak.models.jpa.entities.RealmEntity$HibernateProxy$MQE0Jx1X");
        proxyMap.put("org.keycloak.models.jpa.entities.RealmEntity", holder59);
        final PreGeneratedProxies.ProxyClassDetailsHolder holder60 = new PreGeneratedProxies.ProxyClassDetailsHolder();
        final Set interfaces60; // proxyInterfaces
        interfaces60 = new TreeSet();
        interfaces60.add("org.hibernate.proxy.HibernateProxy");
        holder60.setProxyInterfaces(interfaces60);
        holder60.setClassName("org.keycloak.models.jpa.entities.ClientAttributeEntity$HibernateProxy$PxXmj0k8");
        proxyMap.put("org.keycloak.models.jpa.entities.ClientAttributeEntity", holder60);
        // The container comes from slot 3, the same object created at the start of deploy_0.
        PreGeneratedProxies proxies = (PreGeneratedProxies) results[3];
        // Given the map only after the last put, so no entry is added to the map later in this
        // task.
        proxies.setProxies(proxyMap);
        // Built around the container filled above. Each deploy call makes a new recorder over a
        // new container and map.
        HibernateOrmRecorder recorder = new HibernateOrmRecorder(proxies);
        // The cast is needed for getConfigMapping, which the plain MicroProfile Config type does
        // not declare. If the configuration in use were another Config implementation, this line
        // would throw ClassCastException.
        SmallRyeConfig config = (SmallRyeConfig) ConfigProvider.getConfig();
        // Binds the properties under the quarkus.hibernate-orm prefix onto a
        // HibernateOrmRuntimeConfig. It is read here, during startup, after the proxy map is
        // built.
        HibernateOrmRuntimeConfig runtimeConfig = config.getConfigMapping(
                HibernateOrmRuntimeConfig.class, "quarkus.hibernate-orm");
        // Stored under the key proxykey75, so any later step that needs this supplier must read
        // the context with exactly that key. A second deploy call would build everything anew and
        // put a new supplier under the same key.
        startupContext.putValue("proxykey75", recorder.jpaConfigSupplier(runtimeConfig));
    }

    // Holds the state handed from deploy_0 to deploy_1
    public Object[] $quarkus$createArray() {
        // The length of 4 matches the highest slot index used, 3. Adding a slot needs this length
        // raised, or the store in deploy_0 would throw ArrayIndexOutOfBoundsException.
        return new Object[4];
    }
}
