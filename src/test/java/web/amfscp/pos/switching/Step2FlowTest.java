/*
 * Tests step 2 of the switching form for policy 500-000000101 by posting multipart forms to
 * /submit_step2 through a PortalClient. Each test checks the JSON answer, the saved draft, the
 * SwitchingFile rows and their document library entries. Every test starts from atStep2. form then
 * builds the step 2 fields from the draft's current pk and a freshly read captcha, so it must run
 * after step 1 and again before every submit.
 */
package web.amfscp.pos.switching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import svc.amfscp.pos.switching.model.SwitchingFile;
import svc.amfscp.pos.switching.service.SwitchingFileLocalServiceUtil;
import svc.amfscp.pos.switching.service.SwitchingLocalServiceUtil;

/**
 * Step 2: tax declaration, documents and captcha.
 */
public class Step2FlowTest extends FlowSupport {

	/**
	 * Opens policy 101 of budi and passes step 1, landing on step 2.
	 */
	static PortalClient atStep2() throws Exception {
		PortalClient c = open("budi", "500-000000101");
		// Step 1 splits the new allocation 50/50 between ACRP and ATRP, the values later expected
		// as newFunds in the POS submission.
		c.render(step1(c, 0, "SWITCHING", "ACRP", "50", "ATRP", "50"));
		return c;
	}

