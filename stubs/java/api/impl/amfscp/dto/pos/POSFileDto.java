package api.impl.amfscp.dto.pos;

import java.io.Serializable;

/**
 * Stand-in for the maker's POS file: a document sent to the POS service as Base64.
 */
public class POSFileDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String documentCode;
	private final String documentTitle;
	private final String fileName;
	private final String extension;
	private final String base64;

	public POSFileDto(String documentCode, String documentTitle, String fileName, String extension, String base64) {
		this.documentCode = documentCode;
		this.documentTitle = documentTitle;
		this.fileName = fileName;
		this.extension = extension;
		this.base64 = base64;
	}

	@Override
	public String toString() {
		return documentCode + "|" + documentTitle + "|" + fileName + extension + "|" + (base64 == null ? 0 : base64.length());
	}

}
