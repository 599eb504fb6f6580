/*
 * Shared constants for the switching portlet: date and number patterns, upload limits, session
 * keys, parameter groups and codes for settings lookups, role names and content titles.
 * Step1Action uses several of them: PARAM_CODE_MAX_ALLOWED_FUNDS and PARAM_CODE_TOTAL_ALLOCATION
 * to fetch limits, PG_TRANSFER as the payment method, POS_SWITCHING_FORM as the session key, and
 * PAGE_1 when saving the draft.
 */
package web.amfscp.pos.switching.constants;

public class PosSwitchingConstant {

	public static final String TEST_DEV = "local";
	
	// ERR FORMAT
	public static final String DEF_AJAX_ERROR = "RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";
	
	//DATE CONFIG
	public static final String DOB_FORMAT = "dd/MM/yyyy";
	public static final String NEW_FORMAT_DATE = "dd MMM yyyy";
	/**
	 * With SimpleDateFormat, OLD_FORMAT_DATE gives an 8-digit string, REPORT_FORMAT_DATE 14 digits
	 * and TICKET_FORMAT_DATE 17 digits, milliseconds included; NEW_FORMAT_DATE's month name
	 * depends on the locale.
	 */
	public static final String OLD_FORMAT_DATE = "yyyyMMdd";
	public static final String REPORT_FORMAT_DATE = "yyyyMMddHHmmss";
	public static final String TICKET_FORMAT_DATE = "yyyyMMddHHmmssSSS";
	
	// param number pattern
	public static final int MAX_ALLOWED_FUNDS = 4;
	/**
	 * Fixed numbers beside the PARAM_CODE_ keys further down; Step1Action takes its maximum and
	 * total from settings through those keys, not from these values.
	 */
	public static final int ALLOCATION_PERCENTAGE = 10;
	public static final int TOTAL_ALLOCATION = 100;
	/**
	 * A DecimalFormat pattern with grouping every three digits and always two decimals, e.g.
	 * 1234567.5 shows as 1,234,567.50 and 0 as 0.00.
	 */
	public static final String NUMBER_PATTERN = "#,###,##0.00";
	
	// doc
	public static final String DIPCAD_FILE_TYPE = "pdf";
	
	// code fund
	public static final String[] NEW_CODE_FUND_LIST = {
			"X",
			"Z"
	};

	// file validation
	public static final long FILE_SIZE_LIMIT = 1048576; //bytes
	/**
	 * Message keys for rejected uploads; FILE_SIZE_LIMIT above is 1048576 bytes, which is 1024
	 * times 1024.
	 */
	public static final String ERROR_FILE_SIZE = "error-file-size";
	public static final String ERROR_FILENAME_LENGTH = "error-filename-length";
	public static final String SWITCHING_FOLDER_NAME = "Switching";
	/**
	 * Extensions are given in lower case and without the leading dot.
	 */
	public static final String[] IMG_EXTS = new String[] {"jpg", "jpeg", "png"};
	public static final String[] PDF_EXTS = new String[] {"pdf"};
	public static final String[] DOC_EXTS = new String[] {"doc", "docx"};

	public static final String IMG_PDF_PREVIEW = "/o/axa-emma-theme/images/upload-icon-pdf.png";
	public static final String IMG_DOC_PREVIEW = "/o/axa-emma-theme/images/upload-icon-doc.png";
	/**
	 * Upper bound on an uploaded file name's length, paired with ERROR_FILENAME_LENGTH.
	 */
	public static final int MAX_FILENAME_LENGTH = 200;
	
	// url title
	public static final String URLTITLE_STATEMENT = "switching-redirection-statement";
	public static final String URLTITLE_NOTE_PREFIX = "note_";
	public static final String URLTITLE_FUND_IMPORTANT_NOTE = "fund-important-note";

	public static final int OTP_TIMEOUT = 5;

	public static final String URLTITLE_DISCLAIMER = "disclaimer-register";
	public static final String URLTITLE_PRIVACY_POLICY = "privacy-policy-register";
	public static final String URLTITLE_SWITCHING_NOTE = "switching_note_topup_pay_opt_1";
	
	public static final String PG_PRODUCT_FUND_PREFIX = "FUND_";

	public static final String PG_POS_CONFIG = "POS_CONFIG";
	public static final String PARAM_CODE_DRAFT_EXPIRY_DAY = "POS-DRAFT-EXPIRY-DAY";
	public static final String PARAM_CODE_OTP_FIRST_TIMEOUT = "OTP_FIRST_TIMEOUT";
	public static final String PARAM_CODE_OTP_TIMEOUT = "OTP_TIMEOUT";

	public static final String PARAMCODE_OTHERS = "OTHERS";
	/**
	 * Page numbers passed when saving a draft; the step-one submit passes PAGE_1.
	 */
	public static final int PAGE_1 = 1;
	public static final int PAGE_2 = 2;

	public static final int DEFAULT_EXPIRY_DAY = 7;

