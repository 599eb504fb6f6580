/*
 * Collects the data one fund-switching request carries: policy and contact details, currency,
 * pocket and allocation type, fund lists, tax-report answers, uploaded documents, OTP state and
 * the submission result. The grouped setValues and setPolicyValues methods fill several fields in
 * one call, and plain accessors cover the rest. The POS methods turn this state into the POS DTO
 * types: getPOSFunds maps the selected funds, getPOSOldFunds maps oldFunds, and getPOSFiles
 * gathers payment, tax and dipcad files in a fixed order. The remaining helpers format lumpsum and
 * unit value through SwitchingUtil and pick currency labels for a locale.
 */
package web.amfscp.pos.switching.dto;

import api.impl.amfscp.dto.pos.POSFileDto;
import api.impl.amfscp.dto.pos.POSFundDto;

import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfscp.pos.switching.model.SwitchingFund;

import web.amfscp.pos.switching.enums.CurrencyEnum;
import web.amfscp.pos.switching.enums.PocketTypeEnum;
import web.amfscp.pos.switching.enums.TaxCountriesEnum;
import web.amfscp.pos.switching.util.SwitchingUtil;

public class SwitchingDto implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String loginId;
	private String policyNo;
	private long switchingId;
	private String idCardNumber;
	private String customerName;
	private String lumpsum;
	private String unitValue;
	private String mobilePhoneNo;
	private String whatsappPhoneNo;
	private String email;
	private String address;
	private String planCd;
	private String appId;
	private String pocket;
	private String premi;
	
	/**
	 * Boxed, so it stays null until set. getPOSFiles unboxes it and needs a value;
	 * setValues(boolean, String, String) always supplies one.
	 */
	private Boolean foreignTaxReport;
	private String tin;
	private String taxCountry;
	private String allocationType;
	private String currency;
	private String paymentMethod;
	/**
	 * Added last by getPOSFiles when non-null. Unlike the other documents it is already a
	 * POSFileDto and is passed through as is.
	 */
	private POSFileDto dipcadFileDto;
	private Boolean fundSelectAll;
	
	/**
	 * Lists start empty, but their setters accept null. The methods below that read funds,
	 * oldFunds and the file lists test them with ListUtil.isNotEmpty, so null is handled like an
	 * empty list.
	 */
	private List<FundDto> currentFunds = new ArrayList<>();
	private List<FundDto> oldFunds = new ArrayList<>();
	
	private List<ParameterMaintenance> productFunds = new ArrayList<>();
	private List<SwitchingFund> draftFunds = new ArrayList<>();
	private List<FundDto> funds = new ArrayList<>();
	
	private List<SwitchingFileDto> paymentMethodFiles = new ArrayList<>();
	private List<SwitchingFileDto> taxReportUSAFiles = new ArrayList<>();
	private List<SwitchingFileDto> taxReportNonUSAFiles = new ArrayList<>();
	
	private String otpWorkType;
	private String channel;
	private Date apiOtpExpiredDate;
	private Boolean verified;
	private boolean agreeTermAndCondition;
	private String otpCode;
	private long dipcadFileId;
	private File dipcadFile;
	private String ticketNo;
	private Date submitedDate;
	
	private Boolean isSuccess;
	
	public void setValues(String idCardNumber, String customerName, Date dateOfBirth, String dateOfBirthStr, String address, String homePhoneNo, 
			String officePhoneNo, 
			String mobilePhoneNo, String whatsappPhoneNo,
			String email) {
		this.idCardNumber = idCardNumber;
		this.customerName = customerName;
		this.mobilePhoneNo = mobilePhoneNo;
		this.whatsappPhoneNo = whatsappPhoneNo;
		this.email = email;
	}
	
	/**
	 * The only grouped setter that sets loginId and policyNo; it also sets address.
	 */
	public void setValues(String loginId, String policyNo, String email, String mobilePhoneNo, String whatsappPhoneNo, String address) {
		this.loginId = loginId;
		this.policyNo = policyNo;
		this.email = email;
		this.mobilePhoneNo = mobilePhoneNo;
		this.whatsappPhoneNo = whatsappPhoneNo;
		this.address = address;
	}
	
	/**
	 * The pocket set here decides isDualPocket. The currency drives the currency labels and
	 * lumpsum formatting.
	 */
	public void setPolicyValues(String appId, String currency, String planCd, String pocket, String allocationType) {
		this.appId = appId;
		this.currency = currency;
		this.planCd = planCd;
		this.pocket = pocket;
		this.allocationType = allocationType;
	}
	
	public void setFundValues(String lumpsum, String unitValue) {
		this.lumpsum = lumpsum;
		this.unitValue = unitValue;
	}
	
	/**
	 * Autoboxing of the primitive argument leaves foreignTaxReport non-null after this call. The
	 * taxCountry given here decides which tax file list getPOSFiles sends.
	 */
	public void setValues(boolean foreignTaxReport, String tin, String taxCountry) {
		this.foreignTaxReport = foreignTaxReport;
		this.tin = tin;
		this.taxCountry = taxCountry;
	}

	public void setValues(String lumpsum, String unitValue) {
		this.lumpsum = lumpsum;
		this.unitValue = unitValue;
	}
	
	/**
	 * Lumpsum and unitValue set here must be numeric text for getLumpsumKursTxt and
	 * getUnitValueKursTxt to parse.
	 */
	public void setValues(String lumpsum, String unitValue, String currency, String planCd, String premi) {
		this.lumpsum = lumpsum;
		this.unitValue = unitValue;
		this.currency = currency;
		this.planCd = planCd;
		this.premi = premi;
	}
	
	/**
	 * Replaces both tax file lists by reference; getPOSFiles tolerates null for either.
	 */
	public void setValues(List<SwitchingFileDto> taxReportUSAFiles, List<SwitchingFileDto> taxReportNonUSAFiles) {
		this.taxReportUSAFiles = taxReportUSAFiles;
		this.taxReportNonUSAFiles = taxReportNonUSAFiles;
	}
	
	public String getPolicyNo() {
		return policyNo;
	}
	public void setPolicyNo(String policyNo) {
		this.policyNo = policyNo;
	}
	public String getIdCardNumber() {
		return idCardNumber;
	}
	public void setIdCardNumber(String idCardNumber) {
		this.idCardNumber = idCardNumber;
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
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Boolean getForeignTaxReport() {
		return foreignTaxReport;
	}
	public void setForeignTaxReport(Boolean foreignTaxReport) {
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
	public String getAllocationType() {
		return allocationType;
	}
	public void setAllocationType(String allocationType) {
		this.allocationType = allocationType;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public List<FundDto> getCurrentFunds() {
		return currentFunds;
	}
	public void setCurrentFunds(List<FundDto> currentFunds) {
		this.currentFunds = currentFunds;
	}
	public List<FundDto> getFunds() {
		return funds;
	}
	public void setFunds(List<FundDto> funds) {
		this.funds = funds;
	}
	public boolean isAgreeTermAndCondition() {
		return agreeTermAndCondition;
	}
	public void setAgreeTermAndCondition(boolean agreeTermAndCondition) {
		this.agreeTermAndCondition = agreeTermAndCondition;
	}
	public String getOtpCode() {
		return otpCode;
	}
	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}
	public String getPlanCd() {
		return planCd;
	}
	public void setPlanCd(String planCd) {
		this.planCd = planCd;
	}
	public List<SwitchingFileDto> getTaxReportUSAFiles() {
		return taxReportUSAFiles;
	}
	public void setTaxReportUSAFiles(List<SwitchingFileDto> taxReportUSAFiles) {
		this.taxReportUSAFiles = taxReportUSAFiles;
	}
	public List<SwitchingFileDto> getTaxReportNonUSAFiles() {
		return taxReportNonUSAFiles;
	}
	public void setTaxReportNonUSAFiles(List<SwitchingFileDto> taxReportNonUSAFiles) {
		this.taxReportNonUSAFiles = taxReportNonUSAFiles;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public Date getApiOtpExpiredDate() {
		return apiOtpExpiredDate;
	}
	public void setApiOtpExpiredDate(Date apiOtpExpiredDate) {
		this.apiOtpExpiredDate = apiOtpExpiredDate;
	}
	public Boolean getVerified() {
		return verified;
	}
	public void setVerified(Boolean verified) {
		this.verified = verified;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public long getSwitchingId() {
		return switchingId;
	}

	public void setSwitchingId(long switchingId) {
		this.switchingId = switchingId;
	}
	
	public long getDipcadFileId() {
		return dipcadFileId;
	}

	public void setDipcadFileId(long dipcadFileId) {
		this.dipcadFileId = dipcadFileId;
	}

	public File getDipcadFile() {
		return dipcadFile;
	}

	public void setDipcadFile(File dipcadFile) {
		this.dipcadFile = dipcadFile;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPocket() {
		return pocket;
	}


	public void setPocket(String pocket) {
		this.pocket = pocket;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPremi() {
		return premi;
	}

	public void setPremi(String premi) {
		this.premi = premi;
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

	
	/**
	 * Maps each selected fund to a POSFundDto of fund code and whole-number allocation text; a
	 * fund with allocation 60.0 is sent as "60". Returns null rather than an empty list when
	 * getSelectedFunds gives null or nothing.
	 */
	public List<POSFundDto> getPOSFunds() {
		if (ListUtil.isNotEmpty(this.getSelectedFunds())) {
			List<POSFundDto> f = new ArrayList<>();
			this.getSelectedFunds().forEach(x -> {
				f.add(new POSFundDto(x.getFundCode(), x.getAllocationTxt()));
			});
			return f;
		} else {
			return null;
		}
	}
	
	/**
	 * Maps every old fund with no selection or positive-allocation filter, so a zero allocation is
	 * sent as "0". Each old fund needs a non-null allocation for getAllocationTxt. Null or empty
	 * oldFunds gives null.
	 */
	public List<POSFundDto> getPOSOldFunds() {
		if (ListUtil.isNotEmpty(this.getOldFunds())) {
			List<POSFundDto> f = new ArrayList<>();
			this.getOldFunds().forEach(x -> {
				f.add(new POSFundDto(x.getFundCode(), x.getAllocationTxt()));
			});
			return f;
		} else {
			return null;
		}
	}
	
	/**
	 * Builds the list in a fixed order: payment method files, then tax report files, then the
	 * dipcad file. It always returns a list, possibly empty, unlike the fund mappers, which return
	 * null.
	 */
	public List<POSFileDto> getPOSFiles() {
		List<POSFileDto> f = new ArrayList<>();
		if (ListUtil.isNotEmpty(this.getPaymentMethodFiles())) {
			for (SwitchingFileDto x : this.getPaymentMethodFiles()) {
				// Each file is converted with its raw Base64 payload, so any data URI prefix is
				// stripped first.
				f.add(SwitchingUtil.createPOSFileDto(x.getCode(), x.getFileName(), x.getExtension(), x.getBase64Raw()));
			}
		}
		// Unboxes foreignTaxReport, so it must be set before this call. When it is true,
		// taxCountry must also be non-null because equals is called on it.
		if (this.getForeignTaxReport()) {
			// The two branches are exclusive. A USA tax country sends only the USA list, and any
			// other country sends only the non-USA list, so files left in the other list are not
			// sent.
			if (this.getTaxCountry().equals(TaxCountriesEnum.USA.getKey()) 
					&& ListUtil.isNotEmpty(this.getTaxReportUSAFiles())) {
				for (SwitchingFileDto x : this.getTaxReportUSAFiles()) {
					f.add(SwitchingUtil.createPOSFileDto(x.getCode(), x.getFileName(), x.getExtension(), x.getBase64Raw()));
				}
			}
			if (!this.getTaxCountry().equals(TaxCountriesEnum.USA.getKey()) 
					&& ListUtil.isNotEmpty(this.getTaxReportNonUSAFiles())) {
				for (SwitchingFileDto x : this.getTaxReportNonUSAFiles()) {
					f.add(SwitchingUtil.createPOSFileDto(x.getCode(), x.getFileName(), x.getExtension(), x.getBase64Raw()));
				}
			}
		}
		if (this.getDipcadFileDto() != null) {
			f.add(this.getDipcadFileDto());
		}
		
		
		return f;
	}
	
	// Selected funds with a positive allocation; balance is not checked here
	public List<FundDto> getSelectedFunds() {
		// Null or empty funds return null rather than an empty list.
		try {
			if (!ListUtil.isNotEmpty(this.getFunds())) {
				return null;
			} 
			// The filter unboxes isSelected and allocation. A fund with either value null throws,
			// and the catch turns that into null for the whole call. Example: funds (selected,
			// 40.0), (selected, 0.0) and (unselected, 60.0) yield only the first.
			List<FundDto> selectedFunds = this.getFunds().stream()
					.filter(x -> x.getIsSelected() && x.getAllocation() > 0)
					.collect(Collectors.toList());
			return selectedFunds;
		} catch (Exception e) {
			return null;
		}
		
	}

	public Boolean getFundSelectAll() {
		return fundSelectAll;
	}

	public void setFundSelectAll(Boolean fundSelectAll) {
		this.fundSelectAll = fundSelectAll;
	}

	public List<ParameterMaintenance> getProductFunds() {
		return productFunds;
	}

	public void setProductFunds(List<ParameterMaintenance> productFunds) {
		this.productFunds = productFunds;
	}

	public List<SwitchingFund> getDraftFunds() {
		return draftFunds;
	}

	public void setDraftFunds(List<SwitchingFund> draftFunds) {
		this.draftFunds = draftFunds;
	}
	
	// For English locales IDR is shown as 'IDR'
	public String getCurrencyPrefix(Locale locale) {
		// A null or blank currency returns null. Otherwise the prefix comes from
		// CurrencyEnum.getPrefix. The locale is only read when the currency is IDR, so a null
		// locale works for other currencies.
		if (Validator.isNotNull(this.currency)) {
			String s = CurrencyEnum.getPrefix(this.currency);
			// The English test checks whether the locale's language tag contains "en", so "en-US"
			// and "en" match while "id-ID" does not.
			if (this.currency.equals(CurrencyEnum.IDR.getKey()) &&
					locale.toLanguageTag().contains(Locale.ENGLISH.toLanguageTag())
					) {
				s = CurrencyEnum.IDR.toString();
			}
			return s;
		} else {
			return null;
		}
	}
	
	/**
	 * Follows the same rule as getCurrencyPrefix but starts from CurrencyEnum.getMsgKey; IDR in an
	 * English locale gets the same override.
	 */
	public String getCurrencySuffix(Locale locale) {
		if (Validator.isNotNull(this.currency)) {
			String s = CurrencyEnum.getMsgKey(this.currency);
			if (this.currency.equals(CurrencyEnum.IDR.getKey()) &&
					locale.toLanguageTag().contains(Locale.ENGLISH.toLanguageTag())
					) {
				s = CurrencyEnum.IDR.toString();
			}
			return s;
		} else {
			return null;
		}
	}
	
	/**
	 * A null or blank pocket counts as not dual; otherwise the pocket must equal the DUAL key
	 * exactly.
	 */
	public boolean isDualPocket() {
		if (Validator.isNotNull(this.pocket)) {
			return this.pocket.equals(PocketTypeEnum.DUAL.getKey());
		} else {
			return false;
		}
	}
	
	/**
	 * Parses lumpsum with new Double, so it must be non-null numeric text such as "1500000.5";
	 * other text throws NumberFormatException. The amount is formatted in the request's currency.
	 */
	public String getLumpsumKursTxt() {
		Double d = new Double(this.getLumpsum());
		return SwitchingUtil.toKursString(this.getCurrency(), d.doubleValue(), false, null);
	}
	
	/**
	 * Parses unitValue the same way but always formats it with toKursIndoString, whatever the
	 * request currency.
	 */
	public String getUnitValueKursTxt() {
		Double d = new Double(this.getUnitValue());
		return SwitchingUtil.toKursIndoString(d.doubleValue(), false, null);
	}

	public List<SwitchingFileDto> getPaymentMethodFiles() {
		return paymentMethodFiles;
	}

	public void setPaymentMethodFiles(List<SwitchingFileDto> paymentMethodFiles) {
		this.paymentMethodFiles = paymentMethodFiles;
	}
	
	public POSFileDto getDipcadFileDto() {
		return dipcadFileDto;
	}

	public void setDipcadFileDto(POSFileDto dipcadFileDto) {
		this.dipcadFileDto = dipcadFileDto;
	}

	public String getOtpWorkType() {
		return otpWorkType;
	}

	public void setOtpWorkType(String otpWorkType) {
		this.otpWorkType = otpWorkType;
	}

	public List<FundDto> getOldFunds() {
		return oldFunds;
	}

	public void setOldFunds(List<FundDto> oldFunds) {
		this.oldFunds = oldFunds;
	}

	

	
}
