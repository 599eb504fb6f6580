package web.amfscp.pos.switching;

import org.junit.After;

import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

import web.amfscp.pos.switching.util.SwitchingFormUtil;

/**
 * Tests through the portal stand-in: each test is one browser session; the drafts it leaves are
 * removed after it.
 */
abstract class FlowSupport {

	static final long BUDI = 20101;

	@After
	public void removeDrafts() {
		for (long userId : new long[] {BUDI, 20102}) {
			for (Switching s : SwitchingLocalServiceUtil.findBy(userId, null, null, null, 2, -1, -1, null)) {
				SwitchingFormUtil.deleteDraft(null, s.getSwitchingId());
			}
		}
	}

	/**
	 * Opens the policy on a fresh page and lands on step 1.
	 */
	static PortalClient open(String customer, String policyNo) throws Exception {
		PortalClient c = new PortalClient(customer);
		c.page();
		c.actionAndFollow("/submit_policy", "policyNo", policyNo, "redirectUrl", "/group/customer/switching");
		return c;
	}

	/**
	 * Posts step 1 with the funds and allocations given as code, percent, code, percent...
	 */
	static String step1(PortalClient c, long pk, String type, String... funds) throws Exception {
		String[] params = new String[8 + funds.length * 3];
		int i = 0;
		for (String p : new String[] {"allocationTypes", type, "pk", String.valueOf(pk), "redirectUrl",
				"/group/customer/switching?p_p_id=amfscp_pos_switching_web_portlet&p_p_lifecycle=0&"
						+ PortalClient.NS + "mvcRenderCommandName=%2Fstep1&" + PortalClient.NS + "authToken=" + c.authToken}) {
			params[i++] = p;
		}
		for (int f = 0; f < funds.length / 2; f++) {
			params[i++] = "fundCode" + f;
			params[i++] = funds[2 * f];
			params[i++] = "allocation" + f;
			params[i++] = funds[2 * f + 1];
			params[i++] = "fundSelect" + f;
			params[i++] = "true";
		}
		return c.action("/submit_step1", java.util.Arrays.copyOf(params, i));
	}

	static Switching draft(String policyNo) {
		return SwitchingLocalServiceUtil.findBy(BUDI, policyNo, 2);
	}

}
