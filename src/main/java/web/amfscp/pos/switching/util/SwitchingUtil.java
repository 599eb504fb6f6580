/*
 * Static helpers for a switching portlet: they build portlet URLs, read settings from
 * parameter-maintenance groups, format money and dates, and carry error messages from one request
 * to the next. The URL builders start from a VIEW-mode render or action URL for the current
 * portlet. They add a CSRF auth token and a command name, then cut the host off with
 * bypassSecurityMode, so callers get a path that begins at the private-group friendly URL prefix.
 * The parameter lookups find a group by code, then a parameter inside it, and turn failures into
 * null, an empty list or a default. Errors travel through the application-scoped session attribute
 * fmErrorMessage: sendErrorToSession writes it and renderSessionError reads and clears it.
 */
package web.amfscp.pos.switching.util;

import amfscp.report.generator.api.ReportPdfUtils;
import amfscp.report.generator.dto.PdfContent;

import api.amfs.content.util.ContentUtil;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.DocumentMediaUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.dto.pos.POSFileDto;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletMode;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ActionURL;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;
import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceGroupLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.ParameterMaintenanceLocalServiceUtil;
import svc.amfs.parameter.maintenance.service.persistence.ParameterMaintenancePersistence;
import svc.amfs.parameter.maintenance.service.persistence.ParameterMaintenanceUtil;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.enums.CurrencyEnum;

public class SwitchingUtil {
	private static Log log = LogFactoryUtil.getLog(SwitchingUtil.class);
	/**
	 * isDev checks these entries as substrings of the portal domain, so "local" also matches a
	 * host such as "localhost".
	 */
	private static final String[] DOMAIN_EXCLUDE_LIST = new String[] {"dev", "local", "examplevendor"};
	
