package amfscp.report.generator.dto;

/**
 * Stand-in for the maker's report document line: a document and whether it was given.
 */
public class DocumentContent {

	public final String name;
	public final String answer;

	public DocumentContent(String name, String answer) {
		this.name = name;
		this.answer = answer;
	}

}
