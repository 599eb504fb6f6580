package api.impl.amfscp.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the maker's constants: the policy statuses, as "[...]" text with "_" for spaces,
 * in which a policy may be changed.
 */
public class ClaimSubmissionConstants {

	public static final Set<String> STATUS_POLICY = new HashSet<>(Arrays.asList("In_Force", "Premium_Holiday"));

}
