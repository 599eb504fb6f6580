package svc.amfscp.pos.switching.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A document uploaded for a switching, kept in the document library under its file entry.
 */
public class SwitchingFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private long switchingFileId;
	private long switchingId;
	private long groupId;
	private long companyId;
	private long createdBy;
	private Date createDate;
	private long modifiedBy;
	private Date modifiedDate;
	private String group;
	private long paramId;
	private String code;
	private long fileEntryId;
	private String fileName;
	private boolean available;

	public SwitchingFile() {
	}

	public SwitchingFile(long switchingFileId) {
		this.switchingFileId = switchingFileId;
	}

	public long getPrimaryKey() {
		return switchingFileId;
	}

	public long getSwitchingFileId() {
		return switchingFileId;
	}

	public void setSwitchingFileId(long switchingFileId) {
		this.switchingFileId = switchingFileId;
	}

	public long getSwitchingId() {
		return switchingId;
	}

	public void setSwitchingId(long switchingId) {
		this.switchingId = switchingId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public long getParamId() {
		return paramId;
	}

	public void setParamId(long paramId) {
		this.paramId = paramId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getFileEntryId() {
		return fileEntryId;
	}

	public void setFileEntryId(long fileEntryId) {
		this.fileEntryId = fileEntryId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean getAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

}
