package svc.amfscp.pos.switching.service;

import com.liferay.portal.kernel.exception.PortalException;

import java.util.List;

import svc.amfscp.pos.switching.model.SwitchingFund;

/**
 * Local service of {@link SwitchingFund}: the funds chosen in a switching.
 */
public class SwitchingFundLocalServiceUtil {

	private static final ModelStore<SwitchingFund> store = new ModelStore<>("SwitchingFund", SwitchingFund::getSwitchingFundId);

	public static SwitchingFund createSwitchingFund(long switchingFundId) {
		return new SwitchingFund(switchingFundId);
	}

	public static SwitchingFund getSwitchingFund(long switchingFundId) throws PortalException {
		return store.get(switchingFundId);
	}

	public static SwitchingFund updateSwitchingFund(SwitchingFund switchingFund) {
		return store.update(switchingFund);
	}

	public static SwitchingFund deleteSwitchingFund(long switchingFundId) throws PortalException {
		return store.delete(switchingFundId);
	}

	public static SwitchingFund deleteSwitchingFund(SwitchingFund switchingFund) throws PortalException {
		return store.delete(switchingFund.getSwitchingFundId());
	}

	public static List<SwitchingFund> findBySwitchingId(long switchingId) {
		return store.find(x -> x.getSwitchingId() == switchingId);
	}

}