	public static final String PAGE_SUMMARY = "/group/customer/summary";
	/**
	 * Unlike its neighbours this is not final, so it holds whatever was last assigned; it starts
	 * at 0.
	 */
	public static Long rootFolderId = Long.valueOf(0);
	public static final String ID_CARD_FORM_TITLE = "ktp.png";
	public static final String PARAMCODE_USA = "USA";
	public static final String ASSET_FOLDER = "Tax Report Template";
	public static final String TAX_AGREEMENT_FORM_TITLE = "Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Perorangan.pdf";
	public static final String TAX_AGREEMENT_FORM_1_TITLE = "Pernyataan Persetujuan atas Pengungkapan Informasi Perpajakan Asing Badan Usaha.pdf";
	public static final String W9_FORM_TITLE = "FormW9.pdf";
	public static final String W8BEN_FORM_TITLE = "Form W-8BEN Certificate of Foreign Status of Beneficial Owner for United States Tax Withholding and Reporting (Individuals) v2014-02.pdf";
	
	/**
	 * These hold the same strings as OTP_SMS and OTP_EMAIL below, so either pair matches the same
	 * values.
	 */
	public static final String SMS_CHANNEL = "SMS";
	public static final String EMAIL_CHANNEL = "EMAIL";
	
	public static final String PARAM_GROUP_CODE_SWITCHING = "VIRTUAL_CLASS";
	public static final String EMAIL_SENDER = "VCLASS_EMAIL_SENDER";
	public static final String SENDER_NAME = "VCLASS_SENDER_NAME";


	public static final String PG_TAX_COUNTRY = "TAX_COUNTRY";
	
	public static final String PG_TAX_REPORT_USA = "TAX_REPORT_USA";
	public static final String PG_TAX_REPORT_NON_USA = "TAX_REPORT_NON_USA";

	/*Fund*/
	public static final String PG_FUND_CODE = "FUND_CODE";
	
	// limit 
	public static final String PARAM_CODE_MAX_ALLOWED_FUNDS = "MAX_ALLOWED_FUNDS";
	/**
	 * Settings parameter codes; Step1Action reads MAX_ALLOWED_FUNDS as an int and TOTAL_ALLOCATION
	 * as a double through SwitchingUtil.
	 */
	public static final String PARAM_CODE_MIN_IDR_VALUE = "MIN_IDR_VALUE";
	public static final String PARAM_CODE_MIN_USD_VALUE = "MIN_USD_VALUE";
	public static final String PARAM_CODE_ALLOCATION_PERCENTAGE = "ALLOCATION_PERCENTAGE";
	public static final String PARAM_CODE_TOTAL_ALLOCATION = "TOTAL_ALLOCATION";
	
	// topup pay method
	public static final String PG_SWITCHING_PAY_OPT_PREFIX = "SWITCHING_PAY_OPT";
	/**
	 * Set as the payment method of every form that the step-one submit saves.
	 */
	public static final String PG_TRANSFER = "TOPUP_PAY_OPT_1";
	
	// note param code
	public static final String PARAM_CODE_NOTE_SWITCHING_PAY_OPT_PREFIX = "NOTE_SWITCHING_PAY_OPT";
	public static final String DISABLED_FLAG = "[DISABLED]";
	
	// session
	public static final String POS_SWITCHING_FORM = "posSwitchingForm";
	/**
	 * POS_SWITCHING_FORM is the application-scope session key for the form object; removing that
	 * attribute discards the form.
	 */
	public static final String FORM_ERR_KEY = "fmErrorMessage";
	
	// form saved draft
	public static final String SAVED_DRAFT = "switchingSavedDraft";

	public static final int SC_SESSION_LOST = 421;
	
	// channel otp
	public static final String OTP_EMAIL = "EMAIL";
	public static final String OTP_SMS = "SMS";
	public static final String OTP_EMAIL_TEMPLATE = "/templates/otp.vm";
	public static final String OTP_SMS_TEMPLATE = "otp-sms-template";
	public static final String OTP_REQUEST_SUBJECT = "otp-request-subject";
	

	// role here
	public static final String ROLE_VIEW_POS_SWITCHING = "VIEW_POS_SWITCHING";
	public static final String ROLE_ADD_POS_SWITCHING = "ADD_POS_SWITCHING";
	public static final String ROLE_EDIT_POS_SWITCHING = "EDIT_POS_SWITCHING";
	public static final String ROLE_DELETE_POS_SWITCHING = "DELETE_POS_SWITCHING";
	
	// role user liferay
	public static final String ROLE_ADMINISTRATOR = "Administrator";
	public static final String ROLE_CUSTOMER = "Customer";

	// resources name
	public static final String PERMISSION_RESOURCES_NAME = "pos.switching";
	
	public static final Object PARAMCODE_TRANSFER = null;

	public static final String NAME_SESSION = "switching";

	public static final String SHARED_SESSION = "LIFERAY_SHARED_";

}
