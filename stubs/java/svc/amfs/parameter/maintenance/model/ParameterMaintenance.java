package svc.amfs.parameter.maintenance.model;

import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;

import java.io.Serializable;
import java.util.Locale;

/**
 * Stand-in for the maker's parameter entry of a group: a code, a name (plain, or localized XML),
 * a value and a description.
 */
public class ParameterMaintenance implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long parameterMaintenanceId;
	private final long parameterMaintenanceGroupId;
	private final long groupId;
	private final String paramCode;
	private final String paramName;
	private final String paramValue;
	private final String description;

	public ParameterMaintenance(long parameterMaintenanceId, long parameterMaintenanceGroupId, long groupId,
			String paramCode, String paramName, String paramValue, String description) {
		this.parameterMaintenanceId = parameterMaintenanceId;
		this.parameterMaintenanceGroupId = parameterMaintenanceGroupId;
		this.groupId = groupId;
		this.paramCode = paramCode;
		this.paramName = paramName;
		this.paramValue = paramValue;
		this.description = description;
	}

	public long getParameterMaintenanceId() {
		return parameterMaintenanceId;
	}

	public long getParameterMaintenanceGroupId() {
		return parameterMaintenanceGroupId;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getParamCode() {
		return paramCode;
	}

	public String getParamName() {
		return paramName;
	}

	public String getParamName(Locale locale) {
		return getParamName(LocaleUtil.toLanguageId(locale));
	}

	public String getParamName(String languageId) {
		return LocalizationUtil.getLocalization(paramName, languageId);
	}

	public String getParamNameCurrentValue() {
		return getParamName(LocaleUtil.getDefault());
	}

	public String getParamValue() {
		return paramValue;
	}

	public String getDescription() {
		return description;
	}

}
