package svc.amfs.product.service;

import org.json.JSONObject;

import portal.stub.StubData;

import svc.amfs.product.model.FormMapping;

/**
 * Stand-in for the maker's form mapping service, over the products of the stub data.
 */
public class FormMappingLocalServiceUtil {

	/**
	 * The mapping of the plan to the form, or null when the plan has no such form.
	 */
	public static FormMapping findByPlanCodeAndForm(String planCode, String form) {
		JSONObject product = StubData.find("products", "planCode", planCode);
		return product != null && product.getJSONArray("forms").toList().contains(form)
				? new FormMapping(planCode, form) : null;
	}

}
