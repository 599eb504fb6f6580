package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import org.json.JSONArray;

import portal.stub.StubData;

/**
 * Stand-in for the insurer's policy service: policy details and fund details in the service's
 * JSON shapes, built from the policies of the stub data. An unknown policy answers status "0".
 */
public class EIPImplApiUtil {

	public static JSONObject getPolicyDetails(String policyNo) throws Exception {
		org.json.JSONObject policy = StubData.find("policies", "policyNo", policyNo);
		org.json.JSONObject body = new org.json.JSONObject().put("status", policy == null ? "0" : "1");
		if (policy != null) {
			org.json.JSONObject product = new org.json.JSONObject().put("planCd", policy.getString("planCd"));
			org.json.JSONObject account = new org.json.JSONObject().put("policyStatusCD", policy.getString("status"))
					.put("currencyCD", policy.getString("currency"))
					.put("isAssociatedWithLifeInsuranceProduct", new JSONArray().put(product));
			body.put("appID", policy.getString("appId")).put("IcAx_AXAAsiaCustomer_Type",
					new org.json.JSONObject().put("hasPolicyAccount", new JSONArray().put(account)));
		}
		return JSONFactoryUtil.createJSONObject(new org.json.JSONObject().put("Body", body).toString());
	}

	public static JSONObject getFundDetail(String policyNo) throws Exception {
		org.json.JSONObject policy = StubData.find("policies", "policyNo", policyNo);
		org.json.JSONObject body = new org.json.JSONObject().put("status", policy == null ? "0" : "1");
		if (policy != null) {
			JSONArray accounts = new JSONArray();
			for (Object o : policy.getJSONArray("funds")) {
				org.json.JSONObject fund = (org.json.JSONObject) o;
				accounts.put(new org.json.JSONObject().put("hasInvestmentFundDetailsIn", new JSONArray().put(
						new org.json.JSONObject().put("investmentFundCd", fund.getString("code"))
								.put("unitPrice", fund.getDouble("unitPrice"))
								.put("fundAllocation", fund.getDouble("allocation"))
								.put("totalUnits", fund.getDouble("units")).put("navDt", fund.optString("navDt")))));
			}
			body.put("AgSa_InsurancePolicy_Type", new org.json.JSONObject().put("hasAccountDetailsIn", accounts));
		}
		return JSONFactoryUtil.createJSONObject(new org.json.JSONObject().put("Body", body).toString());
	}

	public static String getAppId(String policyNo) {
		org.json.JSONObject policy = StubData.find("policies", "policyNo", policyNo);
		return policy == null ? "" : policy.getString("appId");
	}

}
