/*
 * Tests the steps after step 2: choosing an OTP channel, resending, verifying the code, the
 * submission to the POS service, the success page, dev mode and re-upload. Sent codes and
 * submissions are read back as JSON lines through PortalClient.lines and lastLine under "otp" and
 * "pos-submission". Tests compare line counts before and after a call to prove that nothing was
 * sent. atOtp reuses the Step2FlowTest helpers, so the draft is at the OTP stage with one W9
 * stored.
 */
package web.amfscp.pos.switching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.registry.RegistryUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;

import portal.host.PortalHost;

import svc.amfscp.pos.switching.model.Switching;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.util.SwitchingReuploadUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

/**
 * The OTP, the submission to the POS service, the success page, dev mode and re-upload.
 */
public class SubmitFlowTest extends FlowSupport {

	/**
	 * Policy 101 of budi through step 2 with a W-9 for the United States.
	 */
	static PortalClient atOtp() throws Exception {
		PortalClient c = Step2FlowTest.atStep2();
		assertEquals(200, c.multipart("/submit_step2", Step2FlowTest.form(c, "US", "truf", "W9", Step2FlowTest.file("w9.pdf", 10))).getInt("status"));
		return c;
	}

	/**
	 * Reads the newest sent code from the last "otp" line.
	 */
	static String otp() throws Exception {
		String line = PortalClient.lastLine("otp");
		return new JSONObject(line).getString("otp");
	}

	/**
	 * The array holds six name/value pairs, otpCode1 to otpCode6, one digit each: "123456" gives
	 * otpCode1=1 … otpCode6=6. A code shorter than six characters throws.
	 */
	static JSONObject verify(PortalClient c, String code) throws Exception {
		String[] params = new String[12];
		for (int i = 0; i < 6; i++) {
			params[2 * i] = "otpCode" + (i + 1);
			params[2 * i + 1] = code.substring(i, i + 1);
		}
		return c.resource("/verifyOtp", params);
	}

	static String text(InputStream in) throws Exception {
		try (PDDocument pdf = PDDocument.load(in)) {
			return new PDFTextStripper().getText(pdf);
		}
	}

	@Test
	public void otpChannelSendsACodeAndRefusesAnotherBeforeItsTimeout() throws Exception {
		PortalClient c = atOtp();
		assertEquals(200, c.resource("/otpChannel", "channel", "EMAIL").getInt("status"));
		JSONObject sent = new JSONObject(PortalClient.lastLine("otp"));
		assertEquals("EMAIL", sent.getString("channel"));
		assertEquals("budi@example.com", sent.getString("to"));
		assertEquals("SWITCHING", sent.getString("workType"));
		// Within the first code's timeout, a send on another channel is refused with 500.
		JSONObject again = c.resource("/otpChannel", "channel", "SMS");
		assertEquals(500, again.getInt("status"));
		assertEquals("The code could not be sent.", again.getString("errorMessage"));
	}

	@Test
	public void theOTPServiceMessageReachesThePage() throws Exception {
		PortalClient c = atOtp();
		assertEquals("Unknown OTP channel FAX", c.resource("/otpChannel", "channel", "FAX").getString("errorMessage"));
	}

	@Test
	public void resendSendsANewCodeOnTheSameChannelAfterTheFirstTimeout() throws Exception {
		PortalClient c = atOtp();
		c.resource("/otpChannel", "channel", "SMS");
		String first = otp();
		assertEquals(500, c.resource("/resendOtp").getInt("status"));
		// Waits 61 seconds so the resend falls after the first timeout; this makes the test slow.
		Thread.sleep(61000);
		assertEquals(200, c.resource("/resendOtp").getInt("status"));
		JSONObject sent = new JSONObject(PortalClient.lastLine("otp"));
		assertEquals("SMS", sent.getString("channel"));
		assertEquals("081200000101", sent.getString("to"));
		// If the resent code happens to equal the first, 000000 is sent instead, so the check does
		// not use the code just sent.
		assertEquals("the first code is no longer valid", "The code is not valid.", verify(c, first.equals(otp()) ? "000000" : first).getString("errorMessage"));
	}