	public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
    	return SiteURLUtil.getBasePath(portletRequest, isPrivate);
    }

	/**
	 * Builds a render-phase URL for the portlet shown on the current page, taking the portlet id
	 * from the request's ThemeDisplay. Any failure, such as a missing ThemeDisplay, is logged and
	 * gives null, so callers must check for null.
	 */
	public static PortletURL getDefaultPortletUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = PortletURLFactoryUtil.create(portletRequest,
					themeDisplay.getPortletDisplay().getId(),
					PortletRequest.RENDER_PHASE);
			renderURL.setPortletMode(LiferayPortletMode.VIEW);
			return renderURL;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Unlike the step URLs, this plain VIEW URL gets no authToken. The result is blank when the
	 * URL can't be built or doesn't contain the private-group prefix.
	 */
	public static String getDefaultUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getDefaultPortletUrl(portletRequest);
			if (!Validator.isNotNull(renderURL)) return StringPool.BLANK;
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return StringPool.BLANK;
	}
	
	/**
	 * Each step URL is a token-carrying render URL with mvcRenderCommandName set, which routes the
	 * render to the matching command. Failures give a blank string, never null.
	 */
	public static String getStep1Url(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getRenderUrl(portletRequest);
			if (!Validator.isNotNull(renderURL)) return StringPool.BLANK;
			renderURL.getRenderParameters().setValue("mvcRenderCommandName", "/step1");
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return StringPool.BLANK;
	}
	
	public static String getStep2Url(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getRenderUrl(portletRequest);
			if (!Validator.isNotNull(renderURL)) return StringPool.BLANK;
			renderURL.getRenderParameters().setValue("mvcRenderCommandName", "/step2");
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return StringPool.BLANK;
	}
	
	public static String getSuccessUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL renderURL = getRenderUrl(portletRequest);
			if (!Validator.isNotNull(renderURL)) return StringPool.BLANK;
			renderURL.getRenderParameters().setValue("mvcRenderCommandName", "/success");
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), renderURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return StringPool.BLANK;
	}
	
	/**
	 * The action name and policyNo are set as action parameters on top of the authToken that
	 * getActionUrl already added. A null policyNo is passed through as given.
	 */
	public static String getSubmitPolicyUrl(PortletRequest portletRequest, String policyNo) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			ActionURL actionURL = (ActionURL) getActionUrl(portletRequest);
			if (!Validator.isNotNull(actionURL)) return StringPool.BLANK;
			actionURL.getActionParameters().setValue("javax.portlet.action", "/submit_policy");
			actionURL.getActionParameters().setValue("policyNo", policyNo);
			return bypassSecurityMode(themeDisplay.getPathFriendlyURLPrivateGroup(), actionURL.toString());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return StringPool.BLANK;
	}
	
	/**
	 * The cast to ActionURL relies on the factory returning an ActionURL for ACTION_PHASE. If the
	 * token call or the cast throws, the error is logged and null is returned.
	 */
	public static PortletURL getActionUrl(PortletRequest portletRequest) {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			PortletURL portletURL = PortletURLFactoryUtil.create(portletRequest,
					themeDisplay.getPortletDisplay().getId(),
					PortletRequest.ACTION_PHASE);
			ActionURL actionURL = (ActionURL) portletURL;
			actionURL.setPortletMode(LiferayPortletMode.VIEW);
			String authToken = CSRFValidationUtil.authToken(portletRequest);
			// The earlier setPortletMode call would already have failed on a null URL, so this
			// check only guards the token write.
			if (Validator.isNotNull(actionURL)) {
				actionURL.getActionParameters().setValue("authToken", authToken);
			}
			return actionURL;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Reuses getDefaultPortletUrl, so it gets the same portlet id and VIEW mode, then adds the
	 * authToken as a render parameter.
	 */
	public static PortletURL getRenderUrl(PortletRequest portletRequest) {
		try {
			PortletURL renderURL = getDefaultPortletUrl(portletRequest);
			String authToken = CSRFValidationUtil.authToken(portletRequest);
			if (Validator.isNotNull(renderURL)) {
				renderURL.getRenderParameters().setValue("authToken", authToken);
			}
			return renderURL;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}
	
	public static String bypassSecurityMode(String friendlyURLPrivate, String url) {
		try {
			String[] urlArr = url.split(friendlyURLPrivate);
			// With no match, split returns a one-element array and the method returns blank. When
			// the prefix appears more than once, only the text between the first and second match
			// is kept.
			if (ArrayUtil.isNotEmpty(urlArr) && urlArr.length > 1) {
				String newUrl = friendlyURLPrivate.concat(urlArr[1]);
				return newUrl;
			}
			return StringPool.BLANK;
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return StringPool.BLANK;
	}
	
	public static String getMessage(String key, String[] arguments, Locale locale) {
		// Looks up messages in this portlet's own resource bundle, named by the fixed bundle key.
		return CommonUtil.getMessage(key, arguments, locale, "amfscp_pos_switching_web_portlet");
	}

	/**
	 * Returns every parameter of the group, sorted by id ascending. An unknown group code makes pg
	 * null, and the NullPointerException that follows is caught, so the empty list is returned.
	 */
	public static List<ParameterMaintenance> getListParameter(String groupCode) {
		List<ParameterMaintenance> list = new ArrayList<>();
		try {			
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(groupCode);
			ParameterMaintenancePersistence p = ParameterMaintenanceUtil.getPersistence();
			Class<?> clazz = p.getClass();
			// The dynamic query is built with the class loader of the persistence implementation,
			// so the ParameterMaintenance model class is resolved from the service module that
			// owns it.
			ClassLoader classLoader = clazz.getClassLoader();
			DynamicQuery dq = DynamicQueryFactoryUtil.forClass(ParameterMaintenance.class, classLoader);
			dq.add(RestrictionsFactoryUtil.eq("parameterMaintenanceGroupId", pg.getParameterMaintenanceGroupId()));
			dq.addOrder(OrderFactoryUtil.asc("parameterMaintenanceId"));
			list = ParameterMaintenanceLocalServiceUtil.dynamicQuery(dq);
		} catch (Exception e) {
			log.error("Error while fetch list switching parameter: " + e.getMessage(), e);
		}
		return list;
	}
	
	/**
	 * With a locale, the localized name is returned; with a null locale, the name's current value
	 * is returned. A missing group or any lookup failure gives null.
	 */
	public static String getParamName(String groupCode, String paramCode, java.util.Locale locale) {
		try {
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(groupCode);
			ParameterMaintenance pr = ParameterMaintenanceLocalServiceUtil.findByCode(pg.getParameterMaintenanceGroupId(), pg.getGroupId(), paramCode);
			if (pr == null) return null;
			if (locale != null) {
				return pr.getParamName(locale);
			}
			return pr.getParamNameCurrentValue();
		} catch (Exception e) {
			log.error("Error while getParamName: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Builds a string of length digits, each picked uniformly from 0-9 by a strong SecureRandom.
	 * For example, length 6 can give "048213". A length of zero or less gives "".
	 * getInstanceStrong can block while it waits for entropy, and it throws
	 * NoSuchAlgorithmException when no strong source is configured.
	 */
	public static String generateOTP(int length) throws NoSuchAlgorithmException {
		String otp = "";
		String numbers = "0123456789";
        Random rndm_method = SecureRandom.getInstanceStrong();

        for (int i = 0; i < length; i++) {
            otp += numbers.charAt(rndm_method.nextInt(numbers.length()));
        }
		return otp;
	}
	
	/**
	 * Reads SMS_FORMAT from the SMS_CUST_PORTAL group. The format text comes from the parameter's
	 * localized name for languageId, but only when its value is non-empty. Otherwise, and on any
	 * error (a null value included), the result is "".
	 */
	public static String getSmsFormatMessage(String languageId) {
		String formatMessage = "";
		try {
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("SMS_CUST_PORTAL");
			if (pg != null) {
				ParameterMaintenance param = ParameterMaintenanceLocalServiceUtil.findByCode(pg.getPrimaryKey(), pg.getGroupId(), "SMS_FORMAT");
				if (param != null && !param.getParamValue().equals("")) {
					formatMessage = param.getParamName(languageId);
				}
			}
		} catch (Exception e) {
			log.error("Error while get sms format parameter: " + e.getMessage(), e);
		}
		return formatMessage;
	}
	
	/**
	 * All three overloads store the message under the same application-scoped key, so a later
	 * render in any portlet of the application can read it. A second call before it is read
	 * overwrites the first message.
	 */
	public static void sendErrorToSession(ActionRequest actionRequest, String errorMessage) {
		PortletSession psession = actionRequest.getPortletSession();
		psession.setAttribute("fmErrorMessage", errorMessage, PortletSession.APPLICATION_SCOPE);
	}
	
	public static void sendErrorToSession(RenderRequest renderRequest, String errorMessage) {
		PortletSession psession = renderRequest.getPortletSession();
		psession.setAttribute("fmErrorMessage", errorMessage, PortletSession.APPLICATION_SCOPE);
	}
	
	public static void sendErrorToSession(PortletRequest request, String errorMessage) {
		PortletSession psession = request.getPortletSession();
		psession.setAttribute("fmErrorMessage", errorMessage, PortletSession.APPLICATION_SCOPE);
	}
	
	/**
	 * The message is stored first so that the default view picks it up through renderSessionError
	 * after the redirect. If the default URL can't be built, sendRedirect is given a blank string.
	 */
	public static void redirectErrorToDefault(ActionRequest actionRequest, ActionResponse actionResponse, String errorMessage) throws Exception {
		if (Validator.isNotNull(errorMessage)) {
			sendErrorToSession(actionRequest, errorMessage);
		}
		String redirectUrl = getDefaultUrl(actionRequest);
		actionResponse.sendRedirect(redirectUrl);
	}
	
	/**
	 * A render request can't redirect, so the target URL is put in the redirectUrl request
	 * attribute for the view to act on.
	 */
	public static void redirectErrorToDefault(RenderRequest renderRequest, String errorMessage) {
		if (Validator.isNotNull(errorMessage)) {
			sendErrorToSession(renderRequest, errorMessage);
		}
		String redirectUrl = getDefaultUrl(renderRequest);
		renderRequest.setAttribute("redirectUrl", redirectUrl);
	}
	
	/**
	 * The article is looked up by URL title in the current scope group. A missing article or any
	 * extraction failure is logged and gives a blank string.
	 */
	public static String getWebContentByTitle(String urlTitle, ThemeDisplay themeDisplay) {
		String content = StringPool.BLANK;
		try {
			JournalArticle ja = JournalArticleLocalServiceUtil.getArticleByUrlTitle(
				themeDisplay.getScopeGroupId(), urlTitle);
	
			content = ContentUtil.getWebContentVal(ja.getContent(), 1, "content", themeDisplay);
		} catch (Exception e) {
			log.error("Error while get content " + urlTitle + ": " + e.getMessage(), e);
		}
		return content;
	}
	
	/**
	 * Builds a PDF from three fixed entries (a title, a horizontal row and a vertical row)
	 * numbered 0, 1 and 2 in the order they are added. The input-stream list passed to
	 * createPdfFile is empty.
	 */
	public static File generateDipcadFile(SwitchingDto dto) {
		List<InputStream> stream = new ArrayList<>();
		List<PdfContent> contents = new ArrayList<>();
		int number = 0;
		contents.add(new PdfContent(number, "INI JUDUL", StringPool.BLANK, PdfContent.TYPE_TITLE));
		number ++;
		contents.add(new PdfContent(number, "Ini Horizontal", "Value Horizontal", PdfContent.TYPE_ALIGN_HORIZONTAL));
		number ++;
		contents.add(new PdfContent(number, "Ini Vertikal value?", "Ya", PdfContent.TYPE_ALIGN_VERTICAL));
		return ReportPdfUtils.createPdfFile(contents, stream);
	}
	
	/**
	 * Adds an underscore and the current epoch milliseconds before the extension. Example:
	 * "report.pdf" gives "report_<millis>.pdf" and "report" gives "report_<millis>". ".env" keeps
	 * its name whole, because a dot at position 0 isn't treated as an extension, and gives
	 * ".env_<millis>". Null or blank input is returned unchanged.
	 */
	public static String getTimemilisFileName(String fileName) {
		if (Validator.isNotNull(fileName)) {
			String extension = FileUtil.getExtension(fileName);
			String actualFileName = getActualFileName(fileName);
			return actualFileName.concat(StringPool.UNDERLINE).concat(String.valueOf(System.currentTimeMillis()))
					.concat(actualFileName.equals(fileName) ? StringPool.BLANK : StringPool.PERIOD.concat(extension));
		}
		return fileName;
	}
	
	/**
	 * Cuts at the last dot only when it is past the first character, so "a.b.c" gives "a.b" and
	 * ".env" stays ".env". Null input throws.
	 */
	public static String getActualFileName(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos > 0) {
			return fileName.substring(0, pos);
		}
		return fileName;
	}
	
	/**
	 * Moves a message left by an earlier request into SessionErrors for this render. It also hides
	 * the portal's default error banner, then removes the attribute so the message shows only
	 * once.
	 */
	public static void renderSessionError(RenderRequest renderRequest) {
		//Dari Action Ada Error ?
		PortletSession psession = renderRequest.getPortletSession();
		Object regErrMsgObj = psession.getAttribute("fmErrorMessage", PortletSession.APPLICATION_SCOPE);
		if (regErrMsgObj != null) {
			String regErrMsg = regErrMsgObj.toString();
			SessionErrors.add(renderRequest, regErrMsg);
			SessionMessages.add(renderRequest, PortalUtil.getPortletId(renderRequest) + SessionMessages.KEY_SUFFIX_HIDE_DEFAULT_ERROR_MESSAGE);
			psession.removeAttribute("fmErrorMessage", PortletSession.APPLICATION_SCOPE);
		}
	}
	
	/**
	 * Reads OTP_FIRST_TIMEOUT or OTP_TIMEOUT from POS_SETTINGS. The default is 1 and is kept when
	 * the value is missing or isn't an integer, because the parse error is swallowed.
	 */
	public static int getOtpExpiredTime(boolean isFirstTime) {
		int expiredTimeout = 1;
		try {
			String otpExpVal = getPosSettingsParamValue(isFirstTime 
				? "OTP_FIRST_TIMEOUT" : "OTP_TIMEOUT");
			if (Validator.isNotNull(otpExpVal)) {
				expiredTimeout = Integer.valueOf(otpExpVal);
			}
		} catch (Exception e) {}
		return expiredTimeout;
	}
	
	public static String getPosSettingsParamValue(String paramCode) {
		return getParamValue("POS_SETTINGS", paramCode);
	}
	
	/**
	 * The typed POS_SETTINGS readers return 0 when the value is missing. A value that doesn't
	 * parse throws NumberFormatException to the caller, since nothing catches it here.
	 */
	public static int getPosSettingsParamIntValue(String paramCode) {
		String val = getParamValue("POS_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Integer.valueOf(val) : 0;
	}
	
	public static long getPosSettingsParamLongValue(String paramCode) {
		String val = getParamValue("POS_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Long.valueOf(val) : 0;
	}
	
	public static double getPosSettingsParamDoubleValue(String paramCode) {
		String val = getParamValue("POS_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Double.valueOf(val) : 0;
	}
	
	public static String getSettingsParamValue(String paramCode) {
		return getParamValue("TOPUP_SETTINGS", paramCode);
	}
	
	/**
	 * Same typed readers as above, but over the TOPUP_SETTINGS group.
	 */
	public static int getSettingsParamIntValue(String paramCode) {
		String val = getParamValue("TOPUP_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Integer.valueOf(val) : 0;
	}
	
	public static long getSettingsParamLongValue(String paramCode) {
		String val = getParamValue("TOPUP_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Long.valueOf(val) : 0;
	}
	
	public static double getSettingsParamDoubleValue(String paramCode) {
		String val = getParamValue("TOPUP_SETTINGS", paramCode);
		return Validator.isNotNull(val) ? Double.valueOf(val) : 0;
	}
	
	/**
	 * When several parameters share the code, the first one the service returns wins. A missing
	 * group, no match or any error gives null.
	 */
	public static String getParamValue(String groupCode, String paramCode) {
		try {
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode(groupCode);
			List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil.findByParameterMaintenanceGroupIdAndParamCode(
				pg.getParameterMaintenanceGroupId(), paramCode);
			if (!ListUtil.isNotEmpty(list)) return null;
			return list.get(0).getParamValue();
		} catch (Exception e) {
			log.error("Error while getParamValue: " + e.getMessage(), e);
			return null;
		}
	}
	
	public static List<ParameterMaintenance> getPaymentNotes(long groupId) {
		List<ParameterMaintenance> list = new ArrayList<ParameterMaintenance>();
		try{
			// -1 for both start and end is Liferay's all-positions value, so every note is
			// returned, sorted by paramCode.
			list = ParameterMaintenanceLocalServiceUtil.getParameters(
			-1, -1, OrderFactoryUtil.asc("paramCode"), "NOTE_SWITCHING_PAY_OPT", groupId);
		}catch(Exception e){
			log.error("Error while fetch list topup payment notes: " +e.getMessage(), e);
		}
		return list;
	}
	
	public static List<ParameterMaintenanceGroup> getPaymentOptions(long groupId) {
		List<ParameterMaintenanceGroup> list = new ArrayList<ParameterMaintenanceGroup>();
		try{
			// Same unpaged fetch for option groups, sorted by groupCode. Any error leaves the list
			// empty.
			list = ParameterMaintenanceGroupLocalServiceUtil.getParameterGroups(
			-1, -1, OrderFactoryUtil.asc("groupCode"),"SWITCHING_PAY_OPT", groupId);
		}catch(Exception e){
			log.error("Error while fetch list topup payment options: " +e.getMessage(), e);
		}
		return list;
	}
	
	/**
	 * Only the USD key chooses USD formatting. Every other currency code, unknown ones included,
	 * is formatted as rupiah. A null currency throws.
	 */
	public static String toKursString(String currency, double val) throws Exception {
		if (currency.equals(CurrencyEnum.USD.getKey())) {
			return toKursUSDString(val);
		}
		return toKursIndoString(val);
	}
	
	public static String toKursString(String currency, double val, boolean showCurrency, java.util.Locale locale) {
		if (currency.equals(CurrencyEnum.USD.getKey())) {
			return toKursUSDString(val, showCurrency);
		}
		return toKursIndoString(val, showCurrency, locale);
	}
	
	/**
	 * Starts from the default locale's currency pattern, blanks the symbol and sets ',' as the
	 * decimal separator and '.' as the grouping separator. With a pattern such as ¤#,##0.00,
	 * 1234567.5 becomes "1.234.567,50". How negative values and other symbols look still follows
	 * the default locale.
	 */
	public static String toKursIndoString(double val) throws Exception {
		String text = "";
		DecimalFormat kursIndonesia = (DecimalFormat)DecimalFormat.getCurrencyInstance();
		DecimalFormatSymbols formatRp = new DecimalFormatSymbols();

		formatRp.setCurrencySymbol("");
		formatRp.setMonetaryDecimalSeparator(',');
		formatRp.setGroupingSeparator('.');
		
		kursIndonesia.setDecimalFormatSymbols(formatRp);
		text = kursIndonesia.format(val);
		kursIndonesia = null;
		formatRp = null;
		return text;
	}
	
	public static String toKursIndoString(double val, boolean showCurrency, java.util.Locale locale) {
		String text = StringPool.BLANK;
		
		String prefix = CurrencyEnum.IDR.getPrefix();
		// The check is a substring test against "en", so tags such as "en-US" also switch the
		// prefix to the IDR constant's string form.
		if (locale != null && locale.toLanguageTag().contains(java.util.Locale.ENGLISH.toLanguageTag())) {
			prefix = CurrencyEnum.IDR.toString();
		}
		prefix = prefix.concat(StringPool.SPACE);
		
		try {
			DecimalFormat kursIndonesia = (DecimalFormat)DecimalFormat.getCurrencyInstance();
			DecimalFormatSymbols formatRp = new DecimalFormatSymbols();

			if (showCurrency) {
				formatRp.setCurrencySymbol(prefix);
			} else {
				formatRp.setCurrencySymbol("");
			}
			formatRp.setMonetaryDecimalSeparator(',');
			formatRp.setGroupingSeparator('.');
			
			kursIndonesia.setDecimalFormatSymbols(formatRp);
			text = kursIndonesia.format(val);
			kursIndonesia = null;
			formatRp = null;
		} catch (Exception e) {
			// On failure the fallback adds " 0.0" after a prefix that already ends in a space, so
			// the result has two spaces.
			text = showCurrency ? prefix.concat(" 0.0") : "0.0";
		}
		return text;
	}
	
	/**
	 * Zero, negative and NaN values give "0.0". Positive values get exactly four decimals, so 1.5
	 * gives "1.5000", with the decimal mark taken from the default locale.
	 */
	public static String formatDouble(double val) {
		String text = "0.0";
		try{
			if(val > 0.0) {
				DecimalFormat df = new DecimalFormat("0.0000");
				text = df.format(val);
				df = null;
			}
		}catch(Exception e){
			
		}
		return text;
	}
	
	/**
	 * Uses the same symbols as toKursIndoString, so USD amounts also come out as "1.234.567,50"
	 * with no currency symbol.
	 */
	public static String toKursUSDString(double val) throws Exception {
		String text = "";
		DecimalFormat kursUS = (DecimalFormat)DecimalFormat.getCurrencyInstance();
		DecimalFormatSymbols formatRp = new DecimalFormatSymbols();

		formatRp.setCurrencySymbol("");
		formatRp.setMonetaryDecimalSeparator(',');
		formatRp.setGroupingSeparator('.');
		
		kursUS.setDecimalFormatSymbols(formatRp);
		text = kursUS.format(val);
		kursUS = null;
		formatRp = null;
		return text;
	}
	
	/**
	 * When showCurrency is true, the USD prefix plus a space stands in the place of the currency
	 * sign in the locale's pattern.
	 */
	public static String toKursUSDString(double val, boolean showCurrency) {
		String text = StringPool.BLANK;
		
		String prefix = CurrencyEnum.USD.getPrefix().concat(StringPool.SPACE);
		
		try {
			DecimalFormat kursUS = (DecimalFormat)DecimalFormat.getCurrencyInstance();
			DecimalFormatSymbols formatRp = new DecimalFormatSymbols();
			
			if (showCurrency) {
				formatRp.setCurrencySymbol(prefix);
			} else {
				formatRp.setCurrencySymbol("");
			}
			formatRp.setMonetaryDecimalSeparator(',');
			formatRp.setGroupingSeparator('.');
			
			kursUS.setDecimalFormatSymbols(formatRp);
			text = kursUS.format(val);
			kursUS = null;
			formatRp = null;
		} catch (Exception e) {
			text = showCurrency ? prefix.concat(" 0.0") : "0.0";
		}
		return text;
	}
	
	/**
	 * A null date is replaced by the current time, so this method never returns null, unlike
	 * formatDate.
	 */
	public static String toReportFormatDate(Date date) throws Exception {
		if (date == null) date = new Date();
		return formatDate(date, "yyyyMMddHHmmss", null);
	}
	
	/**
	 * A null date gives null. A new SimpleDateFormat is made on each call because the class isn't
	 * thread-safe.
	 */
	public static String formatDate(Date date, String pattern, java.util.Locale locale) throws Exception {
		String text = null;
		if(Validator.isNotNull(date)) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);
			text = dateFormatter.format(date);
			dateFormatter = null;
		}
		return text;
	}
	
	public static Date parseDob(String text) throws Exception {
		//dd/MM/yyyy
		return parseDate(text, "dd/MM/yyyy");
	}
	
	public static Date parseOldFormatDate(String text) throws Exception {
		//yyyyMMdd
		return parseDate(text, "yyyyMMdd");
	}
	
	public static Date parseNewFormatDate(String text) throws Exception {
		//dd MMM yyyy
		return parseDate(text, "dd MMM yyyy");
	}
	
	/**
	 * Null or blank text gives null. Parsing is lenient by default, and ParseException is thrown
	 * when the start of the text doesn't match the pattern.
	 */
	public static Date parseDate(String text, String pattern) throws Exception {
		Date date = null;
		if(Validator.isNotNull(text)) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);
			date = dateFormatter.parse(text);
			dateFormatter = null;
		}
		return date;
	}
	
	public static String formatDob(Date date) throws Exception {
		//dd/MM/yyyy
		return formatDate(date, "dd/MM/yyyy", null);
	}
	
	public static String toOldFormatDate(Date date) throws Exception {
		//yyyyMMdd
		return formatDate(date, "yyyyMMdd", null);
	}
	
	public static String toNewFormatDate(Date date) throws Exception {
		//dd MMM yyyy
		return formatDate(date, "dd MMM yyyy", null);
	}
	
	/**
	 * Takes the first character of the first fund's code and returns it only if it is listed in
	 * NEW_CODE_FUND_LIST. An empty list or an unlisted character gives null, and an empty fund
	 * code throws.
	 */
	public static String getNewCodeFund(List<FundDto> currentFunds) {
		if (ListUtil.isNotEmpty(currentFunds)) {
			String newCodeFund = currentFunds.get(0).getFundCode().substring(0, 1);
			
			if (Arrays.stream(PosSwitchingConstant.NEW_CODE_FUND_LIST).anyMatch(newCodeFund::equals)) {
				return newCodeFund;
			}
		}
		return null;
	}
	
	/**
	 * Reads the FUND_<planCD> group and keeps parameters whose description contains the currency
	 * text. An empty group gives null, while a group with no matches gives an empty list. A null
	 * description throws inside the stream, is caught, and also gives null.
	 */
	public static List<ParameterMaintenance> getFunds(String planCD, String currency) {
		try{
			log.info("switching, planCD: " + planCD);
			String groupCode = "FUND_".concat(planCD);
			List<ParameterMaintenance> list = getListParameter(groupCode);
			if (!ListUtil.isNotEmpty(list)) return null;
			List<ParameterMaintenance> matchedList = list.stream()
				.filter(x -> x.getDescription().contains(currency)).collect(Collectors.toList());
			return matchedList;
		}catch(Exception e){
			log.error("Error while fetch list product funds: " +e.getMessage(), e);
		}
		return null;
	}
	
	public static ParameterMaintenance getParamWorkType(String paramCode) {
		try {
			ParameterMaintenanceGroup pg = ParameterMaintenanceGroupLocalServiceUtil.findByCode("POS_WORK_TYPE");
			List<ParameterMaintenance> list = ParameterMaintenanceLocalServiceUtil.findByParameterMaintenanceGroupIdAndParamCode(
				pg.getParameterMaintenanceGroupId(), paramCode);
			if (!ListUtil.isNotEmpty(list)) return null;
			return list.get(0);
		} catch (Exception e) {
			log.error("Error while getParamWorkType: " + e.getMessage(), e);
			return null;
		}
	}
	
	public static String getDocumentTitle(String paramCode) {
		return getParamValue("POS_DOCUMENT_TYPE", paramCode);
	}
	
	/**
	 * Encodes the file to raw Base64 first, then builds the DTO through the string overload.
	 */
	public static POSFileDto createPOSFileDto(String code, String fileName, String mimeType, File file) {
		String base64 = DocumentMediaUtil.convertToBase64Raw(file);
		return createPOSFileDto(code, fileName, mimeType, base64);
	}
	
	/**
	 * The title is the POS_DOCUMENT_TYPE value for the code. mimeType is used as the extension, so
	 * "pdf" becomes ".pdf", and fileName loses its own extension through getActualFileName.
	 */
	public static POSFileDto createPOSFileDto(String code, String fileName, String mimeType, String base64Raw) {
		String documentTitle = getDocumentTitle(code);
		String actualFileName = getActualFileName(fileName);
		String fmtExtension = StringPool.PERIOD.concat(mimeType);
		return new POSFileDto(code, documentTitle, actualFileName, fmtExtension, base64Raw);
	}
	
	/**
	 * The match ignores case, so "[disabled]" anywhere in the description counts. A null
	 * description throws.
	 */
	public static boolean isDisabled(String description) {
		return description.toUpperCase().contains("[DISABLED]");
	}
	
	/**
	 * A fund not marked disabled is always shown. A disabled one is shown only if the first owned
	 * fund has both an original allocation and a balance above 0. For example, allocation 10 with
	 * balance 0 hides it.
	 */
	public static boolean isFundShow(List<FundDto> matchesOwnedFunds, String fundDescription) {
		boolean isDisabled = isDisabled(fundDescription);
		boolean isShowDisabled = false;
		if (ListUtil.isNotEmpty(matchesOwnedFunds)) {
			FundDto currFund = matchesOwnedFunds.get(0);
			isShowDisabled = (isDisabled) && (currFund.getOrigAllocation() > 0) && (currFund.getBalance() > 0);
		}
		return !isDisabled || isShowDisabled;
	}
	
	/**
	 * Returns true when the portal domain contains any entry of DOMAIN_EXCLUDE_LIST. Any failure,
	 * such as a missing ThemeDisplay, is swallowed and gives false.
	 */
	public static boolean isDev(PortletRequest request) {
		try {
			log.info("check is dev");
			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
			String domain = HttpUtil.getDomain(themeDisplay.getPortalURL());
			if (Arrays.stream(DOMAIN_EXCLUDE_LIST).anyMatch(domain::contains)) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
	
}
