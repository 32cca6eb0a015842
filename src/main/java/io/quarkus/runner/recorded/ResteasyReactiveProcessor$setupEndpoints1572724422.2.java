package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.resteasy.reactive.common.runtime.ResteasyReactiveCommonRecorder;
import io.quarkus.resteasy.reactive.server.runtime.ResteasyReactiveRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class ResteasyReactiveProcessor$setupEndpoints1572724422 implements StartupTask {

    // Registers endpoint factories and invokers with the startup context, using the recorder
    // and the bean container taken from the context.
    public void deploy_1(StartupContext context, Object[] objects) {

        context.putValue("proxykey451",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getClientRoleComposites_f93af83bad9cd9ec990b412c2f7a7a2e497362da"));
        context.putValue("proxykey452",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getGroupsInRole_fe47a6a14e7f2f1c5181d026225680051622732c"));
        context.putValue("proxykey453",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getManagementPermissions_41c8c2474b6f494efc8946b876e1e957f5a837d8"));
        context.putValue("proxykey454",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getRealmRoleComposites_bc8c71315636797cf73e65c48c97ff6f450bf07d"));
        context.putValue("proxykey455",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getRole_55b5d0b93643af671f842f9d55551b4e00f0fc32"));
        context.putValue("proxykey456",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getRoleComposites_0fb07bcdb46485245ed5d131d62d242321251e2e"));
        context.putValue("proxykey457",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getRoles_e2d34be4075ae3ccabb510d409a38f733159e3ae"));
        context.putValue("proxykey458",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$getUsersInRole_02d9980e5fb76fabdbce335f9e227c955deee4fb"));
        context.putValue("proxykey459",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$deleteComposites_3d8fab7e26069e60834e3e6c5bd6536ba886accc"));
        context.putValue("proxykey460",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$deleteRole_f234fb9e48748eff772f225fad9228c816fe799b"));
        context.putValue("proxykey461",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$setManagementPermissionsEnabled_c02dd1c0df2bca527131ac5db88aac953363fdf6"));
        context.putValue("proxykey462",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleContainerResource$quarkusrestinvoker$updateRole_01702be992f472ca8b7788b7abfbbd50b15fcc5e"));
        Object beanContainer = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey463",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.ScopeMappedResource",
                                ((BeanContainer) (beanContainer))));
        context.putValue("proxykey464",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedResource$quarkusrestinvoker$addRealmScopeMappings_4ddd1d2d7f878b48f690b603d9b5b557c2c0de5b"));
        context.putValue("proxykey465",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedResource$quarkusrestinvoker$getAvailableRealmScopeMappings_74ff899ea155f491762f2dde21fb98c745a68ded"));
        context.putValue("proxykey466",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedResource$quarkusrestinvoker$getCompositeRealmScopeMappings_cfd6813870a120b11131580ec8cd0817df8905a7"));
        context.putValue("proxykey467",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedResource$quarkusrestinvoker$getRealmScopeMappings_3b3aaabca3840875314d47a5d45d415e7faf9058"));
        context.putValue("proxykey468",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedResource$quarkusrestinvoker$getScopeMappings_f7c8f76c5c9032229493e8d19845ab4c09bd15b2"));
        context.putValue("proxykey469",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedResource$quarkusrestinvoker$deleteRealmScopeMappings_ac7c2edf195f2c818b3b3d5ff9e6b9edea4ca62c"));
        context.putValue("proxykey470",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedResource$quarkusrestinvoker$getClientByIdScopeMappings_8b94cce84b1063d3e6140bc0cc9ca50c0ed67372"));
        Object beanContainer1 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey471",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.oidc.grants.device.endpoints.DeviceEndpoint",
                                ((BeanContainer) (beanContainer1))));
        context.putValue("proxykey472",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.grants.device.endpoints.DeviceEndpoint$quarkusrestinvoker$handleDeviceRequest_7ee8958be6ce30d208a13de59e9ea1e1dc7259e8"));
        context.putValue("proxykey473",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.grants.device.endpoints.DeviceEndpoint$quarkusrestinvoker$verifyUserCode_0df58f9561594e5bd25d5d7db88999652091506f"));
        context.putValue("proxykey474",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.grants.device.endpoints.DeviceEndpoint$quarkusrestinvoker$status_d6b4eb30408e052f7b5e8f99ffb047a3f9b794d2"));
        context.putValue("proxykey475",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.grants.device.endpoints.DeviceEndpoint$quarkusrestinvoker$verifyUserCode_ebd1ec97f5dd3bb96fc656da4897df10f7f28ed0"));
        context.putValue("proxykey476",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.grants.device.endpoints.DeviceEndpoint$quarkusrestinvoker$preflight_643cad60b99c711d39155f76fa834c4607c7545a"));
        Object beanContainer2 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey477",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.RoleByIdResource",
                                ((BeanContainer) (beanContainer2))));
        context.putValue("proxykey478",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$addComposites_6aeafb11e129d7eff4e4472d97a6a4eebd8e73ac"));
        context.putValue("proxykey479",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$getClientRoleComposites_6b691fbf30fe38e10b65843caa8fd02fb090a3bb"));
        context.putValue("proxykey480",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$getManagementPermissions_26c2e288a840012836d82e3562e460c423e5ef24"));
        context.putValue("proxykey481",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$getRealmRoleComposites_f3f0e9acabb06b728e7ed7116156cec4d381b199"));
        context.putValue("proxykey482",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$getRole_163cb002c2079dfbd67b4f61da241b585d71afe1"));
        context.putValue("proxykey483",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$getRoleComposites_fa5a17ce8b527ad012272a9f515f64ef38b5d4da"));
        context.putValue("proxykey484",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$deleteComposites_dbe4d3e4055b6a37ac336a19675f9d9ba9149c62"));
        context.putValue("proxykey485",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$deleteRole_1c62f20557ae16fb1bc4e5c258c6eb429461da49"));
        context.putValue("proxykey486",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$setManagementPermissionsEnabled_1deb840da59ddafa569a956da616631257af04f8"));
        context.putValue("proxykey487",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleByIdResource$quarkusrestinvoker$updateRole_32a2b1c0a9ce48ef6654669dba5f1d53a58900d7"));
        Object beanContainer3 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey488",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.saml.clientregistration.EntityDescriptorClientRegistrationProvider",
                                ((BeanContainer) (beanContainer3))));
        context.putValue("proxykey489",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.saml.clientregistration.EntityDescriptorClientRegistrationProvider$quarkusrestinvoker$createSaml_4d4bf42b224e4bee7fc9efc3b83eee0e1108ac83"));
        Object beanContainer4 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey490",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.LoginActionsService",
                                ((BeanContainer) (beanContainer4))));
        context.putValue("proxykey491",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$authenticateForm_13d428b70e62601585246c086a52f40868a3208e"));
        context.putValue("proxykey492",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$firstBrokerLoginPost_3dc91b117423aaa79fa7ac2ebe58ee85a940ffe5"));
        context.putValue("proxykey493",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$postBrokerLoginPost_75a1b4f4df6d33de51bfb2bdc86cc02711bec5fb"));
        context.putValue("proxykey494",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$processConsent_713b639b232e7b8b935e5b8a8756130d3f535bda"));
        context.putValue("proxykey495",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$processRegister_7a9f3962753907b18ff9c85418d7f9feed84dedc"));
        context.putValue("proxykey496",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$requiredActionPOST_02b0bc04a277d23515b0317d630ef043b756d133"));
        context.putValue("proxykey497",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$resetCredentialsPOST_e0f02be63fa459133fb867f364a82fd5ac8ac7c4"));
        context.putValue("proxykey498",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$authenticate_d833d327ad1940df8a3a3360cd1b0c741f4e7726"));
        context.putValue("proxykey499",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$detachedInfo_14d0ba4fe19dab3cbf2a48fa13811f46da1d40e5"));
        context.putValue("proxykey500",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$executeActionToken_9df1a4d2415343036325c212be507b468d007d81"));
        context.putValue("proxykey501",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$firstBrokerLoginGet_4319965f5ab7d0aadd2e5b5f2cde702e4aaaf535"));
        context.putValue("proxykey502",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$postBrokerLoginGet_0fc2f32e2c3d1824f9811e876cdded93716d0c79"));
        context.putValue("proxykey503",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$registerPage_f4df3e67350a6fead3c8427bfb06fd469eda9210"));
        context.putValue("proxykey504",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$requiredActionGET_9a121cbb49e7ed57a09be9778477345240711ff5"));
        context.putValue("proxykey505",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$resetCredentialsGET_b08b6a1e32051eaac6c6e31eebae12cb216f02ba"));
        context.putValue("proxykey506",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.LoginActionsService$quarkusrestinvoker$restartSession_b017792629832a0e6da07393f2eab868a7201c64"));
        Object beanContainer5 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey507",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.organization.admin.resource.OrganizationMemberResource",
                                ((BeanContainer) (beanContainer5))));
        context.putValue("proxykey508",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$addMember_0187f04168fcd3abbf478c1a85025359e399792b"));
        context.putValue("proxykey509",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$inviteExistingUser_b905969c64834f0c849cdcc5f96858b7339d602a"));
        context.putValue("proxykey510",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$inviteUser_916452dad3af2cde185249d0ad257246a11a4b6a"));
        context.putValue("proxykey511",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$count_1c1b131ae1438250bb32fad778cce105363534f7"));
        context.putValue("proxykey512",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$get_03629a4fd901479ea0df347fd066f7167298b848"));
        context.putValue("proxykey513",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$getOrganizations_927905929319c0c7d3d2abdeefd1a52938e8cc00"));
        context.putValue("proxykey514",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$search_31d676ef88ac0598ea24b266fab418df9dc21dc3"));
        context.putValue("proxykey515",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.organization.admin.resource.OrganizationMemberResource$quarkusrestinvoker$delete_53eeefca0e574ecfe2a733f2f311a8471e2c25ed"));
        Object beanContainer6 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey516",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.authorization.protection.permission.PermissionTicketService",
                                ((BeanContainer) (beanContainer6))));
        context.putValue("proxykey517",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.protection.permission.PermissionTicketService$quarkusrestinvoker$create_ceb13eb2138ffff425a65bbbce3a8debd6dd8f8d"));
        context.putValue("proxykey518",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.protection.permission.PermissionTicketService$quarkusrestinvoker$find_054aac8985ecd88515084525c76d76370eb72c46"));
        context.putValue("proxykey519",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.protection.permission.PermissionTicketService$quarkusrestinvoker$getPermissionCount_be0eb55db84d74571c327f36c27b656f535a31a8"));
        context.putValue("proxykey520",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.protection.permission.PermissionTicketService$quarkusrestinvoker$delete_c01e869e1166dab666b97cafa3a1abe52a737f25"));
        context.putValue("proxykey521",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.protection.permission.PermissionTicketService$quarkusrestinvoker$update_bd0f16268fb7f236acb3b9dd3995ffa213e66509"));
        Object beanContainer7 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey522",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.saml.SamlService",
                                ((BeanContainer) (beanContainer7))));
        context.putValue("proxykey523",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.saml.SamlService$quarkusrestinvoker$artifactResolutionService_3465fc43de44eeefee64b873dc3770bdbfabb058"));
        context.putValue("proxykey524",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.saml.SamlService$quarkusrestinvoker$postBinding_d17d6a945044c2735831620fab7b8c7dc5595ba1"));
        context.putValue("proxykey525",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.saml.SamlService$quarkusrestinvoker$soapBinding_72bc764313e0bc9592f3594a8a97e5d24c933f62"));
        context.putValue("proxykey526",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.saml.SamlService$quarkusrestinvoker$getDescriptor_a641ed878e6e7cea5e72637fe83c37708fb2c068"));
        context.putValue("proxykey527",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.saml.SamlService$quarkusrestinvoker$idpInitiatedSSO_808039ba327e77840f8ffb224376e2bd335f0250"));
        context.putValue("proxykey528",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.saml.SamlService$quarkusrestinvoker$redirectBinding_f029009a8f864880d0a24aa96e434ce2f5c9e801"));
        Object beanContainer8 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey529",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.RealmsAdminResource",
                                ((BeanContainer) (beanContainer8))));
        context.putValue("proxykey530",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmsAdminResource$quarkusrestinvoker$importRealm_aa9defcbd5e1fb410aecd3ab57b280946687671e"));
        context.putValue("proxykey531",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmsAdminResource$quarkusrestinvoker$getRealms_675e368b3c42f7ba3b8a70403ad55f162c925bc8"));
        context.putValue("proxykey532",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmsAdminResource$quarkusrestinvoker$getRealmAdmin_a79304c5f6b93bb8957395d5fd7a2ca5d97a5ae2"));
        Object beanContainer9 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey533",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.ClientsResource",
                                ((BeanContainer) (beanContainer9))));
        context.putValue("proxykey534",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientsResource$quarkusrestinvoker$createClient_1912e34f91860fbaabe8443c7133bbe9d618125d"));
        context.putValue("proxykey535",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientsResource$quarkusrestinvoker$getClients_812a2850596a9e31bd28d4e19f5e93c883050f40"));
        context.putValue("proxykey536",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientsResource$quarkusrestinvoker$getClient_e99090943fc0c7963c84f05dd293cc32b1d3b3f5"));
        Object beanContainer10 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey537",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.AuthenticationManagementResource",
                                ((BeanContainer) (beanContainer10))));
        context.putValue("proxykey538",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$addExecution_52f5797402639a7a86d1b5e5d6e6ed775f251419"));
        context.putValue("proxykey539",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$addExecutionFlow_dc54ce9a67285076ae90693667af64a4ea429c3e"));
        context.putValue("proxykey540",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$addExecutionToFlow_d407bbacec9e41dc48d5835aec007ba624488066"));
        context.putValue("proxykey541",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$copy_bf2f7043ba15893fa5e31e3af235573207dcd5a6"));
        context.putValue("proxykey542",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$createAuthenticatorConfig_b9c4d8fcc65f0c67cdd04e59bbf31fc90b0cc672"));
        context.putValue("proxykey543",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$createFlow_1c9ff01e0c32fbc277a3dc7f76d9468cb7a25536"));
        context.putValue("proxykey544",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$lowerPriority_9544fd107fb6ca35826de8c3e2d07107b2015b98"));
        context.putValue("proxykey545",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$lowerRequiredActionPriority_d977251a3416c4909850a02392dc67e4acf454f7"));
        context.putValue("proxykey546",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$newExecutionConfig_1960b22691d251bb409f14ef69f05d9f2e2dc9a4"));
        context.putValue("proxykey547",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$raisePriority_5a14eaf0935015edca4440b5e3a8562d5cfcd017"));
        context.putValue("proxykey548",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$raiseRequiredActionPriority_105e6bab193f26b287f1efa07b4cfbc1b9d00cf3"));
        context.putValue("proxykey549",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$registerRequiredAction_6be3d78e88953c7f50d580aa8386831f5fef3189"));
        context.putValue("proxykey550",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getAuthenticatorConfig_d6fbf7ebd823e97144429b80c3114605d1f7bb97"));
        context.putValue("proxykey551",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getAuthenticatorConfig_263ce2c29b3d28988a1fad9041a4475faec1ca7e"));
        context.putValue("proxykey552",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getAuthenticatorConfigDescription_b61819b608e29a3663f180ef7c9b2c688e556a3b"));
        context.putValue("proxykey553",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getAuthenticatorProviders_09abfa28a2208f5c6ab2e7c9ff093ba6410bb237"));
        context.putValue("proxykey554",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getClientAuthenticatorProviders_b5b40b1626ad18b381931bad99b20d0cfce0dd57"));
        context.putValue("proxykey555",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getExecution_320a627a3959ba1ef98eda9e40fe551379fe0324"));
        context.putValue("proxykey556",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getExecutions_fbf870276aab5394ec852777fa9840093e40dca3"));
        context.putValue("proxykey557",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getFlow_86307d7ab3339bd276d3b50ad600f0da66f71cba"));
        context.putValue("proxykey558",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getFlows_28da8fc7953ba215fbd571f2f5861e8c80eadbeb"));
        context.putValue("proxykey559",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getFormActionProviders_c27fe7ced7ae2aaffe08b83e1b328f8780fbec05"));
        context.putValue("proxykey560",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getFormProviders_e28ad44434af9ed4b8744cd8251da6ec062e3868"));
        context.putValue("proxykey561",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getPerClientConfigDescription_dd2f9cf4647beff343f5ed046688a22e2778f8df"));
        context.putValue("proxykey562",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getRequiredAction_e83ae30842c69a56ea7d814cf1f6ac94353601cc"));
        context.putValue("proxykey563",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getRequiredActionConfig_de80f4d9be1e3183f6c18f6fe7449170531eb328"));
        context.putValue("proxykey564",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getRequiredActionConfigDescription_99f4eefc82a880406ab341ef4d241fb5b3630dde"));
        context.putValue("proxykey565",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getRequiredActions_58f27a04fe341bb8ccd39a0dd0b0c38e293d63e3"));
        context.putValue("proxykey566",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$getUnregisteredRequiredActions_3f7a9f1626e1be1eaceaae593db0b72ca739e3bb"));
        context.putValue("proxykey567",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$deleteFlow_c7a3b2245d7e636a2fcab9cafd6ed82fb5d1f875"));
        context.putValue("proxykey568",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$removeAuthenticatorConfig_f198f131f0d869640df33533c92e324a1fff8a06"));
        context.putValue("proxykey569",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$removeExecution_0a8dc6bd10598a6f2b5185634bcf3ac8eeb33fc3"));
        context.putValue("proxykey570",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$removeRequiredAction_73aa9a43ee8605ef5698b5917789e5d0736cbf30"));
        context.putValue("proxykey571",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$removeRequiredActionConfig_425993c23f490794e0682183d4d2dc5f84d20cc0"));
        context.putValue("proxykey572",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$updateAuthenticatorConfig_8221c8404719b4530e177f687c937bf2bdc694fe"));
        context.putValue("proxykey573",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$updateExecutions_af73e4c0a5b721d983bf4513aab51513de5d21ef"));
        context.putValue("proxykey574",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$updateFlow_478883703beaf018ffff379077bd4ce5d908b0a3"));
        context.putValue("proxykey575",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$updateRequiredAction_447cdd009bcca2b3a0461d8b721d700a429fbaa7"));
        context.putValue("proxykey576",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.AuthenticationManagementResource$quarkusrestinvoker$updateRequiredActionConfig_20d2afbd3c0cf889d915f5ef40166522765f6031"));
        Object beanContainer11 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey577",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProvider",
                                ((BeanContainer) (beanContainer11))));
        context.putValue("proxykey578",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProvider$quarkusrestinvoker$createOIDC_3dc96ec101710ebc47b22e6814197352392a8cc5"));
        context.putValue("proxykey579",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProvider$quarkusrestinvoker$getOIDC_0e8c7852db82010eb6868a081e0a501a34f33c53"));
        context.putValue("proxykey580",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProvider$quarkusrestinvoker$deleteOIDC_d5d11b4a842083ce46ee6047b292544b6155b88d"));
        context.putValue("proxykey581",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProvider$quarkusrestinvoker$updateOIDC_0da7154d98ae857068619de043e8d543b55d24e9"));
        Object beanContainer12 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey582",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.IdentityProviderResource",
                                ((BeanContainer) (beanContainer12))));
        context.putValue("proxykey583",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$addMapper_1a6a37380c42dbfc46ee97e2597e791221f02e68"));
        context.putValue("proxykey584",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$export_d149fb614a3541298f09bc7a9e34aa7ef8b086c6"));
        context.putValue("proxykey585",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$getIdentityProvider_4ead9e603fab0d20ff6d65dad570bbc7d5805619"));
        context.putValue("proxykey586",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$getManagementPermissions_3b85618d68db8fe7ad2afa0963ccc2dc07a4bf70"));
        context.putValue("proxykey587",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$getMapperById_d036b523259639433a5b4bcaef73b305d709a371"));
        context.putValue("proxykey588",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$getMapperTypes_0be925c7ba3f074dcae485e618ff57eb387d5324"));
        context.putValue("proxykey589",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$getMappers_85feac47412f97e46facdffcd6ca3901c5cf711a"));
        context.putValue("proxykey590",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$reloadKeys_7de7560d068bfd2f09f3153a09df9e1dba3015d7"));
        context.putValue("proxykey591",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$delete_f831099b0502a7f7595a7a76ef34744237278342"));
        context.putValue("proxykey592",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$delete_d4b68fc6923ecac56933d1683a63420c896be43a"));
        context.putValue("proxykey593",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$setManagementPermissionsEnabled_c26892ab4991faf7866b743f4b0af3c44c612c78"));
        context.putValue("proxykey594",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$update_4a985288a58eab54f0304fafc0aaa25fda172b34"));
        context.putValue("proxykey595",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProviderResource$quarkusrestinvoker$update_1107b53e997b386607b6eddfc7e316e94d4a2e04"));
        Object beanContainer13 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey596",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.authorization.admin.PolicyService",
                                ((BeanContainer) (beanContainer13))));
        context.putValue("proxykey597",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.admin.PolicyService$quarkusrestinvoker$create_195cd61c18e9138a5e834481c705d4fd435d9cb0"));
        context.putValue("proxykey598",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.admin.PolicyService$quarkusrestinvoker$findAll_2263e7223ae701a1f15f543b1868f80ed894b663"));
        context.putValue("proxykey599",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.admin.PolicyService$quarkusrestinvoker$findByName_7ca28bf70389a3f88d8feb8aecbc528675830408"));
        context.putValue("proxykey600",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.admin.PolicyService$quarkusrestinvoker$findPolicyProviders_dbe02a2193b6b266f814fd4fe778a68547eac75f"));
        context.putValue("proxykey601",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.admin.PolicyService$quarkusrestinvoker$getPolicyEvaluateResource_9af70784cd4b583f574bf88645753026d797e76d"));
        context.putValue("proxykey602",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.authorization.admin.PolicyService$quarkusrestinvoker$getResource_9c0ba7de6e64bebef8d6a0645ff58f57731f9963"));
        Object beanContainer14 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey603",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.UserResource",
                                ((BeanContainer) (beanContainer14))));
        context.putValue("proxykey604",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$addFederatedIdentity_c9ff0aeca421c3d5065ecea6b0b7bcbbc49972ab"));
        context.putValue("proxykey605",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$impersonate_11f6737521549f7097bebca57dd2be24fec67bd7"));
        context.putValue("proxykey606",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$logout_7cf970647893afc68dae8ad5b0653a94d703ede4"));
        context.putValue("proxykey607",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$moveCredentialAfter_ddfb3fc6748f08a156105b88474d7b6a06192d11"));
        context.putValue("proxykey608",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$moveCredentialToFirst_dd07951b263d250875836e7d3732e81fec602e46"));
        context.putValue("proxykey609",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$credentials_efd5e25da317b8d016773a5262fb00438d3e5b7c"));
        context.putValue("proxykey610",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getConfiguredUserStorageCredentialTypes_5820aa0122af8d36961af2698066faf9ea3d3062"));
        context.putValue("proxykey611",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getConsents_077e84f7a2139b3e2063dabd5b46a342b5faa5bb"));
        context.putValue("proxykey612",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getFederatedIdentity_aced9f28f755a6793f7a536589c4792ca1688012"));
        context.putValue("proxykey613",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getGroupMembershipCount_4909b181dc79e23879ae77241b84b5c0967b4e07"));
        context.putValue("proxykey614",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getOfflineSessions_6b1121fbe71c5e2a9f8b44fb89a482a199eae2c9"));
        context.putValue("proxykey615",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getSessions_d35a07f06e7efa6bc2251aeff2b4a46235332308"));
        context.putValue("proxykey616",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getUnmanagedAttributes_0c18de18932405afb8d7dd47029ca6affeb63ce8"));
        context.putValue("proxykey617",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getUser_7e789726117d7cfd3ef1d9ddd01596d8e6add5b0"));
        context.putValue("proxykey618",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$groupMembership_6d5ea59662c8fdf6f22ce3e4c00abcb12d38bfd9"));
        context.putValue("proxykey619",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$deleteUser_1ab1e247046f32b48fb55de7f71f5540f6c8ea14"));
        context.putValue("proxykey620",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$removeCredential_14f19251ac2eb84dbef854a1030b2020e83da447"));
        context.putValue("proxykey621",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$removeFederatedIdentity_5b9ac5fa9bf4e0099739ac9ea433620850d35a8e"));
        context.putValue("proxykey622",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$removeMembership_ac2581f87947e367eb2e5ea6ddc445b5b9eb27e2"));
        context.putValue("proxykey623",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$revokeConsent_af74b6fad22f211aa23a17e4aca7f0043424b5da"));
        context.putValue("proxykey624",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$disableCredentialType_495ebae66ccfd899e1d0bbd42fcecc915be561ba"));
        context.putValue("proxykey625",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$executeActionsEmail_b221084f35c70123ba04158e600bf822682f97af"));
        context.putValue("proxykey626",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$joinGroup_0f1a9c6748fb254fb63d061c5ef823fe7906a7dc"));
        context.putValue("proxykey627",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$resetPassword_2800cb8323104ad1515b337fc0d08046946e089f"));
        context.putValue("proxykey628",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$resetPasswordEmail_a52eef2d7b95049d794fecb6f76e8e1760e8b1ec"));
        context.putValue("proxykey629",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$sendVerifyEmail_078ffc762a816bd74263cefd6d8b46c5d75ab75a"));
        context.putValue("proxykey630",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$setCredentialUserLabel_e560e6b966cec08c55ba109958b83f5f82d16f7f"));
        context.putValue("proxykey631",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$updateUser_06a139c72250da7941838b1def60a9f82f9ef70d"));
        context.putValue("proxykey632",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UserResource$quarkusrestinvoker$getRoleMappings_a4ae7a2588f2452cdde2dd8e73c4e975bf76939f"));
        Object beanContainer15 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey633",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.oid4vc.issuance.OID4VCIssuerEndpoint",
                                ((BeanContainer) (beanContainer15))));
        context.putValue("proxykey634",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oid4vc.issuance.OID4VCIssuerEndpoint$quarkusrestinvoker$requestCredential_7f4a62fd4378d856aac4a3f6ec37bdf0fb6ef34b"));
        context.putValue("proxykey635",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oid4vc.issuance.OID4VCIssuerEndpoint$quarkusrestinvoker$getCredentialOffer_5e54c6ec750de5761fb8539db7beb77ae85f6690"));
        context.putValue("proxykey636",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oid4vc.issuance.OID4VCIssuerEndpoint$quarkusrestinvoker$getCredentialOfferURI_fe4eb919a0e0435c4715bf16c7ba46bc432b1c03"));
        Object beanContainer16 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey637",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.ComponentResource",
                                ((BeanContainer) (beanContainer16))));
        context.putValue("proxykey638",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ComponentResource$quarkusrestinvoker$create_7e172be4a2fcda86fd144ea65603abec3fc1e6e8"));
        context.putValue("proxykey639",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ComponentResource$quarkusrestinvoker$getComponent_eb1987159f70322c04038508d35b9e1c01c4a0d0"));
        context.putValue("proxykey640",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ComponentResource$quarkusrestinvoker$getComponents_ea93e3f55d138ae68c1d48c3ee88ec086f329fe6"));
        context.putValue("proxykey641",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ComponentResource$quarkusrestinvoker$getSubcomponentConfig_b209200c65132bb418c897ec69aa7f60ae884c4a"));
        context.putValue("proxykey642",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ComponentResource$quarkusrestinvoker$removeComponent_771662702759ab5fdee9f7ed62eb291241f7902e"));
        context.putValue("proxykey643",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ComponentResource$quarkusrestinvoker$updateComponent_bda54a240533128fe4b7747bdbb59fd72187adf3"));
        Object beanContainer17 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey644",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.RealmLocalizationResource",
                                ((BeanContainer) (beanContainer17))));
        context.putValue("proxykey645",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$createOrUpdateRealmLocalizationTexts_5cd49bd2ecf0e3104679781f05e4c7069edaa713"));
        context.putValue("proxykey646",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$createOrUpdateRealmLocalizationTextsFromFile_2e8a2c68a4c0094f8f01831ab5e28894daf4b122"));
        context.putValue("proxykey647",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$getRealmLocalizationLocales_a9e656ae0294339c08715339a5e39536559db74a"));
        context.putValue("proxykey648",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$getRealmLocalizationText_6e1f9532ce609d849648bc48634966a5807be764"));
        context.putValue("proxykey649",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$getRealmLocalizationTexts_3702bdb268d9193ed4f5fc9ba798223798ebab7e"));
        context.putValue("proxykey650",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$deleteRealmLocalizationText_7ab99c60f535c3e386ae092b664a50eb44126a83"));
        context.putValue("proxykey651",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$deleteRealmLocalizationTexts_fec02fb135a3efbde6e9197f376c15378c55b066"));
        context.putValue("proxykey652",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RealmLocalizationResource$quarkusrestinvoker$saveRealmLocalizationText_ea120b7280d388d329341a0a6ae0cb5bfdde760f"));
        Object beanContainer18 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey653",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.oidc.endpoints.TokenRevocationEndpoint",
                                ((BeanContainer) (beanContainer18))));
        context.putValue("proxykey654",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.TokenRevocationEndpoint$quarkusrestinvoker$revoke_56d651e91eaa446c6f3ea508587aabd1d3b09af9"));
        context.putValue("proxykey655",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.TokenRevocationEndpoint$quarkusrestinvoker$preflight_643cad60b99c711d39155f76fa834c4607c7545a"));
        Object beanContainer19 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey656",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.GroupsResource",
                                ((BeanContainer) (beanContainer19))));
        context.putValue("proxykey657",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.GroupsResource$quarkusrestinvoker$addTopLevelGroup_b1454f0b6d09a55fc9fa006f5850e4f8ea300cbb"));
        context.putValue("proxykey658",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.GroupsResource$quarkusrestinvoker$getGroupCount_1ac8cd5c4726a48f493ab863299e77b97d9ba37b"));
        context.putValue("proxykey659",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.GroupsResource$quarkusrestinvoker$getGroups_7b020fd0a44403122f36a3a47bc8b7638a5dc3e8"));
        context.putValue("proxykey660",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.GroupsResource$quarkusrestinvoker$getGroupById_461aa4f72ff5322804de3486c8510c7812411a28"));
        Object beanContainer20 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey661",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.ScopeMappedClientResource",
                                ((BeanContainer) (beanContainer20))));
        context.putValue("proxykey662",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedClientResource$quarkusrestinvoker$addClientScopeMapping_3cd073f74bd667d93d8f9a26d350c745f34a0130"));
        context.putValue("proxykey663",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedClientResource$quarkusrestinvoker$getAvailableClientScopeMappings_5102b0f4c76fee84172e212d11eaf9552c75ec14"));
        context.putValue("proxykey664",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedClientResource$quarkusrestinvoker$getClientScopeMappings_163aee3e8ccc0f289e3b127995826be3e2b3eadb"));
        context.putValue("proxykey665",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedClientResource$quarkusrestinvoker$getCompositeClientScopeMappings_f0e234bfe6bc9955e4fe94db5be1aceda151a2c6"));
        context.putValue("proxykey666",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ScopeMappedClientResource$quarkusrestinvoker$deleteClientScopeMapping_206868e0623a848dd035e9b59043f29603062cd9"));
        Object beanContainer21 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey667",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.oidc.par.endpoints.ParEndpoint",
                                ((BeanContainer) (beanContainer21))));
        context.putValue("proxykey668",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.par.endpoints.ParEndpoint$quarkusrestinvoker$request_af906d5d7425914e86d7ccc25bd818affb15f104"));
        Object beanContainer22 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey669",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.RoleMapperResource",
                                ((BeanContainer) (beanContainer22))));
        context.putValue("proxykey670",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleMapperResource$quarkusrestinvoker$addRealmRoleMappings_6fcf8139f53fe3bdab7259dedd727db88ed11748"));
        context.putValue("proxykey671",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleMapperResource$quarkusrestinvoker$getAvailableRealmRoleMappings_4afe7dc1c93d33c438c4dd8971ef8264ee3e386e"));
        context.putValue("proxykey672",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleMapperResource$quarkusrestinvoker$getCompositeRealmRoleMappings_bd96ce5afa8632f4f52c89855a7978689e698540"));
        context.putValue("proxykey673",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleMapperResource$quarkusrestinvoker$getRealmRoleMappings_d1693d0f38c70c1fa0cd6b51ae15b09637102901"));
        context.putValue("proxykey674",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleMapperResource$quarkusrestinvoker$getRoleMappings_1ba593d6dffbe33063432640cd0630bd6954598c"));
        context.putValue("proxykey675",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleMapperResource$quarkusrestinvoker$deleteRealmRoleMappings_df0a93053862a970a10b46a9c2885d503e58c957"));
        context.putValue("proxykey676",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.RoleMapperResource$quarkusrestinvoker$getUserClientRoleMappingsResource_d271085888650f66343e88287bba142ee7096d64"));
        Object beanContainer23 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey677",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.UsersResource",
                                ((BeanContainer) (beanContainer23))));
        context.putValue("proxykey678",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UsersResource$quarkusrestinvoker$createUser_49ad02a153eab6ba1571548b97a4fecbdc7a7465"));
        context.putValue("proxykey679",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UsersResource$quarkusrestinvoker$getUsers_ecf451e248ab234ac2209c65a15ce9019c82b17d"));
        context.putValue("proxykey680",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UsersResource$quarkusrestinvoker$getUsersCount_0823db2f5429e4c4c01a452ee1725267d08757cf"));
        context.putValue("proxykey681",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UsersResource$quarkusrestinvoker$user_ff3051a872bbc076abe0c6efce9738c76352e827"));
        context.putValue("proxykey682",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.UsersResource$quarkusrestinvoker$userProfile_c34b33c84513bf28dd44c3ce39607f2d16e04f2b"));
        Object beanContainer24 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey683",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.oidc.endpoints.AuthorizationEndpoint",
                                ((BeanContainer) (beanContainer24))));
        context.putValue("proxykey684",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.AuthorizationEndpoint$quarkusrestinvoker$buildPost_7227420f1fd03ca7dc72d2a7bde384d211c0ced3"));
        context.putValue("proxykey685",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.AuthorizationEndpoint$quarkusrestinvoker$buildGet_4b690b27439f19dd29733dc5fd4004f24de0adb6"));
        context.putValue("proxykey686",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.AuthorizationEndpoint$quarkusrestinvoker$authorizeDevice_76c943557eebba3a70ba234fcb39b8623663ce27"));
        Object beanContainer25 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey687",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.IdentityProvidersResource",
                                ((BeanContainer) (beanContainer25))));
        context.putValue("proxykey688",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProvidersResource$quarkusrestinvoker$create_457519b70f9aa977e0b8fe92bab3a4868e61cc5b"));
        context.putValue("proxykey689",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProvidersResource$quarkusrestinvoker$importFrom_dfe37dc0e0a39018857eb0d07e722e32396ff30f"));
        context.putValue("proxykey690",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProvidersResource$quarkusrestinvoker$importFrom_a2928105606b1cfb77befafeb917cf58b5abe0c4"));
        context.putValue("proxykey691",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProvidersResource$quarkusrestinvoker$getIdentityProviderFactory_862b9ecb4b4d2f79bfe8d93945828bf2782e38ff"));
        context.putValue("proxykey692",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProvidersResource$quarkusrestinvoker$getIdentityProviders_a1c15ac3bb1634569beee13226d490926937788c"));
        context.putValue("proxykey693",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.IdentityProvidersResource$quarkusrestinvoker$getIdentityProvider_87348aac3f671515f0c56afdd155e24bbcee7469"));
        Object beanContainer26 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey694",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.AvailableEventListenersResource",
                                ((BeanContainer) (beanContainer26))));
        context.putValue("proxykey695",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AvailableEventListenersResource$quarkusrestinvoker$listAvailableEventListeners_6cb74d6eccae92c95403c68acb85e6a4a9532585"));
        Object beanContainer27 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey696",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.UIRealmsResource",
                                ((BeanContainer) (beanContainer27))));
        context.putValue("proxykey697",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.UIRealmsResource$quarkusrestinvoker$getRealms_dd05f489a8a7dc9fdb238ea4cbe60f93f815e18e"));
        Object beanContainer28 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey698",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.UIRealmResource",
                                ((BeanContainer) (beanContainer28))));
        context.putValue("proxykey699",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.UIRealmResource$quarkusrestinvoker$getInfo_690c6f0a7a5b3e6cb17abb0bb952f5ca05042ca4"));
        context.putValue("proxykey700",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.UIRealmResource$quarkusrestinvoker$updateRealm_2f546196d030eb2891b1de43d51f96f864cecd01"));
        Object beanContainer29 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey701",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.BruteForceUsersResource",
                                ((BeanContainer) (beanContainer29))));
        context.putValue("proxykey702",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.BruteForceUsersResource$quarkusrestinvoker$searchUser_cb3cf8772bbda5a9004367e06f3f4531e1546d1e"));
        Object beanContainer30 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey703",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.AuthenticationManagementResource",
                                ((BeanContainer) (beanContainer30))));
        context.putValue("proxykey704",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AuthenticationManagementResource$quarkusrestinvoker$getRequiredActions_58f27a04fe341bb8ccd39a0dd0b0c38e293d63e3"));
        context.putValue("proxykey705",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AuthenticationManagementResource$quarkusrestinvoker$listIdentityProviders_da866ba3c00c15b6bcfefe4cfabdb4f2f2dbe255"));
        context.putValue("proxykey706",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AuthenticationManagementResource$quarkusrestinvoker$listUsed_c941e1650abcf6cb57d538fc1387c7cfa9636865"));
        Object beanContainer31 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey707",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.SessionsResource",
                                ((BeanContainer) (beanContainer31))));
        context.putValue("proxykey708",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.SessionsResource$quarkusrestinvoker$clientSessions_cda4a9aab43396e5ab0a83238f8d41d745b775ad"));
        context.putValue("proxykey709",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.SessionsResource$quarkusrestinvoker$realmSessions_5a4a42790b6caa79d2aa225bc04775e06ffbbc69"));
        Object beanContainer32 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey710",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.EffectiveRoleMappingResource",
                                ((BeanContainer) (beanContainer32))));
        context.putValue("proxykey711",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.EffectiveRoleMappingResource$quarkusrestinvoker$listCompositeClientScopeRoleMappings_bc8ca8bb4b2d30a2cf07bca4623477576eb6c132"));
        context.putValue("proxykey712",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.EffectiveRoleMappingResource$quarkusrestinvoker$listCompositeClientsRoleMappings_0612ae084313d587be3fd125ab08d6155618ee2d"));
        context.putValue("proxykey713",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.EffectiveRoleMappingResource$quarkusrestinvoker$listCompositeGroupsRoleMappings_18136929d6d74822021dfd6278f01224587e5b71"));
        context.putValue("proxykey714",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.EffectiveRoleMappingResource$quarkusrestinvoker$listCompositeRealmRoleMappings_8868cf62a24fae26e8968943cb5d8a2df9a48c6c"));
        context.putValue("proxykey715",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.EffectiveRoleMappingResource$quarkusrestinvoker$listCompositeUsersRoleMappings_af28684ab905041011cc4132e52d51c85284b08e"));
        Object beanContainer33 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey716",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.admin.ui.rest.AvailableRoleMappingResource",
                                ((BeanContainer) (beanContainer33))));
        context.putValue("proxykey717",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AvailableRoleMappingResource$quarkusrestinvoker$listAvailableClientRoleMappings_5a71277c052f67e2fed8de0a9c815ff8c020d67b"));
        context.putValue("proxykey718",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AvailableRoleMappingResource$quarkusrestinvoker$listAvailableClientScopeRoleMappings_ed1dd4a61c160d886fcc3e7bc1381e4cea383c6a"));
        context.putValue("proxykey719",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AvailableRoleMappingResource$quarkusrestinvoker$listAvailableGroupRoleMappings_43394d9dd8b6fdab5d10b5beaf0001e88361bab8"));
        context.putValue("proxykey720",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AvailableRoleMappingResource$quarkusrestinvoker$listAvailableRoleMappings_a3bed6e832f1e99a6e7cc11dd1d61c3564be8d41"));
        context.putValue("proxykey721",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.admin.ui.rest.AvailableRoleMappingResource$quarkusrestinvoker$listAvailableUserRoleMappings_e85f04d55bbc190226b4801681f56b7ab4eb2575"));
        Object beanContainer34 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey722",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.ClientScopeEvaluateResource",
                                ((BeanContainer) (beanContainer34))));
        context.putValue("proxykey723",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeEvaluateResource$quarkusrestinvoker$generateExampleAccessToken_1742de4afde6fee599df26e09ade4bff1e6808bf"));
        context.putValue("proxykey724",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeEvaluateResource$quarkusrestinvoker$generateExampleIdToken_ad3b403fe65f41f489806bb7397b30ad5f84d1d4"));
        context.putValue("proxykey725",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeEvaluateResource$quarkusrestinvoker$generateExampleUserinfo_88344a54110eb450ddc3c5b149cdb0a09bcdc481"));
        context.putValue("proxykey726",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeEvaluateResource$quarkusrestinvoker$getGrantedProtocolMappers_350ac0d443a712d3b08f7b22373304d8febc82f2"));
        context.putValue("proxykey727",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeEvaluateResource$quarkusrestinvoker$scopeMappings_96980debcf16361bb8710d903325698c7ada64ad"));
        Object beanContainer35 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey728",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.admin.ClientScopeResource",
                                ((BeanContainer) (beanContainer35))));
        context.putValue("proxykey729",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeResource$quarkusrestinvoker$getClientScope_8b7bb2dbb7d0d76261be196e90c76d7d89e059b9"));
        context.putValue("proxykey730",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeResource$quarkusrestinvoker$deleteClientScope_b6021911236efd787af232d356a308f338ee6a34"));
        context.putValue("proxykey731",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeResource$quarkusrestinvoker$update_936ff2243e73fe4b0fddcae55c77890a4134e9e4"));
        context.putValue("proxykey732",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeResource$quarkusrestinvoker$getProtocolMappers_5ef3dab81def4e17af3b233e4971d2af4ceeb730"));
        context.putValue("proxykey733",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.admin.ClientScopeResource$quarkusrestinvoker$getScopeMappedResource_1cd0e68f58596cfd8be4e27a60bd77bd90b28153"));
        Object beanContainer36 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey734",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.account.LinkedAccountsResource",
                                ((BeanContainer) (beanContainer36))));
        context.putValue("proxykey735",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.account.LinkedAccountsResource$quarkusrestinvoker$buildLinkedAccountURI_4cb733d470ead005a79c22b223c98c329b621364"));
        context.putValue("proxykey736",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.account.LinkedAccountsResource$quarkusrestinvoker$linkedAccounts_ba3520468f533e15d22bc357887463e04b96f595"));
        context.putValue("proxykey737",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.account.LinkedAccountsResource$quarkusrestinvoker$removeLinkedAccount_ca58458e50cadec6f4bcf6218a185af3d6145232"));
        Object beanContainer37 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey738",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.oidc.endpoints.ThirdPartyCookiesIframeEndpoint",
                                ((BeanContainer) (beanContainer37))));
        context.putValue("proxykey739",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.ThirdPartyCookiesIframeEndpoint$quarkusrestinvoker$step1_746c0e62798b74e735356e429c29285a7c934eac"));
        context.putValue("proxykey740",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.ThirdPartyCookiesIframeEndpoint$quarkusrestinvoker$step2_6cfc28f77116f83fbdcdf8908e667652ec612f14"));
        Object beanContainer38 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey741",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.account.AccountConsole",
                                ((BeanContainer) (beanContainer38))));
        context.putValue("proxykey742",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.account.AccountConsole$quarkusrestinvoker$getIndexHtmlRedirect_aed4e68761299d4518739d65c108f897c2e538e4"));
        context.putValue("proxykey743",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.account.AccountConsole$quarkusrestinvoker$getMainPage_3efea34e139051bc32bf4ae1607166c8b442e4d6"));
        Object beanContainer39 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey744",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.oidc.endpoints.LoginStatusIframeEndpoint",
                                ((BeanContainer) (beanContainer39))));
        context.putValue("proxykey745",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.LoginStatusIframeEndpoint$quarkusrestinvoker$getLoginStatusIframe_788217552cf7063074b8b0cc439b19c1ffe01b94"));
        context.putValue("proxykey746",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.oidc.endpoints.LoginStatusIframeEndpoint$quarkusrestinvoker$preCheck_190a19381e1770b7daae4ab6a288793272a2b40c"));
        Object beanContainer40 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey747",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.protocol.docker.DockerEndpoint",
                                ((BeanContainer) (beanContainer40))));
        context.putValue("proxykey748",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.protocol.docker.DockerEndpoint$quarkusrestinvoker$build_a0e8245c51fd7c419b3b5b83634b474c47ceb703"));
        Object beanContainer41 = (Object) (context.getValue("proxykey144"));
        context.putValue("proxykey749",
                ((ResteasyReactiveCommonRecorder) (Object) ((ResteasyReactiveRecorder) (objects[0])))
                        .factory("org.keycloak.services.resources.account.AccountCredentialResource",
                                ((BeanContainer) (beanContainer41))));
        context.putValue("proxykey750",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.account.AccountCredentialResource$quarkusrestinvoker$credentialTypes_b843a2531d0ebe4b6bd9a36bfb0a282b387b3136"));
        context.putValue("proxykey751",
                ((ResteasyReactiveRecorder) (objects[0]))
                        .invoker("org.keycloak.services.resources.account.AccountCredentialResource$quarkusrestinvoker$removeCredential_14f19251ac2eb84dbef854a1030b2020e83da447"));

    }
}
