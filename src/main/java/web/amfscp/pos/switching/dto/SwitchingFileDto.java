/*
 * Describes one uploaded document for a switching request: parameter id, code and name, the file
 * with its name, size and extension, a URL and the content as a Base64 string. The constructor
 * derives name, size and extension from an existing file. getStyleUrl builds an inline preview
 * style from the extension, and getBase64Raw gives SwitchingDto.getPOSFiles the bare payload.
 */
package web.amfscp.pos.switching.dto;

import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.Serializable;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;

public class SwitchingFileDto implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long switchingFileId;
	private long fileEntryId;
	private long paramId;
	private String code;
	private String paramName;
	private File file;
	private String fileName;
	private long size;
	private String extension;
	private String url;
	private String base64;

	public SwitchingFileDto() {
	}
	
	/**
	 * Only a non-null file that exists on disk is kept, with its name, length and extension
	 * copied. A non-blank fileName then overrides the name and extension but not the size. For
	 * example, file scan.tmp with fileName ktp.jpg gives name ktp.jpg, extension jpg and the size
	 * of scan.tmp.
	 */
	public SwitchingFileDto(long switchingFileId, long fileEntryId, long paramId, String code, String paramName, File file, String fileName) {
		this.switchingFileId = switchingFileId;
		this.fileEntryId = fileEntryId;
		this.paramId = paramId;
		this.code = code;
		this.paramName = paramName;
		
		if (file != null && FileUtil.exists(file)) {
			this.file = file;
			this.fileName = file.getName();
			this.size = file.length();
			this.extension = FileUtil.getExtension(this.getFileName());
		}
		if (Validator.isNotNull(fileName)) {
			this.fileName = fileName;
			this.extension = FileUtil.getExtension(this.getFileName());
		}
	}

	public long getswitchingFileId() {
		return switchingFileId;
	}

	public void setswitchingFileId(long switchingFileId) {
		this.switchingFileId = switchingFileId;
	}

	public long getFileEntryId() {
		return fileEntryId;
	}

	public void setFileEntryId(long fileEntryId) {
		this.fileEntryId = fileEntryId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getParamId() {
		return paramId;
	}

	public void setParamId(long paramId) {
		this.paramId = paramId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Picks the preview by extension, matched against the constant lists with case ignored. Image
	 * extensions embed the full base64 value, data URI prefix included, as the background. PDF and
	 * DOC extensions use fixed theme icons, and a blank or unlisted extension gives an empty
	 * string.
	 */
	public String getStyleUrl() {
		if (Validator.isNotNull(this.getExtension())) {
			if (ArrayUtil.contains(PosSwitchingConstant.IMG_EXTS, this.getExtension(), true)) {
				return "style=\"background-image:url('" + this.getBase64() + "')\"";
			} else if (ArrayUtil.contains(PosSwitchingConstant.PDF_EXTS, this.getExtension(), true)) {
				return "style=\"background-image: url('/o/axa-emma-theme/images/upload-icon-pdf.png');'\"";
			} else if (ArrayUtil.contains(PosSwitchingConstant.DOC_EXTS, this.getExtension(), true)) {
				return "style=\"background-image: url('/o/axa-emma-theme/images/upload-icon-doc.png');'\"";
			} else {
				return "";
			}
		}
		return "";
	}
	
	public String getBase64() {
		return base64;
	}
	
	public void setBase64(String base64) {
		this.base64 = base64;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	// Strips a data URI prefix, returning only the Base64 payload
	public String getBase64Raw() {
		try {
			if (!Validator.isNotNull(this.getBase64())) return "";
			// Splits on the data URI marker and keeps the last piece, so
			// "data:application/pdf;base64,XYZ" gives "XYZ". A string without the marker comes
			// back unchanged, and a null or blank value gives an empty string.
			String[] s = this.getBase64().split(";base64,");
			if (s.length > 1) {
				return s[s.length -1];
			}
			return this.getBase64();	
		} catch (Exception e) {
			return "";
		}
		
	}
	
}