	@Test
	public void aWrongCodeSubmitsNothingAndTheRightOneSubmitsToThePOSService() throws Exception {
		PortalClient c = atOtp();
		long pk = draft("500-000000101").getSwitchingId();
		c.resource("/otpChannel", "channel", "SMS");
		String code = otp();
		int submissions = PortalClient.lines("pos-submission").size();
		// The wrong code is picked to differ from the real one.
		JSONObject wrong = verify(c, code.equals("123456") ? "654321" : "123456");
		assertEquals("The code is not valid.", wrong.getString("errorMessage"));
		assertEquals(submissions, PortalClient.lines("pos-submission").size());

		// This resend's result is not checked. The resend test shows that one sent within the
		// timeout is refused, and the code read before is accepted just after.
		c.resource("/resendOtp");
		JSONObject ok = verify(c, code);
		assertEquals(200, ok.getInt("status"));
		JSONObject submitted = new JSONObject(PortalClient.lastLine("pos-submission"));
		assertEquals("500-000000101", submitted.getString("policyNo"));
		assertEquals("[ACRP=50, ATRP=50]", submitted.getString("newFunds"));
		// oldFunds holds the allocation before the switch, newFunds the 50/50 split chosen in step
		// 1.
		assertEquals("[ACRP=60, ATRP=40]", submitted.getString("oldFunds"));
		assertEquals("POS_SWITCHING", submitted.getString("workType"));
		assertEquals("United States", submitted.getString("taxCountry"));
		// Besides the W9, stored under a changed name that starts with w9_, the files also list
		// the generated DIPCAD document.
		assertTrue(submitted.getString("files").contains("W9|Form W-9|w9_") && submitted.getString("files").contains("DIPCAD|"));
		assertEquals(false, submitted.getBoolean("reupload"));

		Switching s = SwitchingLocalServiceUtil.getSwitching(pk);
		// After submission the record has status 1 and a ticket number starting SWT2, and its
		// DIPCAD PDF lists the policy, the funds and the tax answers.
		assertEquals(1, s.getStatus());
		assertTrue(s.getTicketNo().startsWith("SWT2"));
		String dipcad = text(DLAppLocalServiceUtil.getFileEntry(s.getDipcadFileId()).getContentStream());
		assertTrue(dipcad, dipcad.contains("Policy number: 500-000000101") && dipcad.contains("Name: Budi Santoso")
				&& dipcad.contains("ACRP | CASH FUND RUPIAH | 60%") && dipcad.contains("ATRP | Equity Fund Rupiah | 50%")
				&& dipcad.contains("Form W-9: Yes") && dipcad.contains("TIN: 123456789") && dipcad.contains("I confirm that the data"));

		String page = c.render(ok.getString("url"));
		assertTrue(page.contains("switching[500-000000101]"));
		// After success the step 1 page redirects, and the next page shows that no switching is in
		// progress.
		assertTrue("the form is cleared", c.renderCommand("/step1").contains("location.replace"));
		assertTrue(c.page().contains("There is no switching in progress: please choose a policy."));
	}

