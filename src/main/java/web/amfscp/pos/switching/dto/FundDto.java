/*
 * Holds one fund line of a switching request: its codes, current and original allocation, balance,
 * amount and unit text, and flags for additional and selected funds. Plain getters and setters
 * expose each field. The allocation is also offered as whole-number text for the POS mapping in
 * SwitchingDto. The fund name may hold a Liferay localization XML document, which the locale-aware
 * getter resolves to a single language.
 */
package web.amfscp.pos.switching.dto;

import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.Serializable;
import java.util.Locale;

public class FundDto implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private long switchingFundId;
	private String fundCode;
	private String newFundCode;
	private Double origAllocation;
	private Double balance;
	private String fundName;
	private Double allocation;
	private String fundAmount;
	private String totalUnit;
	private Boolean isAdditional;
	private Boolean isSelected;
	
	public FundDto() {}
	
	public FundDto(long switchingFundId, String fundCode, String fundName, Double allocation, Double origAllocation,
			Double balance, String fundAmount, String totalUnit, Boolean isAdditional, Boolean isSelected) {
		this.switchingFundId = switchingFundId;
		this.fundCode = fundCode;
		this.fundName = fundName;
		this.allocation = allocation;
		this.balance = balance;
		this.fundAmount = fundAmount;
		this.origAllocation = origAllocation;
		this.totalUnit = totalUnit;
		this.isAdditional = isAdditional;
		this.isSelected = isSelected;
	}

	/**
	 * Leaves switchingFundId at 0 and allocation, origAllocation, balance and both flags null.
	 * getAllocationTxt throws on such an instance, and SwitchingDto.getSelectedFunds returns null
	 * for any list that contains it, until allocation and isSelected are set.
	 */
	public FundDto(String fundCode, String fundName, String fundAmount, String totalUnit) {
		this.fundCode = fundCode;
		this.fundName = fundName;
		this.fundAmount = fundAmount;
		this.totalUnit = totalUnit;
	}

	public long getSwitchingFundId() {
		return switchingFundId;
	}

	public void setSwitchingFundId(long switchingFundId) {
		this.switchingFundId = switchingFundId;
	}

	public String getFundCode() {
		return fundCode;
	}

	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	public String getFundName() {
		return fundName;
	}

	public void setFundName(String fundName) {
		this.fundName = fundName;
	}

	public Double getAllocation() {
		return allocation;
	}
	
	

	public void setAllocation(Double allocation) {
		this.allocation = allocation;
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

	public Boolean getIsAdditional() {
		return isAdditional;
	}

	public void setIsAdditional(Boolean isAdditional) {
		this.isAdditional = isAdditional;
	}

	public String getNewFundCode() {
		return newFundCode;
	}

	public void setNewFundCode(String newFundCode) {
		this.newFundCode = newFundCode;
	}
	
	/**
	 * Truncates toward zero through intValue, so 33.7 becomes "33" and 100.0 becomes "100".
	 * Allocation must be non-null or the unboxing throws.
	 */
	public String getAllocationTxt() {
		Double d = this.getAllocation();
		return String.valueOf(d.intValue());
	}
	
	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public Double getOrigAllocation() {
		return origAllocation;
	}

	public void setOrigAllocation(Double origAllocation) {
		this.origAllocation = origAllocation;
	}
	
	/**
	 * Returns a plain name unchanged. A name containing "xml" is read as a localization document
	 * and resolved by trying the given locale, then the platform default locale, then the
	 * document's own default language, stopping at the first non-blank result. A null or blank
	 * name, or a document with no match, gives an empty string.
	 */
	public String getFundName(Locale locale) {
		if (Validator.isNotNull(this.getFundName())) {
			if (this.getFundName().contains("xml")) {
				String text = null;
	
				// A null locale skips the first lookup and starts from the platform default
				// locale.
				if (locale != null) {
					String languageId = LocaleUtil.toLanguageId(locale);
	
					text = this.getFundName(languageId);
				}
	
				if (Validator.isNull(text)) {
					Locale defaultLocale = LocaleUtil.getDefault();
	
					text = this.getFundName(LocaleUtil.toLanguageId(defaultLocale));
				}
	
				if (Validator.isNull(text)) {
					String modelDefaultLanguageId = this.getDefaultLanguageId();
	
					text = this.getFundName(modelDefaultLanguageId);
				}
	
				if (text == null) {
					text = "";
				}
	
				return text;
			} else {
				return this.getFundName();
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Delegates to LocalizationUtil, which reads the entry for languageId from the XML held in
	 * fundName.
	 */
	public String getFundName(String languageId) {
		return LocalizationUtil.getLocalization(this.getFundName(), languageId);
	}
	
	/**
	 * Asks LocalizationUtil for the default language declared in the name XML, passing the
	 * platform default locale. A null name returns an empty string instead of calling it.
	 */
	public String getDefaultLanguageId() {
		String xml = this.getFundName();
	
		if (xml == null) {
			return "";
		}
	
		Locale defaultLocale = LocaleUtil.getDefault();
	
		return LocalizationUtil.getDefaultLanguageId(xml, defaultLocale);
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

}
