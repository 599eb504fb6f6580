package api.common.amfscp.util;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the maker's document library helper, over the portal's DLAppLocalServiceUtil.
 */
public class DocumentMediaUtil {

	/**
	 * The folder of that name under the parent, added when it is missing.
	 */
	public static Folder checkFolder(long parentFolderId, String name, long groupId, long userId,
			ServiceContext serviceContext) throws Exception {
		try {
			return DLAppLocalServiceUtil.getFolder(groupId, parentFolderId, name);
		}
		catch (Exception e) {
			return DLAppLocalServiceUtil.addFolder(userId, groupId, parentFolderId, name, name, serviceContext);
		}
	}

	public static FileEntry addFileToNewFolder(File file, String fileName, Folder folder, boolean overwrite,
			ServiceContext serviceContext) throws Exception {
		String mimeType = mimeType(fileName);
		return DLAppLocalServiceUtil.addFileEntry(serviceContext.getUserId(), folder.getGroupId(),
				folder.getFolderId(), fileName, mimeType, fileName, fileName, "", file, serviceContext);
	}

	public static String generateURL(long fileEntryId, boolean download) throws Exception {
		FileEntry fe = DLAppLocalServiceUtil.getFileEntry(fileEntryId);
		return "/documents/" + fe.getGroupId() + "/" + fe.getFolderId() + "/"
				+ URLEncoder.encode(fe.getTitle(), "UTF-8").replace("+", "%20") + (download ? "?download=true" : "");
	}

	public static void deleteFiles(long fileEntryId) throws Exception {
		if (getFileById(fileEntryId) != null) {
			DLAppLocalServiceUtil.deleteFileEntry(fileEntryId);
		}
	}

	/**
	 * Deletes the folder at the slash separated path under the root folder of the group.
	 */
	public static void deleteFolder(String path, String name, long groupId, long userId,
			ServiceContext serviceContext) throws Exception {
		long folderId = 0;
		for (String part : (path + "/" + name).split("/")) {
			if (!part.isEmpty()) {
				folderId = DLAppLocalServiceUtil.getFolder(groupId, folderId, part).getFolderId();
			}
		}
		DLAppLocalServiceUtil.deleteFolder(folderId);
	}

	public static FileEntry getFileById(long fileEntryId) {
		try {
			return DLAppLocalServiceUtil.getFileEntry(fileEntryId);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * The file's content as a data URI, or null when there is no such file.
	 */
	public static String getBase64ByFileEntryId(long fileEntryId) {
		FileEntry fe = getFileById(fileEntryId);
		if (fe == null) {
			return null;
		}
		try (InputStream in = fe.getContentStream()) {
			return "data:" + fe.getMimeType() + ";base64," + Base64.getEncoder().encodeToString(FileUtil.getBytes(in));
		}
		catch (Exception e) {
			return null;
		}
	}

	public static String convertToBase64(File file) {
		return "data:" + mimeType(file.getName()) + ";base64," + convertToBase64Raw(file);
	}

	public static String convertToBase64Raw(File file) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
		}
		catch (IOException e) {
			return "";
		}
	}

	private static String mimeType(String fileName) {
		String mimeType = URLConnection.guessContentTypeFromName(fileName);
		return mimeType == null ? "application/octet-stream" : mimeType;
	}

}
