/*
 * Writes the title, the subheaders, the contents and the text of the statements HTML as plain
 * Helvetica lines, wrapped at 95 characters, on A4 pages with PDFBox, and returns the temporary
 * PDF it created; the streams argument is never read.
 */
package amfscp.report.generator.api;

import amfscp.report.generator.dto.CustomContentHeader;
import amfscp.report.generator.dto.DocumentContent;
import amfscp.report.generator.dto.PdfContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stand-in for the maker's PDF report generator: writes the contents as a text PDF with Apache
 * PDFBox and returns the temporary file.
 */
public class ReportPdfUtils {

	public static File createPdfFile(List<PdfContent> contents, List<InputStream> streams) {
		return createPdfFile(contents, streams, null, null, null);
	}

	public static File createPdfFile(List<PdfContent> contents, List<InputStream> streams, String statementsHtml,
			String title, List<String> subheaders) {
		List<String[]> lines = new ArrayList<>();
		if (title != null) {
			lines.add(new String[] {"B", title});
		}
		if (subheaders != null) {
			subheaders.forEach(x -> lines.add(new String[] {"", x}));
		}
		for (PdfContent c : contents) {
			if (c.type == PdfContent.TYPE_TITLE) {
				lines.add(new String[] {"B", c.label});
			}
			else if (c.type == PdfContent.TYPE_ALIGN_HORIZONTAL) {
				lines.add(new String[] {"", c.label + ": " + c.value});
			}
			else if (c.type == PdfContent.TYPE_ALIGN_VERTICAL) {
				lines.add(new String[] {"", c.label});
				lines.add(new String[] {"", "    " + c.value});
			}
			else if (c.custom != null) {
				lines.add(new String[] {"B", c.custom.title});
				StringBuilder header = new StringBuilder();
				for (CustomContentHeader h : c.custom.headers) {
					header.append(h.label).append(" | ");
				}
				lines.add(new String[] {"", header.toString()});
				c.custom.rows.forEach(row -> lines.add(new String[] {"", String.join(" | ", row)}));
			}
			else {
				for (DocumentContent d : c.documents) {
					lines.add(new String[] {"", d.name + ": " + d.answer});
				}
			}
		}
		if (statementsHtml != null) {
			for (String paragraph : statementsHtml.split("(?i)</p>|<br\\s*/?>")) {
				String text = paragraph.replaceAll("<[^>]*>", "").trim();
				if (!text.isEmpty()) {
					lines.add(new String[] {"", text});
				}
			}
		}
		try {
			File file = File.createTempFile("report", ".pdf");
			write(lines, file);
			return file;
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(List<String[]> lines, File file) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDPageContentStream out = null;
			float y = 0;
			for (String[] line : lines) {
				for (String text : wrap(printable(line[1]), 95)) {
					if (out == null || y < 50) {
						if (out != null) {
							out.close();
						}
						PDPage page = new PDPage(PDRectangle.A4);
						document.addPage(page);
						out = new PDPageContentStream(document, page);
						y = page.getMediaBox().getHeight() - 50;
					}
					out.beginText();
					out.setFont(line[0].equals("B") ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, 10);
					out.newLineAtOffset(40, y);
					out.showText(text);
					out.endText();
					y -= 14;
				}
			}
			if (out != null) {
				out.close();
			}
			document.save(file);
		}
	}

	private static String printable(String text) {
		StringBuilder sb = new StringBuilder();
		for (char ch : String.valueOf(text).toCharArray()) {
			sb.append(ch >= 32 && ch < 256 && (ch < 127 || ch > 160) ? ch : ' ');
		}
		return sb.toString();
	}

	private static List<String> wrap(String text, int width) {
		List<String> parts = new ArrayList<>();
		while (text.length() > width) {
			int cut = text.lastIndexOf(' ', width);
			cut = cut > 0 ? cut : width;
			parts.add(text.substring(0, cut));
			text = text.substring(cut).trim();
		}
		parts.add(text);
		return parts;
	}

}
