/*
 * Portlet name, category and display name; the name is the javax.portlet.name that Step1Action
 * registers against.
 */
package web.amfscp.pos.switching.constants;

public class PosSwitchingWebPortletKeys {

	public static final String AMFSCP_POS_SWITCHING_WEB_PORTLET = "amfscp_pos_switching_web_portlet";
	public static final String CATEGORY = "AMFSCP.Pos";
	public static final String DISPLAY_NAME = "Switching Web";
	
}
