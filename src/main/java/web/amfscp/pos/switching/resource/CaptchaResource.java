package web.amfscp.pos.switching.resource;

import com.liferay.portal.kernel.captcha.CaptchaUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Resource command serving "/captcha": the captcha image that Step2Resource checks.
 */
@Component(immediate = true, property = { "javax.portlet.name=amfscp_pos_switching_web_portlet",
		"mvc.command.name=/captcha" }, service = MVCResourceCommand.class)
public class CaptchaResource implements MVCResourceCommand {

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		try {
			CaptchaUtil.serveImage(resourceRequest, resourceResponse);
		} catch (Exception e) {
			throw new PortletException(e);
		}
		return false;
	}

}
