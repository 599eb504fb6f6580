<portlet:resourceURL id="/otpChannel" var="otpChannelUrl" />
<portlet:resourceURL id="/resendOtp" var="resendOtpUrl" />
<portlet:resourceURL id="/verifyOtp" var="verifyOtpUrl" />

<div id="${ns}otp" style="display: none">
	<h3>Confirm with a one-time password</h3>
	<p>The first code can be asked again after ${fstExpTimeout} minute(s), a resent one after ${expTimeout} minute(s).</p>
	<label><input type="radio" name="${ns}channel" value="SMS" checked /> SMS to ${fn:escapeXml(dto.mobilePhoneNo)}</label>
	<label><input type="radio" name="${ns}channel" value="EMAIL" /> Email to ${fn:escapeXml(dto.email)}</label>
	<button type="button" onclick="${ns}otpCall('${otpChannelUrl}', {channel: document.querySelector('input[name=${ns}channel]:checked').value})">Send code</button>
	<button type="button" onclick="${ns}otpCall('${resendOtpUrl}', {})">Resend code</button>
	<p><c:forEach begin="1" end="6" var="i"><input type="text" size="1" maxlength="1" name="${ns}otpCode${i}" /></c:forEach>
		<button type="button" onclick="${ns}verifyOtp()">Confirm</button></p>
	<div id="${ns}otpMessage" class="alert"></div>
</div>

<script>
function ${ns}otpCall(url, params) {
	var data = new URLSearchParams();
	Object.keys(params).forEach(k => data.append('${ns}' + k, params[k]));
	return fetch(url, {method: 'POST', body: data}).then(r => r.json()).then(json => {
		document.getElementById('${ns}otpMessage').textContent = json.status == 200 ? 'The code was sent.' : json.errorMessage;
		return json;
	});
}
function ${ns}verifyOtp() {
	var params = {};
	for (var i = 1; i <= 6; i++) {
		params['otpCode' + i] = document.querySelector('input[name=${ns}otpCode' + i + ']').value;
	}
	${ns}otpCall('${verifyOtpUrl}', params).then(json => {
		if (json.status == 200) {
			location.href = json.url;
		}
	});
}
</script>
