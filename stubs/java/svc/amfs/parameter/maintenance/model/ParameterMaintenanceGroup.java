package svc.amfs.parameter.maintenance.model;

import java.io.Serializable;

/**
 * Stand-in for the maker's parameter group.
 */
public class ParameterMaintenanceGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long parameterMaintenanceGroupId;
	private final long groupId;
	private final String groupCode;

	public ParameterMaintenanceGroup(long parameterMaintenanceGroupId, long groupId, String groupCode) {
		this.parameterMaintenanceGroupId = parameterMaintenanceGroupId;
		this.groupId = groupId;
		this.groupCode = groupCode;
	}

	public long getPrimaryKey() {
		return parameterMaintenanceGroupId;
	}

	public long getParameterMaintenanceGroupId() {
		return parameterMaintenanceGroupId;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getGroupCode() {
		return groupCode;
	}

}
