package svc.amfscp.loyalty.dto;

import java.io.Serializable;

/**
 * Stand-in for the maker's policy of a customer.
 */
public class PolicyDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String policyNumber;

	public String getPolicyNumber() {
		return policyNumber;
	}

	public void setPolicyNumber(String policyNumber) {
		this.policyNumber = policyNumber;
	}

}
