package svc.amfs.parameter.maintenance.service;

import com.liferay.portal.kernel.dao.orm.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import portal.stub.ListDynamicQuery;
import portal.stub.StubData;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

/**
 * Stand-in for the maker's parameter group service, over the parameterGroups of the stub data;
 * a name given per language becomes the portal's localized XML.
 */
public class ParameterMaintenanceGroupLocalServiceUtil {

	static final Map<String, ParameterMaintenanceGroup> groups = new TreeMap<>();
	static final List<ParameterMaintenance> parameters = new ArrayList<>();

	static synchronized void load() {
		if (!groups.isEmpty()) {
			return;
		}
		long siteGroupId = StubData.get().getLong("groupId");
		long id = 0;
		for (Object g : StubData.array("parameterGroups")) {
			JSONObject group = (JSONObject) g;
			long groupPk = ++id;
			groups.put(group.getString("code"), new ParameterMaintenanceGroup(groupPk, siteGroupId, group.getString("code")));
			for (Object p : group.getJSONArray("params")) {
				JSONObject param = (JSONObject) p;
				parameters.add(new ParameterMaintenance(++id, groupPk, siteGroupId, param.getString("code"),
						name(param.opt("name")), param.optString("value"), param.optString("description")));
			}
		}
	}

	private static String name(Object name) {
		if (!(name instanceof JSONObject)) {
			return name == null ? "" : name.toString();
		}
		JSONObject names = (JSONObject) name;
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><root available-locales=\"")
				.append(String.join(",", names.keySet())).append("\" default-locale=\"en_US\">");
		for (String languageId : names.keySet()) {
			xml.append("<ParamName language-id=\"").append(languageId).append("\">").append(names.getString(languageId))
					.append("</ParamName>");
		}
		return xml.append("</root>").toString();
	}

	/**
	 * The group of that code, or null.
	 */
	public static ParameterMaintenanceGroup findByCode(String groupCode) {
		load();
		return groups.get(groupCode);
	}

	/**
	 * The groups whose code starts with the prefix, in the order given.
	 */
	public static List<ParameterMaintenanceGroup> getParameterGroups(int start, int end, Order order,
			String groupCodePrefix, long groupId) {
		load();
		ListDynamicQuery query = new ListDynamicQuery();
		query.addOrder(order);
		query.setLimit(start, end);
		List<ParameterMaintenanceGroup> list = new ArrayList<>();
		groups.values().stream().filter(x -> x.getGroupCode().startsWith(groupCodePrefix) && x.getGroupId() == groupId)
				.forEach(list::add);
		return query.evaluate(list);
	}

}
