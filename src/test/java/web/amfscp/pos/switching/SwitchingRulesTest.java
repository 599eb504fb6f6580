/*
 * Unit tests of the SwitchingDto, FundDto and SwitchingFileDto getters, the static SwitchingUtil
 * helpers and the enums' message keys, mostly with no portal running. The fund and file helpers
 * build DTOs with only the fields these rules read. The localized-name test starts PortalHost,
 * because LocaleUtil needs it.
 */
package web.amfscp.pos.switching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.util.LocaleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import portal.host.PortalHost;

import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.dto.SwitchingFileDto;
import web.amfscp.pos.switching.enums.AllocationTypeEnum;
import web.amfscp.pos.switching.enums.ChangeDataTypeEnum;
import web.amfscp.pos.switching.enums.PaymentOptionsEnum;
import web.amfscp.pos.switching.enums.PocketTypeEnum;
import web.amfscp.pos.switching.enums.TaxCountriesEnum;
import web.amfscp.pos.switching.util.SwitchingUtil;

/**
 * The rules the jobs rest on that run without the portal page: fund selection, the POS conversions,
 * file previews, money and URL formatting, which funds are offered, localized fund names (over the
 * stand-in's localization) and message keys.
 */
public class SwitchingRulesTest {

	private static FundDto fund(String code, Double allocation, Double orig, Double balance, Boolean selected) {
		// The code fills both string arguments; allocation, orig, balance and selected are the
		// only values that vary.
		return new FundDto(0, code, code, allocation, orig, balance, null, null, false, selected);
	}

	private static SwitchingFileDto file(String code, String extension, String base64) {
		SwitchingFileDto f = new SwitchingFileDto();
		f.setCode(code);
		f.setFileName(code + "." + extension);
		f.setExtension(extension);
		f.setBase64(base64);
		return f;
	}

	@Test
	public void selectedFundsAreTheTickedOnesWithAnAllocation() {
		SwitchingDto dto = new SwitchingDto();
		assertNull(dto.getSelectedFunds());
		// A (ticked, 60) is kept; B is dropped for its zero allocation and C for being unticked; D
		// (ticked, 40.9) is kept. Its POS value is 40, so the fraction is cut off, not rounded to
		// 41.
		dto.setFunds(Arrays.asList(fund("A", 60d, 0d, 0d, true), fund("B", 0d, 0d, 0d, true), fund("C", 40d, 0d, 0d, false),
				fund("D", 40.9, 0d, 0d, true)));
		assertEquals(Arrays.asList("A", "D"), codes(dto.getSelectedFunds()));
		assertEquals("[A=60, D=40]", dto.getPOSFunds().toString());
		dto.setFunds(Arrays.asList(fund("A", null, 0d, 0d, true)));
		// A single null allocation makes both lists null, not just a shorter list.
		assertNull("a fund without allocation makes the whole selection unknown", dto.getSelectedFunds());
		assertNull(dto.getPOSFunds());
	}

	@Test
	public void oldFundsAreAllSentAndTaxFilesOfTheCountryOnly() {
		SwitchingDto dto = new SwitchingDto();
		// Old funds are all sent, even the unticked A with 0.
		dto.setOldFunds(Arrays.asList(fund("A", 0d, 0d, 0d, false), fund("B", 100d, 100d, 1d, true)));
		assertEquals("[A=0, B=100]", dto.getPOSOldFunds().toString());
		dto.setTaxReportUSAFiles(Arrays.asList(file("W9", "pdf", "data:application/pdf;base64,QUJD")));
		dto.setTaxReportNonUSAFiles(Arrays.asList(file("CRS", "pdf", "REVG")));
		// With no foreign tax report no files are sent. US picks only the USA files and SG only
		// the non-USA ones, each shown as code, label, file name and a number.
		dto.setValues(false, null, null);
		assertTrue(dto.getPOSFiles().isEmpty());
		dto.setValues(true, "1", "US");
		assertEquals("[W9|Form W-9|W9.pdf|4]", dto.getPOSFiles().toString());
		dto.setValues(true, "1", "SG");
		assertEquals("[CRS|Self-certification|CRS.pdf|4]", dto.getPOSFiles().toString());
	}

	@Test
	public void filePreviewsAndBase64() {
		// The upper-case extension PNG still gives an image preview; pdf and docx give icons, and
		// an unknown extension gives an empty style.
		assertEquals("style=\"background-image:url('data:image/png;base64,AA')\"",
				file("K", "PNG", "data:image/png;base64,AA").getStyleUrl());
		assertTrue(file("K", "pdf", "x").getStyleUrl().contains("upload-icon-pdf.png"));
		assertTrue(file("K", "docx", "x").getStyleUrl().contains("upload-icon-doc.png"));
		assertEquals("", file("K", "exe", "x").getStyleUrl());
		// The data: prefix is stripped, plain text stays as it is, and null becomes "".
		assertEquals("QUJD", file("K", "pdf", "data:application/pdf;base64,QUJD").getBase64Raw());
		assertEquals("QUJD", file("K", "pdf", "QUJD").getBase64Raw());
		assertEquals("", file("K", "pdf", null).getBase64Raw());
	}

