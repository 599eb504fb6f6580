package svc.amfscp.audittrail.service;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

import org.json.JSONObject;

import portal.stub.StubData;

import svc.amfscp.audittrail.dto.AuditTrailDto;

/**
 * Stand-in for the maker's audit trail: each record, with who made the change, where, and the
 * changed model's values, goes to the outbox file audit-trail.log (and the console).
 */
public class AuditTrailLocalServiceUtil {

	public static void saveAuditTrail(PortletRequest request, String className, String classPK, Object model,
			String action) {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		save(themeDisplay.getCompanyId(), themeDisplay.getScopeGroupId(), themeDisplay.getUserId(),
				PortalUtil.getPortletId(request), className, classPK, model, action);
	}

	public static void saveAuditTrail(AuditTrailDto dto, String className, String classPK, Object model,
			String action) {
		save(dto.getCompanyId(), dto.getGroupId(), 0, dto.getPortletId(), className, classPK, model, action);
	}

	private static void save(long companyId, long groupId, long userId, String portletId, String className,
			String classPK, Object model, String action) {
		StubData.send("audit-trail", new JSONObject().put("companyId", companyId).put("groupId", groupId)
				.put("userId", userId).put("portletId", portletId).put("className", className).put("classPK", classPK)
				.put("action", action).put("model", new JSONObject(model)).toString());
	}

}
