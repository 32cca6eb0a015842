<!DOCTYPE html>
<html lang="${locale}">
<head>
    <meta charset="utf-8">
    <title>${msg["consoleTitle"]}</title>
    <script id="environment" type="application/json">${environment}</script>
    <script type="module" src="${resourceUrl}/app.js"></script>
</head>
<body>
<div id="app"><noscript>${msg["noJavaScript"]}</noscript></div>
</body>
</html>
