<%@ include file="/init.jsp" %>
<c:choose>
	<c:when test="${not empty trxCode}">
		<div class="alert alert-success" id="${ns}success">${fn:escapeXml(SwitchingUtil.getMessage("success-submit-switching", null, locale))}</div>
		<p>Transaction: <strong id="${ns}trxCode">${fn:escapeXml(trxCode)}</strong></p>
		<p><a href="/group/customer/switching">Back to the policy list</a></p>
	</c:when>
	<c:otherwise>
		<p><a id="${ns}redirect" href="${fn:escapeXml(redirectUrl)}">Continue</a></p>
		<script>location.replace(document.getElementById('${ns}redirect').href);</script>
	</c:otherwise>
</c:choose>
