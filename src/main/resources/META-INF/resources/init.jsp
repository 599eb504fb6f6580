<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://xmlns.jcp.org/portlet_3_0" prefix="portlet" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ page import="api.common.amfscp.exception.CommonException" %>
<%@ page import="com.liferay.portal.kernel.servlet.SessionErrors" %>
<%@ page import="com.liferay.portal.kernel.theme.ThemeDisplay" %>
<%@ page import="com.liferay.portal.kernel.util.WebKeys" %>
<%@ page import="java.util.Map" %>
<%@ page import="web.amfscp.pos.switching.util.SwitchingUtil" %>
<portlet:defineObjects />
<%
ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
String ns = renderResponse.getNamespace();
pageContext.setAttribute("ns", ns);
pageContext.setAttribute("themeDisplay", themeDisplay);
Map<String, String[]> errorArgs = (Map<String, String[]>) request.getAttribute("errorArgs");
for (String errorKey : SessionErrors.keySet(renderRequest)) {
	Object errorValue = SessionErrors.get(renderRequest, errorKey);
	pageContext.setAttribute("errorText", errorKey.equals(CommonException.class.getName()) ? String.valueOf(errorValue) : SwitchingUtil.getMessage(errorKey, errorArgs == null ? null : errorArgs.get(errorKey), locale));
%>
<div class="alert alert-danger"><c:out value="${errorText}" /></div>
<%
}
String successArgs = (String) request.getAttribute("successArgs");
if (successArgs != null) {
	pageContext.setAttribute("successText", SwitchingUtil.getMessage("success-save-draft", successArgs.split(","), locale));
%>
<div class="alert alert-success"><c:out value="${successText}" /></div>
<%
}
%>
