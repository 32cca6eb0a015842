<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title=msg("updateProfileTitle")>
<form id="kc-update-profile-form" action="${requiredAction}" method="post">
    <label for="email">${msg("email")}</label><input id="email" name="email" value="${user.email!''}">
    <label for="firstName">${msg("firstName")}</label><input id="firstName" name="firstName" value="${user.firstName!''}">
    <label for="lastName">${msg("lastName")}</label><input id="lastName" name="lastName" value="${user.lastName!''}">
    <button type="submit">${msg("doSubmit")}</button>
</form>
</@layout.page>
