package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import portal.stub.StubData;

/**
 * Stand-in for the insurer's OTP service: makes a six digit code for the customer, the work type
 * and the policy, valid five minutes, delivers it to the outbox file otp.log (and the console),
 * and verifies it once. An unknown customer or channel is refused with code 400 and messages.
 */
public class POSOTPApiUtil {

	private static final long VALIDITY_MILLIS = 5 * 60 * 1000L;
	private static final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();

	public static JSONObject requestOTP(String channel, String loginId, String workType, String policyNo) {
		org.json.JSONObject customer = StubData.find("customers", "screenName", loginId);
		if (customer == null) {
			return answer("400", null, "Unknown customer " + loginId);
		}
		if (!"SMS".equals(channel) && !"EMAIL".equals(channel)) {
			return answer("400", null, "Unknown OTP channel " + channel);
		}
		String address = "SMS".equals(channel) ? customer.getString("phoneNumber") : customer.getString("email");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(loginId + "|" + workType + "|" + policyNo,
				new String[] {code, String.valueOf(System.currentTimeMillis() + VALIDITY_MILLIS)});
		StubData.send("otp", new org.json.JSONObject().put("channel", channel).put("to", address)
				.put("loginId", loginId).put("workType", workType).put("policyNo", policyNo).put("otp", code).toString());
		return answer("200", new org.json.JSONObject().put("sent", true), null);
	}

	public static JSONObject verifyOTP(String loginId, String workType, String policyNo, String otpCode) {
		String key = loginId + "|" + workType + "|" + policyNo;
		String[] sent = codes.get(key);
		boolean valid = sent != null && sent[0].equals(otpCode) && Long.parseLong(sent[1]) > System.currentTimeMillis();
		if (valid) {
			codes.remove(key);
		}
		org.json.JSONObject data = new org.json.JSONObject().put("isValid", String.valueOf(valid));
		if (!valid) {
			data.put("messages", sent == null ? "No OTP was requested" : "Invalid or expired OTP");
		}
		return answer("200", data, null);
	}

	private static JSONObject answer(String code, org.json.JSONObject data, String messages) {
		org.json.JSONObject json = new org.json.JSONObject().put("code", code);
		if (data != null) {
			json.put("data", data);
		}
		if (messages != null) {
			json.put("messages", messages);
		}
		try {
			return JSONFactoryUtil.createJSONObject(json.toString());
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
