package svc.amfs.parameter.maintenance.service.persistence;

/**
 * Stand-in for the maker's parameter persistence holder.
 */
public class ParameterMaintenanceUtil {

	private static final ParameterMaintenancePersistence persistence = new ParameterMaintenancePersistence() {
	};

	public static ParameterMaintenancePersistence getPersistence() {
		return persistence;
	}

}
