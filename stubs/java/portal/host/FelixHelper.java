package portal.host;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Part of the portal stand-in: answers FrameworkUtil.getBundle for the portal's classes with the
 * embedded OSGi framework, where the stand-in registers the services that are looked up there.
 */
public class FelixHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		// Any class gets the framework's own bundle, or none before boot, unlike OSGi, which gives
		// the bundle whose class loader defined the class.
		return Optional.ofNullable(PortalHost.framework);
	}

}
