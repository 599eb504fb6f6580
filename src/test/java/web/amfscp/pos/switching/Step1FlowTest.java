package web.amfscp.pos.switching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.model.SwitchingFund;
import svc.amfscp.pos.switching.service.SwitchingFundLocalServiceUtil;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

import web.amfscp.pos.switching.util.SwitchingFormUtil;

/**
 * Starting a switching, step 1, drafts and cancel.
 */
public class Step1FlowTest extends FlowSupport {

	@Test
	public void policyCheckingRefusesAnotherPolicyWhileAFormIsOpen() throws Exception {
		PortalClient c = new PortalClient("budi");
		c.page();
		assertEquals(200, c.resource("/policyChecking", "policyNo", "500-000000104").getInt("status"));
		c.actionAndFollow("/submit_policy", "policyNo", "500-000000101", "redirectUrl", "/group/customer/switching");
		assertEquals(200, c.resource("/policyChecking", "policyNo", "500-000000101").getInt("status"));
		JSONObject other = c.resource("/policyChecking", "policyNo", "500-000000104");
		assertEquals(500, other.getInt("status"));
		assertEquals(400, other.getInt("code"));
		assertEquals("You have a switching of policy 500-000000101 in progress. Leave it and open this policy?",
				other.getString("errorMessage"));
	}

	@Test
	public void submitPolicyBuildsTheFormAndShowsStep1() throws Exception {
		PortalClient c = open("sari", "500-000000201");
		String page = c.body;
		assertTrue(page.contains("Step 1: fund allocation of policy 500-000000201"));
		assertTrue("current fund", page.contains("XCRP") && page.contains("New Cash Fund Rupiah"));
		assertTrue("only the new-code product funds", page.contains("XERP") && !page.contains("ACRP"));
		assertTrue(page.indexOf("fundCode0\" value=\"XCRP\"") > 0);
		assertTrue(page.contains("You may choose at most 4 funds."));
		assertTrue(page.contains("Switching moves the units you hold"));
		assertTrue(step1(c, 0, "SWITCHING", "XCRP", "40", "XERP", "60").contains("%2Fstep2"));
		Switching s = SwitchingLocalServiceUtil.findBy(20102, "500-000000201", 2);
		assertEquals("Sari Dewi", s.getCustomerName());
		assertEquals("Sukajadi, Sukajadi, Bandung, Jawa Barat - 40162", s.getAddress().substring(2));
	}

	@Test
	public void anotherCustomersPolicyIsNotOpened() throws Exception {
		PortalClient c = open("budi", "500-000000201");
		assertTrue(c.body.contains("You do not have permission to access this page.") && !c.body.contains("Step 1"));
		assertTrue("no form", c.renderCommand("/step1").contains("location.replace"));
	}

