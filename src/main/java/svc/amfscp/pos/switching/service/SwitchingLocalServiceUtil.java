package svc.amfscp.pos.switching.service;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.List;

import svc.amfscp.pos.switching.model.Switching;

/**
 * Local service of {@link Switching}: a switching row is a draft while its status is 2 and is
 * submitted once its status is 1.
 */
public class SwitchingLocalServiceUtil {

	private static final ModelStore<Switching> store = new ModelStore<>("Switching", Switching::getSwitchingId);

	public static Switching createSwitching(long switchingId) {
		return new Switching(switchingId);
	}

	public static Switching getSwitching(long switchingId) throws PortalException {
		return store.get(switchingId);
	}

	public static Switching updateSwitching(Switching switching) {
		return store.update(switching);
	}

	public static Switching deleteSwitching(Switching switching) throws PortalException {
		return store.delete(switching.getSwitchingId());
	}

	/**
	 * The user's switching of the policy in the status, or null when there is none.
	 */
	public static Switching findBy(long userId, String policyNo, int status) {
		List<Switching> list = findBy(userId, policyNo, null, null, status, -1, -1, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The user's switching rows in the status, newest first unless a comparator is given; a null
	 * policy number, allocation type or ticket number matches any. start and end of -1 give all.
	 */
	public static List<Switching> findBy(long userId, String policyNo, String allocationType, String ticketNo,
			int status, int start, int end, OrderByComparator<Switching> orderByComparator) {
		List<Switching> list = store.find(x -> x.getUserId() == userId && x.getStatus() == status
				&& (policyNo == null || policyNo.equals(x.getPolicyNo()))
				&& (allocationType == null || allocationType.equals(x.getAllocationType()))
				&& (ticketNo == null || ticketNo.equals(x.getTicketNo())));
		if (orderByComparator != null) {
			list.sort(orderByComparator);
		}
		else {
			list.sort((a, b) -> Long.compare(b.getSwitchingId(), a.getSwitchingId()));
		}
		return (start < 0 || end < 0) ? list : ListUtil.subList(list, start, end);
	}

}
