package svc.amfscp.loyalty.dto;

import org.json.JSONObject;

/**
 * Stand-in for the maker's loyalty account of a customer, read from the customer of the stub data.
 */
public class LoyaltyAccountDto {

	private final JSONObject customer;

	public LoyaltyAccountDto(JSONObject customer) {
		this.customer = customer;
	}

	public long getUserId() {
		return customer.getLong("userId");
	}

	public String getFirstName() {
		return customer.optString("firstName", null);
	}

	public String getMiddleName() {
		return customer.optString("middleName", null);
	}

	public String getLastName() {
		return customer.optString("lastName", null);
	}

	public String getAddress() {
		return customer.optString("address", null);
	}

	public String getVillage() {
		return customer.optString("village", null);
	}

	public String getSubdistrict() {
		return customer.optString("subdistrict", null);
	}

	public String getCity() {
		return customer.optString("city", null);
	}

	public String getProvince() {
		return customer.optString("province", null);
	}

	public String getPostalcode() {
		return customer.optString("postalcode", null);
	}

	public String getEmail() {
		return customer.optString("email", null);
	}

	public String getPhoneNumber() {
		return customer.optString("phoneNumber", null);
	}

	public String getWhatsappNumber() {
		return customer.optString("whatsappNumber", null);
	}

}
