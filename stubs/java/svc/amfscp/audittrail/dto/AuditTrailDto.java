package svc.amfscp.audittrail.dto;

/**
 * Stand-in for the maker's audit context of a change made outside a request.
 */
public class AuditTrailDto {

	private long companyId;
	private long groupId;
	private String portletId;

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getPortletId() {
		return portletId;
	}

	public void setPortletId(String portletId) {
		this.portletId = portletId;
	}

}
