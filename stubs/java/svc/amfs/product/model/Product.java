package svc.amfs.product.model;

/**
 * Stand-in for the maker's product of a plan.
 */
public class Product {

	private final String productName;

	public Product(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}

}
