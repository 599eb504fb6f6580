package api.impl.amfscp.util;

import java.util.List;

import svc.amfscp.loyalty.dto.PolicyDto;

/**
 * Stand-in for the maker's policy filter.
 */
public class PolicyFilter {

	public static boolean containsPolicy(List<PolicyDto> policies, String policyNo) {
		return policies != null && policyNo != null
				&& policies.stream().anyMatch(x -> policyNo.equals(x.getPolicyNumber()));
	}

}
