package amfscp.report.generator.dto;

/**
 * Stand-in for the maker's report table column: its order, label and width in points.
 */
public class CustomContentHeader {

	public final int order;
	public final String label;
	public final float width;

	public CustomContentHeader(int order, String label, float width) {
		this(order, label, width, false);
	}

	public CustomContentHeader(int order, String label, float width, boolean center) {
		this.order = order;
		this.label = label;
		this.width = width;
	}

}
