package svc.amfscp.loyalty.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import portal.stub.StubData;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;

/**
 * Stand-in for the maker's loyalty service: the customers of the stub data and their policies.
 */
public class LoyaltyLocalServiceUtil {

	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String screenName) {
		JSONObject customer = StubData.find("customers", "screenName", screenName);
		return customer == null ? null : new LoyaltyAccountDto(customer);
	}

	public static List<PolicyDto> getPolicyByUsername(String screenName) {
		return policies(StubData.find("customers", "screenName", screenName));
	}

	public static List<PolicyDto> getPolicyByUserId(long userId) {
		return policies(StubData.find("customers", "userId", userId));
	}

	private static List<PolicyDto> policies(JSONObject customer) {
		List<PolicyDto> list = new ArrayList<>();
		if (customer != null) {
			for (Object policyNo : customer.getJSONArray("policies")) {
				PolicyDto dto = new PolicyDto();
				dto.setPolicyNumber(policyNo.toString());
				list.add(dto);
			}
		}
		return list;
	}

}
