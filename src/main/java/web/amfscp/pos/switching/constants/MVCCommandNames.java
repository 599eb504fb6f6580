/*
 * Holds the command-name strings that route portlet requests and the JSP paths used as views. Each
 * name must equal the one a component registers under, as Step1Action does with SUBMIT_STEP1, so
 * renaming one means changing it wherever it is registered or called.
 */
package web.amfscp.pos.switching.constants;

public class MVCCommandNames {
	public static final String SUBMIT_POLICY = "/submit_policy";
	public static final String SUBMIT_STEP1 = "/submit_step1";
	public static final String SUBMIT_OTP = "/submit_otp";
	
	public static final String CANCEL = "/cancel";
	public static final String STEP1 = "/step1";
	public static final String STEP2 = "/step2";
	public static final String STEP_SUCCESS = "/success";
	public static final String DRAFT_RESOURCE = "/draft";
	public static final String CAPTCHA = "/captcha";

	public static final String OTP_CHANNEL_RESOURCE = "/otpChannel";
	public static final String SUBMIT_STEP2_RESOURCE = "/submit_step2";
	public static final String RESEND_OTP_RESOURCE = "/resendOtp";
	public static final String VERIFY_OTP_RESOURCE = "/verifyOtp";
	public static final String POLICY_CHECKING_RESOURCE = "/policyChecking";
	
	/**
	 * View paths; a JSP renamed on disk needs the matching change here.
	 */
	public static final String JSP_VIEW = "/view.jsp";
	public static final String JSP_STEP1 = "/step1.jsp";
	public static final String JSP_STEP2 = "/step2.jsp";
	public static final String JSP_OTP = "/otp.jsp";
	public static final String JSP_SUCCESS = "/success.jsp";
	public static final String JSP_REDIRECT = "/redirect.jsp";
}
