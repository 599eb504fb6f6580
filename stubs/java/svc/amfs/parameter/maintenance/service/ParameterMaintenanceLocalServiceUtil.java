package svc.amfs.parameter.maintenance.service;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.Order;

import java.util.List;
import java.util.stream.Collectors;

import portal.stub.ListDynamicQuery;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

/**
 * Stand-in for the maker's parameter service, over the parameterGroups of the stub data.
 */
public class ParameterMaintenanceLocalServiceUtil {

	/**
	 * The parameters that the query (restrictions and orders on their properties) selects.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
		ParameterMaintenanceGroupLocalServiceUtil.load();
		return (List<T>) ((ListDynamicQuery) dynamicQuery).evaluate(ParameterMaintenanceGroupLocalServiceUtil.parameters);
	}

	/**
	 * The parameter of that code in the group, or null.
	 */
	public static ParameterMaintenance findByCode(long parameterMaintenanceGroupId, long groupId, String paramCode) {
		List<ParameterMaintenance> list = findByParameterMaintenanceGroupIdAndParamCode(parameterMaintenanceGroupId, paramCode);
		return list.stream().filter(x -> x.getGroupId() == groupId).findFirst().orElse(null);
	}

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupIdAndParamCode(
			long parameterMaintenanceGroupId, String paramCode) {
		ParameterMaintenanceGroupLocalServiceUtil.load();
		return ParameterMaintenanceGroupLocalServiceUtil.parameters.stream()
				.filter(x -> x.getParameterMaintenanceGroupId() == parameterMaintenanceGroupId
						&& x.getParamCode().equals(paramCode)).collect(Collectors.toList());
	}

	/**
	 * The parameters of the group of that code, in the order given.
	 */
	public static List<ParameterMaintenance> getParameters(int start, int end, Order order, String groupCode,
			long groupId) {
		ParameterMaintenanceGroup group = ParameterMaintenanceGroupLocalServiceUtil.findByCode(groupCode);
		ListDynamicQuery query = new ListDynamicQuery();
		query.add(new ListDynamicQuery.Eq("parameterMaintenanceGroupId", group == null ? -1 : group.getPrimaryKey()));
		query.add(new ListDynamicQuery.Eq("groupId", groupId));
		query.addOrder(order);
		query.setLimit(start, end);
		return query.evaluate(ParameterMaintenanceGroupLocalServiceUtil.parameters);
	}

}
