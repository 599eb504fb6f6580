<%
java.util.Map<String, String[]> step1ErrorArgs = new java.util.HashMap<>();
step1ErrorArgs.put("error-max-fund", new String[] {String.valueOf(request.getAttribute("maxFunds"))});
step1ErrorArgs.put("error-total-allocation-value", new String[] {String.valueOf(request.getAttribute("totalAlloc"))});
request.setAttribute("errorArgs", step1ErrorArgs);
%>
<%@ include file="/init.jsp" %>
<portlet:actionURL var="submitStep1Url"><portlet:param name="javax.portlet.action" value="/submit_step1" /></portlet:actionURL>
<portlet:actionURL var="cancelUrl"><portlet:param name="javax.portlet.action" value="/cancel" /></portlet:actionURL>

<h2>Step 1: fund allocation of policy ${fn:escapeXml(dto.policyNo)}</h2>
<div>${fundImportantNote}</div>

<h3>Current funds</h3>
<table id="${ns}currentFunds">
	<tr><th>Code</th><th>Fund</th><th>Value</th><th>Units</th><th>Allocation</th></tr>
	<c:forEach items="${currentFunds}" var="fund">
		<tr><td>${fn:escapeXml(fund.fundCode)}</td><td>${fn:escapeXml(fund.getFundName(locale))}</td>
			<td>${fn:escapeXml(dto.getCurrencyPrefix(locale))} ${fn:escapeXml(fund.fundAmount)}</td><td>${fn:escapeXml(fund.totalUnit)}</td>
			<td>${fund.allocationTxt}%</td></tr>
	</c:forEach>
</table>
<c:if test="${pocket}"><p>${fn:escapeXml(SwitchingUtil.getMessage("dual-pocket", null, locale))}</p></c:if>

<form id="${ns}step1" method="post" action="${submitStep1Url}">
	<input type="hidden" name="${ns}authToken" value="${fn:escapeXml(authToken)}" />
	<input type="hidden" name="${ns}redirectUrl" value="${fn:escapeXml(themeDisplay.URLCurrent)}" />
	<input type="hidden" name="${ns}pk" value="${dto.switchingId}" />
	<input type="hidden" name="${ns}isDraft" value="false" />
	<input type="hidden" name="${ns}isCancel" value="false" />
	<input type="hidden" name="${ns}fundSelectAll" value="${dto.fundSelectAll}" />
	<label>Change <select name="${ns}allocationTypes">
		<c:forEach items="${allocationTypes}" var="type">
			<option value="${type.key}" ${type.key == dto.allocationType ? 'selected' : ''}>${fn:escapeXml(SwitchingUtil.getMessage(type.value, null, locale))}</option>
		</c:forEach>
	</select></label>
	<p>${fn:escapeXml(errMaxFunds)} ${fn:escapeXml(errAllocation)}</p>
	<table id="${ns}funds">
		<tr><th></th><th>Code</th><th>Fund</th><th>New allocation (%)</th></tr>
		<c:forEach items="${dto.funds}" var="fund" varStatus="i">
			<tr>
				<td><input type="checkbox" name="${ns}fundSelect${i.index}" value="true" ${fund.isSelected ? 'checked' : ''} /></td>
				<td>${fn:escapeXml(fund.fundCode)}<input type="hidden" name="${ns}fundCode${i.index}" value="${fn:escapeXml(fund.fundCode)}" />
					<input type="hidden" name="${ns}switchingFundId${i.index}" value="${fund.switchingFundId}" /></td>
				<td>${fn:escapeXml(fund.getFundName(locale))}</td>
				<td><input type="number" name="${ns}allocation${i.index}" min="0" max="${totalAlloc}" step="${allocPercentage}" value="${fund.allocationTxt}" /></td>
			</tr>
		</c:forEach>
	</table>
	<div>${switchingNote}</div>
	<a href="${fn:escapeXml(backUrl)}">Back</a>
	<button type="submit" name="next">Next</button>
	<button type="submit" name="draft" onclick="this.form['${ns}isDraft'].value = 'true'">Save as draft</button>
	<button type="submit" name="draftClose" onclick="this.form['${ns}isDraft'].value = 'true'; this.form['${ns}isCancel'].value = 'true'">Save draft and close</button>
	<button type="submit" name="cancel" formaction="${cancelUrl}">Cancel switching</button>
</form>
