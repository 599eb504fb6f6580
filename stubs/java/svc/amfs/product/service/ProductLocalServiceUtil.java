package svc.amfs.product.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import portal.stub.StubData;

import svc.amfs.product.model.Product;

/**
 * Stand-in for the maker's product service, over the products of the stub data.
 */
public class ProductLocalServiceUtil {

	public static List<Product> getProductByPlanCode(String planCode) {
		List<Product> list = new ArrayList<>();
		JSONObject product = StubData.find("products", "planCode", planCode);
		if (product != null) {
			list.add(new Product(product.getString("productName")));
		}
		return list;
	}

}
