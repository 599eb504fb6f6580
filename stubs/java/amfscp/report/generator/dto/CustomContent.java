package amfscp.report.generator.dto;

import java.util.List;

/**
 * Stand-in for the maker's report table: a title, its column headers and its rows.
 */
public class CustomContent {

	public final String title;
	public final List<CustomContentHeader> headers;
	public final List<List<String>> rows;

	public CustomContent(String title, List<CustomContentHeader> headers, List<List<String>> rows) {
		this.title = title;
		this.headers = headers;
		this.rows = rows;
	}

}
