package api.common.amfscp.override;

import java.util.Map;

import javax.portlet.RenderRequest;
import javax.portlet.filter.RenderRequestWrapper;

/**
 * Stand-in for the maker's render request wrapper: the given values are seen as attributes of the
 * request.
 */
public class OverrideRenderRequestParam extends RenderRequestWrapper {

	private final Map<String, Object> values;

	public OverrideRenderRequestParam(RenderRequest request, Map<String, Object> values) {
		super(request);
		this.values = values;
	}

	@Override
	public Object getAttribute(String name) {
		return values.containsKey(name) ? values.get(name) : super.getAttribute(name);
	}

}