	@Test
	public void moneyAndNumbers() {
		// Zero and negative numbers give "0.0", while 1.5 gives four decimals.
		assertEquals("0.0", SwitchingUtil.formatDouble(0));
		assertEquals("0.0", SwitchingUtil.formatDouble(-3));
		assertEquals("1.5000", SwitchingUtil.formatDouble(1.5));
		// The decimals follow a comma even under the US locale: 1234.5 gives text starting "IDR "
		// and ending ",50".
		String idr = SwitchingUtil.toKursIndoString(1234.5, true, java.util.Locale.US);
		assertTrue(idr, idr.startsWith("IDR ") && idr.endsWith(",50"));
		assertTrue(SwitchingUtil.toKursIndoString(1234.5, true, new java.util.Locale("in", "ID")).startsWith("Rp. "));
		assertTrue(SwitchingUtil.toKursString("USD", 2.25, true, null).startsWith("$ "));
		assertTrue(SwitchingUtil.toKursString("RP", 2.25, false, null).endsWith(",25"));
	}

	@Test
	public void urlsAreCutToThePrivateGroupPath() {
		// Everything before the given path is cut off; a URL without it gives "".
		assertEquals("/group/customer/switching?a=1",
				SwitchingUtil.bypassSecurityMode("/group", "http://127.0.0.1:8080/group/customer/switching?a=1"));
		assertEquals("", SwitchingUtil.bypassSecurityMode("/group", "http://127.0.0.1:8080/web/guest"));
		assertEquals("report", SwitchingUtil.getActualFileName("report.pdf"));
		// A name that starts with its only dot is kept whole.
		assertEquals(".env", SwitchingUtil.getActualFileName(".env"));
	}

	@Test
	public void disabledFundsShowOnlyWhileHeld() {
		List<FundDto> none = new ArrayList<>();
		// A fund marked [disabled], in any case, is shown only when a held fund has a balance
		// above zero; with none held it is hidden.
		assertTrue(SwitchingUtil.isFundShow(none, "RP"));
		assertFalse(SwitchingUtil.isFundShow(none, "RP [disabled]"));
		assertTrue(SwitchingUtil.isFundShow(Arrays.asList(fund("A", 10d, 10d, 5d, true)), "RP [DISABLED]"));
		assertFalse(SwitchingUtil.isFundShow(Arrays.asList(fund("A", 10d, 10d, 0d, true)), "RP [DISABLED]"));
		// XCRP gives "X", while ACRP and an empty list give null.
		assertEquals("X", SwitchingUtil.getNewCodeFund(Arrays.asList(fund("XCRP", 1d, 1d, 1d, true))));
		assertNull(SwitchingUtil.getNewCodeFund(Arrays.asList(fund("ACRP", 1d, 1d, 1d, true))));
		assertNull(SwitchingUtil.getNewCodeFund(none));
	}

	@Test
	public void anEmptyLocalizedFundNameFallsBackToTheNamesOwnDefaultLanguage() throws Exception {
		PortalHost.start(0, "budi");
		String portalDefault = LocaleUtil.toLanguageId(LocaleUtil.getDefault());
		FundDto f = fund("XCRP", 1d, 1d, 1d, true);
		// The portal default's name is empty, so the name falls back to its own default-locale,
		// ja_JP, and gives Kas.
		f.setFundName("<?xml version='1.0'?><root available-locales=\"" + portalDefault + ",ja_JP\" default-locale=\"ja_JP\">"
				+ "<Name language-id=\"" + portalDefault + "\"></Name><Name language-id=\"ja_JP\">Kas</Name></root>");
		assertEquals("Kas", f.getFundName(LocaleUtil.getDefault()));
	}

	@Test
	public void messageKeysByIdFollowTheConstantsOrder() {
		assertEquals("redirection", AllocationTypeEnum.getMsgKey(1));
		assertEquals("mobile-phone-no", ChangeDataTypeEnum.getMsgKey(1));
		assertEquals("autodebet-axa-mandiri", PaymentOptionsEnum.getMsgKey(1));
		assertEquals("dual-pocket", PocketTypeEnum.getMsgKey(1));
		assertEquals("non-usa", TaxCountriesEnum.getMsgKey(1));
	}

	private static List<String> codes(List<FundDto> funds) {
		List<String> codes = new ArrayList<>();
		funds.forEach(x -> codes.add(x.getFundCode()));
		return codes;
	}

}
