package svc.amfs.product.model;

/**
 * Stand-in for the maker's mapping of a plan to a form.
 */
public class FormMapping {

	private final String planCode;
	private final String form;

	public FormMapping(String planCode, String form) {
		this.planCode = planCode;
		this.form = form;
	}

	public String getPlanCode() {
		return planCode;
	}

	public String getForm() {
		return form;
	}

}
