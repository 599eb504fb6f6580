<%@ include file="/init.jsp" %>
<div class="alert alert-danger">${fn:escapeXml(SwitchingUtil.getMessage("you-do-not-have-permission-to-access-this-page", null, locale))}</div>
