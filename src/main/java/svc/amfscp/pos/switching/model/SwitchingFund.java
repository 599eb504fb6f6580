package svc.amfscp.pos.switching.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A fund chosen in a switching, with its allocation in percent.
 */
public class SwitchingFund implements Serializable {

	private static final long serialVersionUID = 1L;

	private long switchingFundId;
	private long switchingId;
	private long groupId;
	private long companyId;
	private long createdBy;
	private Date createDate;
	private long modifiedBy;
	private Date modifiedDate;
	private String fundCode;
	private String newFundCode;
	private double allocation;
	private boolean isAdditional;
	private String fundAmount;
	private String totalUnit;

	public SwitchingFund() {
	}

	public SwitchingFund(long switchingFundId) {
		this.switchingFundId = switchingFundId;
	}

	public long getPrimaryKey() {
		return switchingFundId;
	}

	public long getSwitchingFundId() {
		return switchingFundId;
	}

	public void setSwitchingFundId(long switchingFundId) {
		this.switchingFundId = switchingFundId;
	}

	public long getSwitchingId() {
		return switchingId;
	}

	public void setSwitchingId(long switchingId) {
		this.switchingId = switchingId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getFundCode() {
		return fundCode;
	}

	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	public String getNewFundCode() {
		return newFundCode;
	}

	public void setNewFundCode(String newFundCode) {
		this.newFundCode = newFundCode;
	}

	public double getAllocation() {
		return allocation;
	}

	public void setAllocation(double allocation) {
		this.allocation = allocation;
	}

	public boolean getIsAdditional() {
		return isAdditional;
	}

	public void setIsAdditional(boolean isAdditional) {
		this.isAdditional = isAdditional;
	}

	public String getFundAmount() {
		return fundAmount;
	}

	public void setFundAmount(String fundAmount) {
		this.fundAmount = fundAmount;
	}

	public String getTotalUnit() {
		return totalUnit;
	}

	public void setTotalUnit(String totalUnit) {
		this.totalUnit = totalUnit;
	}

}
