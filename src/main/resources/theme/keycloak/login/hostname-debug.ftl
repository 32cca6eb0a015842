<#ftl output_format="HTML">
<#import "template.ftl" as layout>
<@layout.page title="Hostname debug">
<pre id="hostname-debug"></pre>
<script>fetch("hostname-debug/test").then(answer => answer.text()).then(text => document.getElementById("hostname-debug").textContent = text);</script>
</@layout.page>
