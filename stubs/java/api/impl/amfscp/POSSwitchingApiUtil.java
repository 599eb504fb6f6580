package api.impl.amfscp;

import api.impl.amfscp.dto.pos.POSFileDto;
import api.impl.amfscp.dto.pos.POSFundDto;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.util.List;

import portal.stub.StubData;

/**
 * Stand-in for the insurer's POS service: records each switching submission, with its funds,
 * files and ticket data, in the outbox file pos-submission.log (and the console). A submission
 * without policy or new funds is refused with code 400.
 */
public class POSSwitchingApiUtil {

	public static JSONObject submitSwitching(String appId, String currency, String lumpsum, List<POSFundDto> oldFunds,
			List<POSFundDto> newFunds, boolean reupload, List<POSFileDto> files, String loginId, String policyNo,
			String tin, String planCd, String taxCountry, String flagSwitch, String workType, String transactionCode)
			throws Exception {
		org.json.JSONObject answer = new org.json.JSONObject();
		if (policyNo == null || newFunds == null || newFunds.isEmpty()) {
			answer.put("code", "400").put("data", "Policy and new funds are required");
		}
		else {
			StubData.send("pos-submission", new org.json.JSONObject().put("appId", appId).put("currency", currency)
					.put("lumpsum", lumpsum).put("oldFunds", String.valueOf(oldFunds)).put("newFunds", newFunds.toString())
					.put("reupload", reupload).put("files", String.valueOf(files)).put("loginId", loginId)
					.put("policyNo", policyNo).put("tin", tin).put("planCd", planCd).put("taxCountry", taxCountry)
					.put("flagSwitch", flagSwitch).put("workType", workType).put("transactionCode", transactionCode)
					.toString());
			answer.put("code", "200").put("data", "success");
		}
		return JSONFactoryUtil.createJSONObject(answer.toString());
	}

}
