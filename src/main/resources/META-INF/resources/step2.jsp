<%@ include file="/init.jsp" %>
<portlet:resourceURL id="/submit_step2" var="submitStep2Url" />
<portlet:resourceURL id="/captcha" var="captchaUrl" />

<h2>Step 2: foreign tax reporting of policy ${fn:escapeXml(dto.policyNo)}</h2>
<div id="${ns}message" class="alert"></div>

<form id="${ns}step2" onsubmit="return false">
	<input type="hidden" name="${ns}pk" value="${dto.switchingId}" />
	<p>Do you report taxes outside Indonesia?
		<label><input type="radio" name="${ns}foreignTaxReport" value="true" ${dto.foreignTaxReport ? 'checked' : ''} /> Yes</label>
		<label><input type="radio" name="${ns}foreignTaxReport" value="false" ${dto.foreignTaxReport ? '' : 'checked'} /> No</label></p>
	<label>Country <select name="${ns}taxCountry">
		<c:forEach items="${taxCountries}" var="country">
			<option value="${country.paramCode}" ${country.paramCode == dto.taxCountry ? 'selected' : ''}>${fn:escapeXml(country.getParamName(locale))}</option>
		</c:forEach>
	</select></label>
	<label>TIN <input type="text" name="${ns}tin" value="${fn:escapeXml(dto.tin)}" /></label>

	<p>Templates:
		<a href="${fn:escapeXml(taxAgreementFormUrl)}">Individual consent</a> &middot;
		<a href="${fn:escapeXml(taxAgreementForm1Url)}">Company consent</a> &middot;
		<a href="${fn:escapeXml(w9FormUrl)}">Form W-9</a> &middot;
		<a href="${fn:escapeXml(w8benFormUrl)}">Form W-8BEN</a></p>

	<c:forEach items="${['truf', 'trnuf']}" var="prefix">
		<table class="${ns}documents" data-prefix="${prefix}" data-usa="${prefix == 'truf'}">
			<tr><th colspan="3">${prefix == 'truf' ? 'Documents for the United States' : 'Documents for other countries'}</th></tr>
			<c:forEach items="${prefix == 'truf' ? taxReportUSAFiles : taxReportNonUSAFiles}" var="doc">
				<tr data-code="${fn:escapeXml(doc.code)}" data-param-id="${doc.paramId}" data-param-name="${fn:escapeXml(doc.paramName)}"
					data-file-id="${doc.getswitchingFileId()}" data-file-entry-id="${doc.fileEntryId}" data-file-name="${fn:escapeXml(doc.fileName)}">
					<td>${fn:escapeXml(doc.paramName)}</td>
					<td><c:if test="${not empty doc.url}"><a href="${fn:escapeXml(doc.url)}">${fn:escapeXml(doc.fileName)}</a></c:if></td>
					<td><input type="file" accept=".pdf,.jpg,.jpeg,.png,.doc,.docx" /></td>
				</tr>
			</c:forEach>
		</table>
	</c:forEach>

	<div>${termsCondsJa}</div>
	<label><input type="checkbox" name="${ns}agreeTermAndCondition" value="true" /> I agree</label>
	<p><img id="${ns}captcha" alt="captcha" src="${captchaUrl}" />
		<button type="button" onclick="document.getElementById('${ns}captcha').src = '${captchaUrl}&t=' + Date.now()">New image</button>
		<label>Text in the image <input type="text" name="${ns}captchaText" autocomplete="off" /></label></p>
	<a href="${fn:escapeXml(backUrl)}">Back</a>
	<button type="button" onclick="${ns}submitStep2(false, false)">Next</button>
	<button type="button" onclick="${ns}submitStep2(true, false)">Save as draft</button>
	<button type="button" onclick="${ns}submitStep2(true, true)">Save draft and close</button>
</form>

<%@ include file="/otp.jsp" %>

<script>
function ${ns}submitStep2(isDraft, isCancel) {
	var form = document.getElementById('${ns}step2');
	var data = new FormData();
	['pk', 'foreignTaxReport', 'taxCountry', 'tin', 'agreeTermAndCondition', 'captchaText'].forEach(name => {
		var field = form['${ns}' + name];
		var value = field.type == 'checkbox' ? (field.checked ? 'true' : 'false') : field.value;
		data.append('${ns}' + name, value);
	});
	data.append('${ns}isDraft', isDraft);
	data.append('${ns}isCancel', isCancel);
	document.querySelectorAll('table.${ns}documents').forEach(table => {
		var prefix = table.dataset.prefix, count = 0;
		table.querySelectorAll('tr[data-code]').forEach(row => {
			var input = row.querySelector('input[type=file]');
			var file = input.files.length > 0 ? input.files[0] : null;
			if (!file && !row.dataset.fileName) {
				return;
			}
			var p = '${ns}' + prefix;
			data.append(p + 'Code' + count, row.dataset.code);
			data.append(p + 'ParamId' + count, row.dataset.paramId);
			data.append(p + 'ParamName' + count, row.dataset.paramName);
			data.append(p + 'SwitchingFileId' + count, row.dataset.fileId);
			data.append(p + 'FileEntryId' + count, row.dataset.fileEntryId);
			data.append(p + 'FileName' + count, file ? file.name : row.dataset.fileName);
			if (file) {
				data.append(p + count, file);
			}
			count++;
		});
		data.append('${ns}' + (prefix == 'truf' ? 'taxReportUSAFiles_' : 'taxReportNonUSAFiles_'), count);
	});
	fetch('${submitStep2Url}', {method: 'POST', body: data}).then(r => r.json()).then(json => {
		if (json.status != 200) {
			document.getElementById('${ns}message').textContent = json.errorMessage;
			document.getElementById('${ns}captcha').src = '${captchaUrl}&t=' + Date.now();
		}
		else if (isDraft && isCancel) {
			location.href = '${SwitchingUtil.getDefaultUrl(renderRequest)}';
		}
		else if (isDraft) {
			location.href = '${SwitchingUtil.getStep2Url(renderRequest)}';
		}
		else {
			document.getElementById('${ns}otp').style.display = 'block';
		}
	});
}
</script>
