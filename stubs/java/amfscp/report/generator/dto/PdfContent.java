package amfscp.report.generator.dto;

import java.util.List;

/**
 * Stand-in for the maker's report content: a title, a label with its value beside it
 * (horizontal) or under it (vertical), a table, or a list of documents.
 */
public class PdfContent {

	public static final int TYPE_TITLE = 1;
	public static final int TYPE_ALIGN_HORIZONTAL = 2;
	public static final int TYPE_ALIGN_VERTICAL = 3;
	public static final int TYPE_CUSTOM = 4;
	public static final int TYPE_DOCUMENTS = 5;

	public final int number;
	public final String label;
	public final String value;
	public final int type;
	public final CustomContent custom;
	public final List<DocumentContent> documents;

	public PdfContent(int number, String label, String value, int type) {
		this(number, label, value, type, null, null);
	}

	public PdfContent(int number, CustomContent custom) {
		this(number, null, null, TYPE_CUSTOM, custom, null);
	}

	public PdfContent(int number, List<DocumentContent> documents) {
		this(number, null, null, TYPE_DOCUMENTS, null, documents);
	}

	private PdfContent(int number, String label, String value, int type, CustomContent custom,
			List<DocumentContent> documents) {
		this.number = number;
		this.label = label;
		this.value = value;
		this.type = type;
		this.custom = custom;
		this.documents = documents;
	}

}
