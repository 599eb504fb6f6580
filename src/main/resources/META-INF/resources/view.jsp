<%@ include file="/init.jsp" %>
<portlet:actionURL var="submitPolicyUrl"><portlet:param name="javax.portlet.action" value="/submit_policy" /></portlet:actionURL>
<portlet:actionURL var="cancelUrl"><portlet:param name="javax.portlet.action" value="/cancel" /></portlet:actionURL>
<portlet:resourceURL id="/policyChecking" var="policyCheckingUrl" />
<portlet:resourceURL id="/draft" var="draftUrl" />

<h2>${fn:escapeXml(SwitchingUtil.getMessage("switching-redirection", null, locale))}</h2>
<c:if test="${listPolicy eq null}">
	<div class="alert alert-danger">${fn:escapeXml(SwitchingUtil.getMessage("you-do-not-have-permission-to-access-this-page", null, locale))}</div>
</c:if>

<table id="${ns}policies">
	<tr><th>Policy</th><th></th></tr>
	<c:forEach items="${listPolicy}" var="policy">
		<tr>
			<td>${fn:escapeXml(policy.policyNumber)}</td>
			<td><button type="button" onclick="${ns}start('${fn:escapeXml(policy.policyNumber)}')">Change funds</button></td>
		</tr>
	</c:forEach>
</table>

<h3>Drafts</h3>
<table id="${ns}drafts"><tr><th>Policy</th><th>Date</th><th>Type</th><th></th></tr></table>

<form id="${ns}submitPolicy" method="post" action="${submitPolicyUrl}">
	<input type="hidden" name="${ns}policyNo" />
	<input type="hidden" name="${ns}authToken" value="${fn:escapeXml(authToken)}" />
	<input type="hidden" name="${ns}redirectUrl" value="${fn:escapeXml(themeDisplay.URLCurrent)}" />
</form>
<form id="${ns}cancel" method="post" action="${cancelUrl}">
	<input type="hidden" name="${ns}newPolicyNo" />
	<input type="hidden" name="${ns}authToken" value="${fn:escapeXml(authToken)}" />
	<input type="hidden" name="${ns}redirectUrl" value="${fn:escapeXml(themeDisplay.URLCurrent)}" />
</form>

<script>
function ${ns}start(policyNo) {
	fetch('${policyCheckingUrl}&${ns}policyNo=' + encodeURIComponent(policyNo)).then(r => r.json()).then(json => {
		if (json.status == 200) {
			var form = document.getElementById('${ns}submitPolicy');
			form['${ns}policyNo'].value = policyNo;
			form.submit();
		}
		else if (json.code == 400 && confirm(json.errorMessage)) {
			var form = document.getElementById('${ns}cancel');
			form['${ns}newPolicyNo'].value = policyNo;
			form.submit();
		}
		else if (json.code != 400) {
			alert(json.errorMessage);
		}
	});
}
fetch('${draftUrl}').then(r => r.json()).then(json => {
	var table = document.getElementById('${ns}drafts');
	(json.list || []).forEach(d => {
		var row = table.insertRow();
		[d.policyNo, d.createDate, d.type].forEach(v => row.insertCell().textContent = v);
		var button = document.createElement('button');
		button.type = 'button';
		button.textContent = 'Continue';
		button.onclick = () => ${ns}start(d.policyNo);
		row.insertCell().appendChild(button);
	});
});
</script>
