package svc.amfscp.pos.switching.service;

import com.liferay.portal.kernel.exception.PortalException;

import java.util.List;

import svc.amfscp.pos.switching.model.SwitchingFile;

/**
 * Local service of {@link SwitchingFile}: the documents of a switching, by parameter group and
 * document code.
 */
public class SwitchingFileLocalServiceUtil {

	private static final ModelStore<SwitchingFile> store = new ModelStore<>("SwitchingFile", SwitchingFile::getSwitchingFileId);

	public static SwitchingFile createSwitchingFile(long switchingFileId) {
		return new SwitchingFile(switchingFileId);
	}

	public static SwitchingFile getSwitchingFile(long switchingFileId) throws PortalException {
		return store.get(switchingFileId);
	}

	public static SwitchingFile updateSwitchingFile(SwitchingFile switchingFile) {
		return store.update(switchingFile);
	}

	public static SwitchingFile deleteSwitchingFile(SwitchingFile switchingFile) throws PortalException {
		return store.delete(switchingFile.getSwitchingFileId());
	}

	public static List<SwitchingFile> findBySwitchingId(long switchingId) {
		return store.find(x -> x.getSwitchingId() == switchingId);
	}

	public static List<SwitchingFile> findBySwitchingId_Group(long switchingId, String group) {
		return store.find(x -> x.getSwitchingId() == switchingId && group.equals(x.getGroup()));
	}

	/**
	 * The file of that code in the group, or null.
	 */
	public static SwitchingFile findBySwitchingId_Group_Code(long switchingId, String group, String code) {
		List<SwitchingFile> list = store.find(x -> x.getSwitchingId() == switchingId && group.equals(x.getGroup())
				&& code.equals(x.getCode()));
		return list.isEmpty() ? null : list.get(0);
	}

}