	@Test
	public void successWithoutASentRequestGoesBackWithTheError() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		String page = c.renderCommand("/success");
		assertTrue(page.contains("location.replace") && !page.contains("switching[500"));
		assertTrue(c.page().contains("There is no sent request to show."));
	}

	@Test
	public void devModeRunsOnTheSamplePolicyWithoutTheServices() throws Exception {
		// Host localhost runs dev mode on the sample policy 500-123456789, as the test name says.
		PortalClient c = new PortalClient("budi", "localhost");
		c.page();
		String step1 = c.actionAndFollow("/submit_policy", "policyNo", "500-123456789", "redirectUrl", "/group/customer/switching");
		assertTrue(step1.contains("Step 1: fund allocation of policy 500-123456789") && step1.contains("ACRP") && step1.contains("ATRP"));
		c.render(step1(c, 0, "REDIRECTION", "ACRP", "30", "ATRP", "70"));
		// The step 2 form is built by hand, with no tax documents and no foreign tax report.
		Map<String, Object> f = new HashMap<>();
		f.put("pk", SwitchingLocalServiceUtil.findBy(BUDI, "500-123456789", 2).getSwitchingId());
		f.put("foreignTaxReport", "false");
		f.put("agreeTermAndCondition", "true");
		f.put("captchaText", c.captcha());
		assertEquals(200, c.multipart("/submit_step2", f).getInt("status"));
		// The counts are taken before the OTP step. In dev mode no OTP or POS submission line is
		// added, and 111111 is accepted.
		int otps = PortalClient.lines("otp").size();
		int submissions = PortalClient.lines("pos-submission").size();
		assertEquals(200, c.resource("/otpChannel", "channel", "SMS").getInt("status"));
		JSONObject ok = verify(c, "111111");
		assertEquals(200, ok.getInt("status"));
		assertEquals(otps, PortalClient.lines("otp").size());
		assertEquals(submissions, PortalClient.lines("pos-submission").size());
		assertTrue(c.render(ok.getString("url")).contains("switching[500-123456789]"));
		assertEquals(1, SwitchingLocalServiceUtil.findBy(BUDI, "500-123456789", null, null, 1, -1, -1, null).size());
	}

	@Test
	public void reuploadReplacesTheTaxDocumentsAndResubmits() throws Exception {
		PortalClient c = atOtp();
		long pk = draft("500-000000101").getSwitchingId();
		c.resource("/otpChannel", "channel", "SMS");
		assertEquals(200, verify(c, otp()).getInt("status"));
		Map<String, Object> props = new HashMap<>();
		props.put("javax.portlet.name", PortalHost.PORTLET_ID);
		props.put("mvc.command.name", "/test/reupload");
		// Registers a resource command for the test portlet under /test/reupload, so
		// reuploadSwitching runs on a real request. Success prints status 200 and the policy
		// number; any exception prints status 500 and its message.
		RegistryUtil.getRegistry().registerService(MVCResourceCommand.class, (MVCResourceCommand) (request, response) -> {
			try {
				SwitchingDto dto = SwitchingReuploadUtil.reuploadSwitching(request);
				response.getWriter().print(new JSONObject().put("status", 200).put("policyNo", dto.getPolicyNo()));
			}
			catch (Exception e) {
				try {
					response.getWriter().print(new JSONObject().put("status", 500).put("errorMessage", e.getMessage()));
				}
				catch (java.io.IOException io) {
					throw new javax.portlet.PortletException(io);
				}
			}
			return false;
		}, props);
		File replacement = Step2FlowTest.file("w9-signed.pdf", 30);
		Map<String, Object> f = new HashMap<>();
		f.put("pk", pk);
		// The form has one USA entry at index 0 and no captcha or agreement fields.
		f.put("taxReportUSAFiles_", 1);
		f.put("trufCode0", "W9");
		f.put("trufFileName0", replacement.getName());
		f.put("truf0", replacement);
		int submissions = PortalClient.lines("pos-submission").size();
		assertEquals(200, c.multipart("/test/reupload", f).getInt("status"));
		List<String> sent = PortalClient.lines("pos-submission");
		assertEquals(submissions + 1, sent.size());
		JSONObject resubmitted = new JSONObject(sent.get(sent.size() - 1));
		assertEquals(true, resubmitted.getBoolean("reupload"));
		assertTrue(resubmitted.getString("files").contains("w9-signed_"));
		// An unknown code gives error-switching-file-not-exist; signed in as sari, budi's pk gives
		// error-switching-null.
		f.put("trufCode0", "XX");
		assertEquals("error-switching-file-not-exist", c.multipart("/test/reupload", f).getString("errorMessage"));
		f.put("trufCode0", "W9");
		c.host.signIn("sari");
		assertEquals("another customer's switching", "error-switching-null", c.multipart("/test/reupload", f).getString("errorMessage"));
		assertNotEquals(0, pk);
	}

	@Test
	public void theSampleDipcadFileIsAPdf() throws Exception {
		// An empty SwitchingDto still yields a PDF with fixed sample texts.
		File pdf = SwitchingUtil.generateDipcadFile(new SwitchingDto());
		try (InputStream in = new java.io.FileInputStream(pdf)) {
			String text = text(in);
			assertTrue(text, text.contains("INI JUDUL") && text.contains("Ini Horizontal: Value Horizontal"));
		}
	}

}
