/*
 * Builds the PDF for a switching request. generateDipcadFile reads the locale and the yes/no
 * labels into static fields, then calls the add* helpers in a fixed order: customer data,
 * allocation type, current and new fund tables, tax reporting answers and document checklist. Each
 * helper appends PdfContent entries to one list and numbers them through a shared static counter,
 * which is reset first. The finished list, a statement block and two subheaders go to
 * ReportPdfUtils.
 */
package web.amfscp.pos.switching.util;

import amfscp.report.generator.api.ReportPdfUtils;
import amfscp.report.generator.dto.CustomContent;
import amfscp.report.generator.dto.CustomContentHeader;
import amfscp.report.generator.dto.DocumentContent;
import amfscp.report.generator.dto.PdfContent;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletRequest;

import svc.amfs.product.model.Product;
import svc.amfs.product.service.ProductLocalServiceUtil;

import web.amfscp.pos.switching.dto.FundDto;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.dto.SwitchingFileDto;
import web.amfscp.pos.switching.enums.TaxCountriesEnum;

public class SwitchingDipcadUtil {
	private static Log log = LogFactoryUtil.getLog(SwitchingDipcadUtil .class);
	/**
	 * Running entry number shared by the add* helpers. Each ++number gives the next entry its
	 * position, while the fund tables reuse the current value without incrementing it.
	 */
	private static int number=0;
	private static String ANSWER_YES="";
	private static String ANSWER_NO="";
	/**
	 * Set from the request's theme display at the start of every generateDipcadFile call. The
	 * helpers read it instead of receiving it as an argument.
	 */
	private static Locale locale=null;
	/**
	 * Centered bold paragraph. Its {0} placeholder is filled by plain string replacement with the
	 * localized statement heading, not by MessageFormat.
	 */
	private static String STATEMENT_HTML = "<p style=\"text-align: center;font-weight: bold;margin-bottom:10px;\">{0}</p>";
	/**
	 * Synchronized because the counter, locale and answer labels are static fields, so two
	 * concurrent calls could otherwise interleave numbers or labels. Any exception is logged and
	 * the method then returns null.
	 */
	public static synchronized File generateDipcadFile(PortletRequest request,SwitchingDto dto){
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
			locale=themeDisplay.getLocale();
			ANSWER_YES=getLabel("pdf-answer-yes", locale);
			ANSWER_NO=getLabel("pdf-answer-no", locale); 
			List<String> subheaders =new ArrayList<String>();
			String subheader1=SwitchingUtil.getMessage("pdf-subheader1", new String[]{dto.getPolicyNo()}, locale);
			subheaders.add(subheader1);
			String subheader2=SwitchingUtil.getMessage("pdf-subheader2", new String[]{dto.getTicketNo()}, locale);
			subheaders.add(subheader2);
			
			List<InputStream> stream=new ArrayList<>();
			List<PdfContent> contents=new ArrayList<>();
			// Reset so each PDF's entries start at 1. Without it, numbering would continue from
			// the previous call.
			number=0;
			
			// The order of these calls fixes both the section order in the PDF and the entry
			// numbers, since the helpers advance the shared counter as they go.
			addCustomerData(dto, contents);
			addAllocation(dto, contents);
			addCurrentFundData(dto, contents);
			addFundData(dto, contents);
			addTaxReportData(dto,contents);
			addDocuments(dto, contents);
			
			String statementHeader = STATEMENT_HTML.replace("{0}", getLabel("pdf-statement", locale));
			String termsCondsJa = SwitchingUtil.getWebContentByTitle("switching-redirection-statement", themeDisplay);
			// The statement block is the heading paragraph followed by the HTML of the web content
			// looked up by title.
			String statements = statementHeader.concat(termsCondsJa);
			// The input stream list is passed empty. The PDF receives the contents, the
			// statements, the localized title and the policy and ticket subheaders.
			return ReportPdfUtils.createPdfFile(contents, stream,statements,getLabel("pdf-title", locale),subheaders);
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	private static void addCustomerData(SwitchingDto dto,List<PdfContent> contents) throws Exception{
		contents.add(new PdfContent(++number, getLabel("pdf-data-police", locale), StringPool.BLANK, PdfContent.TYPE_TITLE));
		contents.add(new PdfContent(++number, getLabel("pdf-name-police", locale), dto.getCustomerName(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		contents.add(new PdfContent(++number, getLabel("pdf-phone", locale), dto.getMobilePhoneNo(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		contents.add(new PdfContent(++number, getLabel("pdf-address", locale), dto.getAddress(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		contents.add(new PdfContent(++number, getLabel("pdf-email", locale), dto.getEmail(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		List<Product> products = ProductLocalServiceUtil.getProductByPlanCode(dto.getPlanCd());
		// The first product matching the plan code supplies the name, or "-" when no product
		// matches.
		String productName = ListUtil.isNotEmpty(products) ? products.get(0).getProductName() : "-";
		contents.add(new PdfContent(++number, getLabel("pdf-product-name", locale), productName, PdfContent.TYPE_ALIGN_HORIZONTAL));
	}
	
	private static void addAllocation(SwitchingDto dto,List<PdfContent> contents) throws Exception{
		// The allocation type becomes a label key by swapping underscores for hyphens and
		// lowercasing, so a value X_Y is looked up as x-y.
		String allocationText= getLabel(dto.getAllocationType().replace("_", "-").toLowerCase(), locale);
		contents.add(new PdfContent(++number, getLabel("pdf-switching-redirection", locale), StringPool.BLANK, PdfContent.TYPE_TITLE));
		contents.add(new PdfContent(++number, getLabel("pdf-to-do", locale), allocationText, PdfContent.TYPE_ALIGN_HORIZONTAL));
	}

	private static void addFundData(SwitchingDto dto,List<PdfContent> contents) throws Exception{
		List<FundDto> selectedFunds = dto.getSelectedFunds();
		List<FundDto> currentFunds = dto.getCurrentFunds();
		// Lists the selected funds when there are any. Otherwise it lists the current funds, still
		// under the new-allocation heading.
		if(ListUtil.isNotEmpty(selectedFunds)) {			
			List<CustomContentHeader> listHdr=new ArrayList<>(); 
			listHdr.add(new CustomContentHeader(1,getLabel("pdf-fund-code", locale),100f,true)); 
			listHdr.add(new CustomContentHeader(2,getLabel("pdf-fund-name", locale),400f)); 
			listHdr.add(new CustomContentHeader(3,getLabel("pdf-percentage", locale),100f)); 
			List<List<String>> listData=new ArrayList<List<String>>();
			for(FundDto f : selectedFunds) {
				// The allocation is shown as a whole percentage by truncation, so 25.9 becomes
				// "25%". A null allocation gives "0%".
				listData.add(Arrays.asList(f.getFundCode(),f.getFundName(locale),Validator.isNotNull(f.getAllocation()) ? String.valueOf(f.getAllocation().intValue()).concat("%") : "0%"));
			}
			CustomContent custom=new CustomContent(getLabel("pdf-allocation-new", locale),listHdr, listData);
			// The table takes the current counter value without incrementing it, so it shares the
			// number of the entry before it.
			contents.add(new PdfContent(number, custom));
		}
		else {
			List<CustomContentHeader> listHdr=new ArrayList<>(); 
			listHdr.add(new CustomContentHeader(1,getLabel("pdf-fund-code", locale),100f,true)); 
			listHdr.add(new CustomContentHeader(2,getLabel("pdf-fund-name", locale),400f)); 
			listHdr.add(new CustomContentHeader(3,getLabel("pdf-percentage", locale),100f)); 
			List<List<String>> listData=new ArrayList<List<String>>();
			for(FundDto f : currentFunds) {
				listData.add(Arrays.asList(f.getFundCode(),f.getFundName(locale),Validator.isNotNull(f.getAllocation()) ? String.valueOf(f.getAllocation().intValue()).concat("%") : "0%"));
			}
			CustomContent custom=new CustomContent(getLabel("pdf-allocation-new", locale),listHdr, listData);
			contents.add(new PdfContent(number, custom));
		}
	}
	
	private static void addCurrentFundData(SwitchingDto dto,List<PdfContent> contents) throws Exception{
		List<FundDto> selectedFunds = dto.getCurrentFunds();
			// Adds nothing when there are no current funds.
			if(ListUtil.isNotEmpty(selectedFunds)) {			
				List<CustomContentHeader> listHdr=new ArrayList<>(); 
				listHdr.add(new CustomContentHeader(1,getLabel("pdf-fund-code", locale),100f,true)); 
				listHdr.add(new CustomContentHeader(2,getLabel("pdf-fund-name", locale),400f)); 
				listHdr.add(new CustomContentHeader(3,getLabel("pdf-percentage", locale),100f)); 
				List<List<String>> listData=new ArrayList<List<String>>();
				for(FundDto f : selectedFunds) {
					// Unlike the new-allocation table, current fund names are uppercased here.
					listData.add(Arrays.asList(f.getFundCode(),f.getFundName(locale).toUpperCase(),Validator.isNotNull(f.getAllocation()) ? String.valueOf(f.getAllocation().intValue()).concat("%") : "0%"));
				}
				CustomContent custom=new CustomContent(getLabel("pdf-allocation-current", locale),listHdr, listData);
				contents.add(new PdfContent(number, custom));
			}
	}
	
	private static void addTaxReportData(SwitchingDto dto,List<PdfContent> contents) throws Exception{
		contents.add(new PdfContent(++number, getLabel("pdf-tax-reporting", locale), StringPool.BLANK, PdfContent.TYPE_TITLE));
		
		// The yes/no text comes from the labels resolved at the start of generateDipcadFile.
		String foreignTaxReportStr=dto.getForeignTaxReport() ? ANSWER_YES : ANSWER_NO;
		
		contents.add(new PdfContent(++number, getLabel("pdf-report-taxt-outside", locale), foreignTaxReportStr, PdfContent.TYPE_ALIGN_HORIZONTAL));
		// The place and TIN rows appear only when foreign tax reporting is true. The stored
		// country code is turned into its display name through the TAX_COUNTRY parameter group.
		if(dto.getForeignTaxReport()) {
			String country = SwitchingUtil.getParamName("TAX_COUNTRY", dto.getTaxCountry(), locale); 
			contents.add(new PdfContent(++number, getLabel("pdf-tax-reporting-place", locale), country, PdfContent.TYPE_ALIGN_HORIZONTAL));
			contents.add(new PdfContent(++number, getLabel("pdf-no-tin", locale), dto.getTin(), PdfContent.TYPE_ALIGN_HORIZONTAL));
		}
	}	
	
	private static void addDocuments(SwitchingDto dto,List<PdfContent> contents) throws Exception{
		
		List<DocumentContent> listDoc=new ArrayList<>();
		if(dto.getForeignTaxReport()) {
			// The USA key selects the USA file list and group; every other country uses the
			// non-USA ones.
			if(dto.getTaxCountry().equals(TaxCountriesEnum.USA.getKey()))
				addFiles(dto.getTaxReportUSAFiles(), "TAX_REPORT_USA",listDoc);
			else
				addFiles(dto.getTaxReportNonUSAFiles(), "TAX_REPORT_NON_USA",listDoc);
		}
			
		// The whole document section, heading included, is left out when no rows were produced.
		// That happens with no foreign tax reporting or an empty file list for the chosen group.
		if(ListUtil.isNotEmpty(listDoc)) {
			contents.add(new PdfContent(++number, getLabel("pdf-document-title", locale), StringPool.BLANK, PdfContent.TYPE_TITLE));
			contents.add(new PdfContent(++number, listDoc));
		}
	}
	
	private static void addFiles(List<SwitchingFileDto> files,String groupCode,List<DocumentContent> listDoc) {
		try {
				if(ListUtil.isNotEmpty(files)) {
					for(SwitchingFileDto x : files) {
						// The row label is the name of the file's code within the given parameter
						// group, for example TAX_REPORT_USA.
						String paramName=SwitchingUtil.getParamName(groupCode, x.getCode(), locale);
						String answer="";
						// a document counts as provided if it was uploaded now or is already stored
						if(!Validator.isNotNull(x.getFile()) && x.getFileEntryId()<=0) {
							answer=ANSWER_NO;
						}else {
							answer=ANSWER_YES;
						}
						listDoc.add(new DocumentContent(paramName,answer));
					}
				}
		}
		catch(Exception e) {
			// An error is logged and ends the loop, keeping the rows added so far, and PDF
			// generation continues.
			log.error("addFilesRow error: "+e.getMessage());
		}
	}
	
	private static String getLabel(String key,Locale locale) {
		return SwitchingUtil.getMessage(key, null, locale);
	}

}
