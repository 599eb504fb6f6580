<%@ include file="/init.jsp" %>
<p><a id="${ns}redirect" href="${fn:escapeXml(redirectUrl)}">Continue</a></p>
<script>location.replace(document.getElementById('${ns}redirect').href);</script>