	@Test
	public void aPolicyWithoutFundsOrWithAnotherDraftOpenGoesBackToTheList() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		step1(c, 0, "SWITCHING", "ACRP", "100");
		String page = c.actionAndFollow("/submit_policy", "policyNo", "500-000000104", "redirectUrl", "/group/customer/switching");
		assertTrue(page.contains("The switching of policy 500-000000101 is still a draft: finish or cancel it first."));
	}

	@Test
	public void step1RefusesEachInvalidSelection() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		String[][] cases = {
			{"No fund is available for this policy.", "ACRP", "0"},
			{"You may choose at most 4 funds.", "ACRP", "20", "ATRP", "20", "AMRP", "20", "ABRP", "20", "AGRP", "20"},
			{"A fund may be chosen only once.", "ACRP", "50", "ACRP", "50"},
			{"Please enter a value less than or equal to 100.0.", "ACRP", "110"},
			{"The allocations must add up to 100%.", "ACRP", "50", "ATRP", "30"}};
		for (String[] x : cases) {
			String page = c.render(step1(c, 0, "SWITCHING", java.util.Arrays.copyOfRange(x, 1, x.length)));
			assertTrue(x[0], page.contains(x[0]) && page.contains("Step 1"));
		}
		assertNull(draft("500-000000101"));
	}

	@Test
	public void aValidSelectionSavesTheDraftAndGoesToStep2() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		int audits = PortalClient.lines("audit-trail").size();
		String page = c.render(step1(c, 0, "SWITCHING_REDIRECTION", "ACRP", "50", "ATRP", "30", "AMRP", "20"));
		assertTrue(page.contains("Step 2") && page.contains("The draft of policy 500-000000101 is saved. It is kept for 7 days."));
		Switching s = draft("500-000000101");
		assertEquals(2, s.getStatus());
		assertEquals(1, s.getDraftPage());
		assertEquals("SWITCHING_REDIRECTION", s.getAllocationType());
		List<String> funds = SwitchingFundLocalServiceUtil.findBySwitchingId(s.getSwitchingId()).stream()
				.map(f -> f.getFundCode() + "=" + (int) f.getAllocation() + (f.getIsAdditional() ? "+" : ""))
				.sorted().collect(Collectors.toList());
		assertEquals("[ACRP=50, AMRP=20+, ATRP=30]", funds.toString());
		assertTrue(PortalClient.lines("audit-trail").subList(audits, PortalClient.lines("audit-trail").size()).stream()
				.anyMatch(x -> x.contains("\"action\":\"CREATE\"") && x.contains("\"classPK\":\"" + s.getSwitchingId() + "\"")));
		JSONObject drafts = c.resource("/draft");
		assertEquals("500-000000101", drafts.getJSONArray("list").getJSONObject(0).getString("policyNo"));
		assertEquals("SWITCHING_REDIRECTION", drafts.getJSONArray("list").getJSONObject(0).getString("type"));
	}

	@Test
	public void fractionalAllocationsThatAddUpToTheTotalPass() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		assertTrue(c.render(step1(c, 0, "SWITCHING", "ACRP", "1.1", "ATRP", "32.2", "AMRP", "66.7")).contains("Step 2"));
	}

	@Test
	public void saveAsDraftStaysOnStep1AndDraftWithCancelGoesToTheList() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		assertTrue(c.render(step1(c, 0, "SWITCHING", "ACRP", "100")).contains("Step 2"));
		long pk = draft("500-000000101").getSwitchingId();
		c.renderCommand("/step1");
		String draftLocation = c.action("/submit_step1", "allocationTypes", "REDIRECTION", "pk", String.valueOf(pk), "isDraft", "true",
				"fundCode0", "ACRP", "allocation0", "60", "fundCode1", "ATRP", "allocation1", "40", "fundSelect1", "true");
		assertTrue(draftLocation.contains("%2Fstep1"));
		assertTrue(c.render(draftLocation).contains("The draft of policy 500-000000101 is saved."));
		assertEquals("REDIRECTION", draft("500-000000101").getAllocationType());
		String closeLocation = c.action("/submit_step1", "allocationTypes", "REDIRECTION", "pk", String.valueOf(pk), "isDraft", "true",
				"isCancel", "true", "fundCode0", "ACRP", "allocation0", "100");
		assertTrue(c.render(closeLocation).contains("500-000000104"));
		assertNotNull("draft kept", draft("500-000000101"));
		assertEquals(200, c.resource("/policyChecking", "policyNo", "500-000000104").getInt("status"));
	}

	@Test
	public void cancelDeletesTheDraftOrKeepsItToOpenAnotherPolicy() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		step1(c, 0, "SWITCHING", "ACRP", "100");
		long pk = draft("500-000000101").getSwitchingId();
		String next = c.action("/cancel", "newPolicyNo", "500-000000104");
		assertTrue(next.contains("%2Fsubmit_policy") && next.contains("500-000000104"));
		assertNotNull(draft("500-000000101"));
		assertTrue(c.render(next).contains("Step 1: fund allocation of policy 500-000000104"));

		c = open("budi", "500-000000101");
		c.action("/cancel");
		assertNull(draft("500-000000101"));
		assertTrue(SwitchingFundLocalServiceUtil.findBySwitchingId(pk).isEmpty());
		assertTrue(PortalClient.lines("audit-trail").stream().anyMatch(x -> x.contains("\"action\":\"DELETE\"")
				&& x.contains("\"className\":\"Switching\"") && x.contains("\"classPK\":\"" + pk + "\"")));
	}

	@Test
	public void expiredDraftCleanupDeletesAndAuditsAsListener() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		step1(c, 0, "SWITCHING", "ACRP", "100");
		Switching s = draft("500-000000101");
		SwitchingFund fund = SwitchingFundLocalServiceUtil.findBySwitchingId(s.getSwitchingId()).get(0);
		SwitchingFormUtil.deleteDraft(null, s.getSwitchingId());
		assertNull(draft("500-000000101"));
		List<String> audits = PortalClient.lines("audit-trail");
		assertTrue(audits.stream().anyMatch(x -> x.contains("\"portletId\":\"listener\"")
				&& x.contains("\"action\":\"DELETE EXPIRED SWITCHING DRAFT\"") && x.contains("\"classPK\":\"" + fund.getSwitchingFundId() + "\"")));
	}

}
