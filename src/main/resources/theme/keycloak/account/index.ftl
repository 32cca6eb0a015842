<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="utf-8">
    <title>Account Management - ${realm}</title>
    <script id="environment" type="application/json">${environment}</script>
    <script type="module" src="${resourceUrl}/app.js"></script>
</head>
<body>
<div id="app"><noscript>You need to enable JavaScript to run this app.</noscript></div>
</body>
</html>