	/**
	 * Each call makes its own temporary directory, so several files of the same name can exist at
	 * once; the content is size zero bytes, e.g. 1048577 is 1 MiB plus one byte.
	 */
	static File file(String name, int size) throws Exception {
		File f = new File(Files.createTempDirectory("doc").toFile(), name);
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/**
	 * The step 2 form: foreign tax report in the country, with the documents given as prefix,
	 * code, file.
	 */
	static Map<String, Object> form(PortalClient c, String country, Object... docs) throws Exception {
		Map<String, Object> f = new LinkedHashMap<>();
		// The pk is read from the current draft of policy 101; a test that sends for another
		// customer's draft overwrites it afterwards.
		f.put("pk", draft("500-000000101").getSwitchingId());
		f.put("foreignTaxReport", country != null);
		f.put("taxCountry", country == null ? "" : country);
		f.put("tin", "123456789");
		f.put("agreeTermAndCondition", "true");
		// The captcha text is read anew for each form, which is why tests rebuild the form before
		// every submit instead of reusing one.
		f.put("captchaText", c.captcha());
		// Documents come as triples of prefix, code and file, indexed per group: "truf" counts
		// into the USA group, any other prefix into the non-USA group. For ("truf", "W9", f1,
		// "truf", "TAXAGR", f2) the fields are trufCode0 and trufCode1, and taxReportUSAFiles_ is
		// 2. A docs length that is not a multiple of three throws.
		int usa = 0;
		int other = 0;
		for (int i = 0; i < docs.length; i += 3) {
			String prefix = (String) docs[i];
			int n = prefix.equals("truf") ? usa++ : other++;
			f.put(prefix + "Code" + n, docs[i + 1]);
			f.put(prefix + "ParamName" + n, docs[i + 1]);
			f.put(prefix + "FileName" + n, ((File) docs[i + 2]).getName());
			f.put(prefix + n, docs[i + 2]);
		}
		f.put("taxReportUSAFiles_", usa);
		f.put("taxReportNonUSAFiles_", other);
		return f;
	}

	@Test
	public void step2ShowsTheCountriesTemplatesDocumentsAndCaptcha() throws Exception {
		PortalClient c = atStep2();
		String page = c.body;
		assertTrue(page.contains("Step 2") && page.contains(">United States</option>") && page.contains(">Singapore</option>"));
		// Splitting on the link prefix gives one more piece than there are links, so 5 pieces mean
		// 4 template links.
		assertEquals(4, page.split("href=\"/documents/").length - 1);
		// The first link runs from /documents/ to the next quote; &amp; is turned back into & so
		// the URL can be requested.
		String w9 = page.substring(page.indexOf("/documents/"), page.indexOf("\"", page.indexOf("/documents/"))).replace("&amp;", "&");
		assertTrue(new String(c.resourceBytesAt(c.base + w9)).startsWith("%PDF"));
		assertTrue(page.contains("data-code=\"W9\"") && page.contains("data-code=\"CRS\""));
		assertTrue(page.contains("I confirm that the data I give is true"));
		assertTrue(page.contains("a resent one after 2 minute(s)"));
		byte[] png = c.resourceBytes("/captcha");
		// A PNG file begins with byte 0x89 followed by the letters PNG, so bytes 1 to 3 are
		// compared.
		assertEquals("PNG", new String(Arrays.copyOfRange(png, 1, 4)));
	}

	@Test
	public void step2RefusesLongNamesLargeFilesNoAgreementAndAWrongCaptcha() throws Exception {
		PortalClient c = atStep2();
		// 197 letters plus ".pdf" make 201 characters, one more than the 200 the message allows.
		char[] longName = new char[197];
		Arrays.fill(longName, 'n');
		Map<String, Object> f = form(c, "US", "truf", "W9", file(new String(longName) + ".pdf", 10));
		assertEquals("A file name may have at most 200 characters.", c.multipart("/submit_step2", f).getString("errorMessage"));
		f = form(c, "US", "truf", "W9", file("big.pdf", 1048577));
		assertEquals("The file of W9 is larger than the size limit.", c.multipart("/submit_step2", f).getString("errorMessage"));
		f = form(c, "US", "truf", "W9", file("w9.pdf", 10));
		// Every case rebuilds the form, so only one rule is broken at a time.
		f.put("agreeTermAndCondition", "false");
		assertEquals("Please agree to the statement first.", c.multipart("/submit_step2", f).getString("errorMessage"));
		f = form(c, "US", "truf", "W9", file("w9.pdf", 10));
		f.put("captchaText", "wrong");
		assertEquals("The text you typed does not match the image.", c.multipart("/submit_step2", f).getString("errorMessage"));
		// After all four refusals the draft page is still 1; a saved step 2 sets it to 2, as the
		// next test shows.
		assertEquals(1, draft("500-000000101").getDraftPage());
	}

	@Test
	public void step2SavesTheDocumentsAndAnotherCountryDropsThem() throws Exception {
		PortalClient c = atStep2();
		long pk = draft("500-000000101").getSwitchingId();
		JSONObject answer = c.multipart("/submit_step2", form(c, "US", "truf", "W9", file("w9.pdf", 10), "truf", "TAXAGR", file("consent.pdf", 20)));
		assertEquals(200, answer.getInt("status"));
		assertEquals(2, draft("500-000000101").getDraftPage());
		assertEquals("US", draft("500-000000101").getTaxCountry());
		List<SwitchingFile> files = SwitchingFileLocalServiceUtil.findBySwitchingId_Group(pk, "TAX_REPORT_USA");
		assertEquals(2, files.size());
		FileEntry entry = DLAppLocalServiceUtil.getFileEntry(files.get(0).getFileEntryId());
		// Documents go into a folder named after the policy number and pk, inside a folder named
		// Switching.
		assertEquals("500-000000101_" + pk, DLAppLocalServiceUtil.getFolder(entry.getFolderId()).getName());
		assertEquals("Switching", DLAppLocalServiceUtil.getFolder(DLAppLocalServiceUtil.getFolder(entry.getFolderId()).getParentFolderId()).getName());

		String page = c.renderCommand("/step2");
		// The stored name begins with w9_ rather than w9.pdf.
		assertTrue("the saved file is offered again", page.contains("data-file-name=\"w9_"));
		answer = c.multipart("/submit_step2", form(c, "SG", "trnuf", "CRS", file("crs.pdf", 10)));
		assertEquals(200, answer.getInt("status"));
		assertTrue(SwitchingFileLocalServiceUtil.findBySwitchingId_Group(pk, "TAX_REPORT_USA").isEmpty());
		assertEquals(1, SwitchingFileLocalServiceUtil.findBySwitchingId_Group(pk, "TAX_REPORT_NON_USA").size());
		// The list read before the country change is used, because the rows themselves are gone by
		// now.
		assertTrue(documentsGone(files));
	}

	@Test
	public void aStoredDocumentStaysWhenItsReplacementIsNotSaved() throws Exception {
		PortalClient c = atStep2();
		long pk = draft("500-000000101").getSwitchingId();
		assertEquals(200, c.multipart("/submit_step2", form(c, "US", "truf", "W9", file("w9.pdf", 10))).getInt("status"));
		long stored = SwitchingFileLocalServiceUtil.findBySwitchingId_Group(pk, "TAX_REPORT_USA").get(0).getSwitchingFileId();
		Map<String, Object> f = form(c, "US", "truf", "W9", file("w9-new.pdf", 10));
		// A stored file id next to a new upload marks the upload as its replacement; the wrong
		// captcha then refuses the whole submit.
		f.put("trufSwitchingFileId0", stored);
		f.put("captchaText", "wrong");
		c.multipart("/submit_step2", f);
		// The second submit carries the code and the stored id but no file; the count is set by
		// hand to 1 because form counted no documents.
		f = form(c, "US");
		f.put("trufCode0", "W9");
		f.put("trufSwitchingFileId0", stored);
		f.put("taxReportUSAFiles_", 1);
		assertEquals("sent again without the upload that is gone", 200, c.multipart("/submit_step2", f).getInt("status"));
		// The stored entry can still be fetched, so the refused replacement did not delete it.
		assertFalse(documentsGone(SwitchingFileLocalServiceUtil.findBySwitchingId_Group(pk, "TAX_REPORT_USA")));
	}

	@Test
	public void anotherCustomersDraftAndDocumentAreRefused() throws Exception {
		PortalClient c = atStep2();
		PortalClient sari = open("sari", "500-000000201");
		sari.render(step1(sari, 0, "SWITCHING", "XCRP", "40", "XERP", "60"));
		// Sari's draft is looked up directly, so its pk can go into her form and later into
		// budi's.
		long sariPk = SwitchingLocalServiceUtil.findBy(20102, "500-000000201", 2).getSwitchingId();
		Map<String, Object> f = form(sari, "US", "truf", "W9", file("w9.pdf", 10));
		f.put("pk", sariPk);
		assertEquals(200, sari.multipart("/submit_step2", f).getInt("status"));
		c.host.signIn("budi");
		f = form(c, "US");
		f.put("trufCode0", "W9");
		f.put("trufSwitchingFileId0", SwitchingFileLocalServiceUtil.findBySwitchingId_Group(sariPk, "TAX_REPORT_USA").get(0).getSwitchingFileId());
		f.put("taxReportUSAFiles_", 1);
		assertEquals("The document is not part of this switching.", c.multipart("/submit_step2", f).getString("errorMessage"));
		// With no country, the only foreign part of this form is sari's pk.
		f = form(c, null);
		f.put("pk", sariPk);
		assertEquals("The switching does not exist.", c.multipart("/submit_step2", f).getString("errorMessage"));
		assertEquals("US", SwitchingLocalServiceUtil.getSwitching(sariPk).getTaxCountry());
	}

	@Test
	public void step2DraftAndDraftWithCancel() throws Exception {
		PortalClient c = atStep2();
		// The matcher works on the step 2 body as it is now; a String does not change when later
		// renders replace c.body.
		Matcher scriptUrls = Pattern.compile("location.href = '([^']+)'").matcher(c.body);
		Map<String, Object> f = form(c, null);
		f.put("isDraft", "true");
		assertEquals(200, c.multipart("/submit_step2", f).getInt("status"));
		// The first location.href in the script is taken as the close URL, the second as the page
		// shown after a plain draft save.
		scriptUrls.find();
		String closeUrl = scriptUrls.group(1);
		scriptUrls.find();
		assertTrue(c.render(scriptUrls.group(1)).contains("The draft of policy 500-000000101 is saved."));
		assertTrue(c.body.contains("Step 2"));
		f = form(c, null);
		f.put("isDraft", "true");
		f.put("isCancel", "true");
		// The agreement is off and the captcha is wrong, yet the answer is still 200, so a
		// cancelling draft skips both checks.
		f.put("agreeTermAndCondition", "false");
		f.put("captchaText", "not checked");
		assertEquals(200, c.multipart("/submit_step2", f).getInt("status"));
		assertTrue(!closeUrl.contains("&amp;") && c.render(closeUrl).contains("500-000000104"));
		assertEquals("form left", 200, c.resource("/policyChecking", "policyNo", "500-000000104").getInt("status"));
		// The draft saved on step 2 records page 2.
		assertEquals(2, draft("500-000000101").getDraftPage());
	}

	private static boolean documentsGone(List<SwitchingFile> files) {
		// True when looking up every entry throws. Any exception counts as deleted, and an empty
		// list gives true.
		return files.stream().allMatch(x -> {
			try {
				DLAppLocalServiceUtil.getFileEntry(x.getFileEntryId());
				return false;
			}
			catch (Exception e) {
				return true;
			}
		});
	}

}
