package web.amfscp.pos.switching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The policy list page and the security checks of every render.
 */
public class PolicyListTest extends FlowSupport {

	private static final String REFUSED = "You do not have permission to access this page.";

	@Test
	public void listsThePoliciesInForceWhosePlanHasTheSwitchingForm() throws Exception {
		String page = new PortalClient("budi").page();
		assertTrue(page.contains("500-000000101") && page.contains("500-000000104") && page.contains("500-000000105"));
		assertFalse("lapsed", page.contains("500-000000102"));
		assertFalse("plan without the form", page.contains("500-000000103"));
		assertTrue(page.contains("p_p_resource_id=%2Fdraft"));
	}

	@Test
	public void devModeListsTheSamplePoliciesFirst() throws Exception {
		String page = new PortalClient("budi", "localhost").page();
		int sample = page.indexOf("500-123456789");
		assertTrue(sample > 0 && sample < page.indexOf("300-123456789") && page.indexOf("300-123456789") < page.indexOf("500-000000101"));
	}

	@Test
	public void refusesAUserWithoutTheCustomerRole() throws Exception {
		String page = new PortalClient("admin").page();
		assertTrue(page.contains(REFUSED));
		assertFalse(page.contains("500-"));
	}

	@Test
	public void refusesANamedRenderWithoutTheAuthTokenAndAParameterWithScript() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		assertTrue(c.body.contains("Step 1"));
		String token = c.authToken;
		c.authToken = "forged";
		assertTrue(c.renderCommand("/step1").contains(REFUSED));
		c.authToken = token;
		assertTrue(c.renderCommand("/step1").contains("Step 1"));
		assertTrue(c.render(c.base + "/group/customer/switching?p_p_id=amfscp_pos_switching_web_portlet&p_p_lifecycle=0&"
				+ PortalClient.NS + "q=" + PortalClient.enc("<script>alert(1)</script>")).contains(REFUSED));
	}

	@Test
	public void aSessionErrorShowsOnceOnTheNextPage() throws Exception {
		PortalClient c = open("budi", "500-000000105");
		assertTrue(c.body.contains("No fund is available for this policy."));
		assertFalse(c.page().contains("No fund is available"));
	}

}
