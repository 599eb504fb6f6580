package svc.amfscp.pos.switching.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A switching request of one policy: a draft (status 2) until it is submitted (status 1).
 */
public class Switching implements Serializable {

	private static final long serialVersionUID = 1L;

	private long switchingId;
	private long groupId;
	private long companyId;
	private long createdBy;
	private Date createDate;
	private long modifiedBy;
	private Date modifiedDate;
	private long userId;
	private String userName;
	private int status;
	private int draftPage;
	private String policyNo;
	private String customerName;
	private String lumpsum;
	private String unitValue;
	private String email;
	private String mobilePhoneNo;
	private String whatsappPhoneNo;
	private String address;
	private String planCd;
	private String allocationType;
	private String appId;
	private String currency;
	private String pocket;
	private boolean foreignTaxReport;
	private String tin;
	private String taxCountry;
	private boolean agree;
	private long dipcadFileId;
	private String ticketNo;
	private Date submitedDate;

	public Switching() {
	}

	public Switching(long switchingId) {
		this.switchingId = switchingId;
	}

	public long getPrimaryKey() {
		return switchingId;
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

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDraftPage() {
		return draftPage;
	}

	public void setDraftPage(int draftPage) {
		this.draftPage = draftPage;
	}

	public String getPolicyNo() {
		return policyNo;
	}

	public void setPolicyNo(String policyNo) {
		this.policyNo = policyNo;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getLumpsum() {
		return lumpsum;
	}

	public void setLumpsum(String lumpsum) {
		this.lumpsum = lumpsum;
	}

	public String getUnitValue() {
		return unitValue;
	}

	public void setUnitValue(String unitValue) {
		this.unitValue = unitValue;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobilePhoneNo() {
		return mobilePhoneNo;
	}

	public void setMobilePhoneNo(String mobilePhoneNo) {
		this.mobilePhoneNo = mobilePhoneNo;
	}

	public String getWhatsappPhoneNo() {
		return whatsappPhoneNo;
	}

	public void setWhatsappPhoneNo(String whatsappPhoneNo) {
		this.whatsappPhoneNo = whatsappPhoneNo;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPlanCd() {
		return planCd;
	}

	public void setPlanCd(String planCd) {
		this.planCd = planCd;
	}

	public String getAllocationType() {
		return allocationType;
	}

	public void setAllocationType(String allocationType) {
		this.allocationType = allocationType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getPocket() {
		return pocket;
	}

	public void setPocket(String pocket) {
		this.pocket = pocket;
	}

	public boolean getForeignTaxReport() {
		return foreignTaxReport;
	}

	public void setForeignTaxReport(boolean foreignTaxReport) {
		this.foreignTaxReport = foreignTaxReport;
	}

	public String getTin() {
		return tin;
	}

	public void setTin(String tin) {
		this.tin = tin;
	}

	public String getTaxCountry() {
		return taxCountry;
	}

	public void setTaxCountry(String taxCountry) {
		this.taxCountry = taxCountry;
	}

	public boolean getAgree() {
		return agree;
	}

	public void setAgree(boolean agree) {
		this.agree = agree;
	}

	public long getDipcadFileId() {
		return dipcadFileId;
	}

	public void setDipcadFileId(long dipcadFileId) {
		this.dipcadFileId = dipcadFileId;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public Date getSubmitedDate() {
		return submitedDate;
	}

	public void setSubmitedDate(Date submitedDate) {
		this.submitedDate = submitedDate;
	}

}
