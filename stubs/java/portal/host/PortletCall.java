/*
 * Builds, for one HTTP request, the proxied portlet request, response, URLs, parameters, session,
 * context and config that the portlet sees, each backed by plain servlet objects and a few fixed
 * answers.
 */
package portal.host;

import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.ActionURL;
import javax.portlet.MutableActionParameters;
import javax.portlet.MutableRenderParameters;
import javax.portlet.MutableResourceParameters;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletParameters;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.RenderURL;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.portlet.filter.PortletRequestWrapper;
import javax.portlet.filter.PortletResponseWrapper;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Part of the portal stand-in: one call of the portlet (render, action or resource) over an HTTP
 * request, with the portlet request, response, URLs, session and parameters that the portal hands
 * to the portlet.
 */
class PortletCall {

	static final String PAGE = "/group/customer/switching";

	final PortalHost host;
	final HttpServletRequest req;
	final HttpServletResponse resp;
	final ThemeDisplay themeDisplay;
	final String lifecycle;
	final String resourceId;
	final Map<String, String[]> params;
	final Map<String, File> files;
	final Map<String, String[]> renderParams = new LinkedHashMap<>();
	String redirect;
	final PortletRequest request;
	final PortletResponse response;
	final HttpServletRequest portletReq;

	PortletCall(PortalHost host, HttpServletRequest req, HttpServletResponse resp, ThemeDisplay themeDisplay,
			String lifecycle, String resourceId, Map<String, String[]> params, Map<String, File> files) {
		this.host = host;
		this.req = req;
		this.resp = resp;
		this.themeDisplay = themeDisplay;
		this.lifecycle = lifecycle;
		this.resourceId = resourceId;
		this.params = params;
		this.files = files;
		Class<?> reqType = lifecycle.equals(PortletRequest.ACTION_PHASE) ? ActionRequest.class
				: lifecycle.equals(PortletRequest.RESOURCE_PHASE) ? ResourceRequest.class : RenderRequest.class;
		Class<?> respType = lifecycle.equals(PortletRequest.ACTION_PHASE) ? ActionResponse.class
				: lifecycle.equals(PortletRequest.RESOURCE_PHASE) ? ResourceResponse.class : RenderResponse.class;
		request = (PortletRequest) Stub.of(reqType, new Bound(this::request), LiferayPortletRequest.class);
		portletReq = new HttpServletRequestWrapper(req) {

			@Override
			public String getParameter(String name) {
				return first(params, name);
			}

			@Override
			public String[] getParameterValues(String name) {
				return params.get(name);
			}

			@Override
			public Map<String, String[]> getParameterMap() {
				return params;
			}

			@Override
			public java.util.Enumeration<String> getParameterNames() {
				return Collections.enumeration(params.keySet());
			}

		};
		response = (PortletResponse) Stub.of(respType, new Bound(this::response), LiferayPortletResponse.class);
	}

	static PortletCall of(Object portletRequestOrResponse) {
		Object o = portletRequestOrResponse;
		while (o instanceof PortletRequestWrapper || o instanceof PortletResponseWrapper) {
			o = o instanceof PortletRequestWrapper ? ((PortletRequestWrapper) o).getRequest()
					: ((PortletResponseWrapper) o).getResponse();
		}
		Stub.Handler h = Stub.handler(o);
		return h instanceof Bound ? ((Bound) h).call() : null;
	}

	private class Bound implements Stub.Handler {

		private final Stub.Handler handler;

		Bound(Stub.Handler handler) {
			this.handler = handler;
		}

		PortletCall call() {
			return PortletCall.this;
		}

		@Override
		public Object call(String name, Object[] args) throws Throwable {
			return handler.call(name, args);
		}

	}

	private Object request(String name, Object[] a) throws Throwable {
		switch (name) {
			case "getAttribute":
				return req.getAttribute((String) a[0]);
			case "setAttribute":
				if (a[1] == null) {
					req.removeAttribute((String) a[0]);
				}
				else {
					req.setAttribute((String) a[0], a[1]);
				}
				return null;
			case "removeAttribute":
				req.removeAttribute((String) a[0]);
				return null;
			case "getAttributeNames":
				return req.getAttributeNames();
			case "getParameter":
				return first(params, (String) a[0]);
			case "getParameterValues":
				return params.get(a[0]);
			case "getParameterMap":
				return new HashMap<>(params);
			case "getParameterNames":
				return Collections.enumeration(new ArrayList<>(params.keySet()));
			case "getRenderParameters":
			case "getActionParameters":
			case "getResourceParameters":
				return parameters(params, name);
			case "getPortletSession":
				return a.length == 1 && !(Boolean) a[0] && req.getSession(false) == null ? null : session(req.getSession());
			case "getLocale":
				return themeDisplay.getLocale();
			case "getLocales":
				return Collections.enumeration(Arrays.asList(themeDisplay.getLocale()));
			case "getRemoteUser":
				// Always a user id string, even when nobody is signed in, whereas the portlet
				// specification gives null for an unauthenticated user.
				return String.valueOf(themeDisplay.getUserId());
			case "isUserInRole":
				return host.roles().contains(a[0]);
			// Window state and portlet mode are fixed at NORMAL and VIEW, and the response ignores
			// setPortletMode and setWindowState, where a portal would change them.
			case "getWindowState":
				return WindowState.NORMAL;
			case "getPortletMode":
				return PortletMode.VIEW;
			case "getResourceID":
				return resourceId;
			case "getPortletName":
			case "getWindowID":
				return PortalHost.PORTLET_ID;
			// The page layout id is always 1.
			case "getPlid":
				return 1L;
			case "getLifecycle":
				return lifecycle;
			case "getHttpServletRequest":
			case "getOriginalHttpServletRequest":
				return req;
			case "getContextPath":
				return "";
			case "getScheme":
				return req.getScheme();
			case "getServerName":
				return req.getServerName();
			case "getServerPort":
				return req.getServerPort();
			case "isSecure":
				return req.isSecure();
			case "getProperty":
				return req.getHeader((String) a[0]);
			case "getProperties":
				return req.getHeaders((String) a[0]);
			case "getMethod":
				return req.getMethod();
			case "getContentType":
				return req.getContentType();
			case "getCharacterEncoding":
				return req.getCharacterEncoding();
			case "getCookies":
				return req.getCookies();
			case "getPortletContext":
				return host.portletContext;
			// Fixed at text/html whatever the request accepts.
			case "getResponseContentType":
				return "text/html";
			// Always null, even for a signed-in user, unlike the portlet specification, which
			// gives the authenticated user's principal.
			case "getUserPrincipal":
				return null;
			case "toString":
				return "PortletRequest[" + lifecycle + " " + params.keySet() + "]";
			default:
				return Stub.UNHANDLED;
		}
	}

	private Object response(String name, Object[] a) throws Throwable {
		switch (name) {
			case "getNamespace":
				return PortalHost.NAMESPACE;
			case "getWriter":
				return resp.getWriter();
			case "getPortletOutputStream":
				return resp.getOutputStream();
			case "setContentType":
				resp.setContentType((String) a[0]);
				return null;
			case "getContentType":
				return resp.getContentType();
			case "setCharacterEncoding":
				resp.setCharacterEncoding((String) a[0]);
				return null;
			case "getCharacterEncoding":
				return resp.getCharacterEncoding();
			case "setStatus":
				resp.setStatus((Integer) a[0]);
				return null;
			case "flushBuffer":
				resp.flushBuffer();
				return null;
			case "isCommitted":
				return resp.isCommitted();
			case "createRenderURL":
				return url(PortletRequest.RENDER_PHASE);
			case "createActionURL":
				return url(PortletRequest.ACTION_PHASE);
			case "createResourceURL":
				return url(PortletRequest.RESOURCE_PHASE);
			case "createLiferayPortletURL":
				// Any portlet name or plid passed is ignored; only a string argument ending in
				// _PHASE picks the lifecycle, and render is the default.
				return url(Arrays.stream(a).filter(x -> x instanceof String && ((String) x).endsWith("_PHASE"))
						.map(String.class::cast).findFirst().orElse(PortletRequest.RENDER_PHASE));
			case "encodeURL":
				return a[0];
			case "sendRedirect":
				redirect = (String) a[0];
				return null;
			case "getRenderParameters":
				return parameters(renderParams, name);
			case "setRenderParameter":
				renderParams.put((String) a[0], values(a[1]));
				return null;
			case "getHttpServletResponse":
				return resp;
			case "getLocale":
				return themeDisplay.getLocale();
			// Titles, properties, modes, window states and content lengths set by the portlet are
			// dropped.
			case "setTitle":
			case "setProperty":
			case "addProperty":
			case "setPortletMode":
			case "setWindowState":
			case "setContentLength":
			case "setNextPossiblePortletModes":
				return null;
			default:
				return Stub.UNHANDLED;
		}
	}

	/**
	 * A URL of the page for the lifecycle, its parameters namespaced as the portal does.
	 */
	PortletURL url(String phase) {
		Map<String, String[]> urlParams = new LinkedHashMap<>();
		String[] resource = new String[1];
		return Stub.of(PortletURL.class, (name, a) -> {
			switch (name) {
				case "getRenderParameters":
				case "getActionParameters":
				case "getResourceParameters":
					return parameters(urlParams, name);
				case "setParameter":
					urlParams.put((String) a[0], values(a[1]));
					return null;
				case "getParameterMap":
					return urlParams;
				case "setResourceID":
					resource[0] = (String) a[0];
					return null;
				case "getResourceID":
					return resource[0];
				case "write":
					((java.io.Writer) a[0]).write(pageUrl(phase, resource[0], urlParams));
					return null;
				case "append":
					((Appendable) a[0]).append(pageUrl(phase, resource[0], urlParams));
					return null;
				case "toString":
					return pageUrl(phase, resource[0], urlParams);
				// Mode, window state, security, cacheability and properties set on a URL are
				// ignored and never reach the URL that pageUrl builds.
				case "setPortletMode":
				case "setWindowState":
				case "setSecure":
				case "setCacheability":
				case "setProperty":
				case "addProperty":
				case "setBeanParameter":
					return null;
				default:
					return Stub.UNHANDLED;
			}
		}, ActionURL.class, RenderURL.class, ResourceURL.class, LiferayPortletURL.class);
	}

	String pageUrl(String phase, String resourceID, Map<String, String[]> urlParams) {
		StringBuilder sb = new StringBuilder(themeDisplay.getPortalURL()).append(PAGE).append("?p_p_id=")
				.append(PortalHost.PORTLET_ID).append("&p_p_lifecycle=")
				.append(phase.equals(PortletRequest.ACTION_PHASE) ? 1 : phase.equals(PortletRequest.RESOURCE_PHASE) ? 2 : 0);
		if (resourceID != null) {
			sb.append("&p_p_resource_id=").append(encode(resourceID));
		}
		urlParams.forEach((k, vs) -> {
			for (String v : vs) {
				sb.append('&').append(PortalHost.NAMESPACE).append(encode(k)).append('=').append(encode(v));
			}
		});
		return sb.toString();
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String[] values(Object value) {
		return value instanceof String[] ? (String[]) value : new String[] {(String) value};
	}

	static String first(Map<String, String[]> map, String name) {
		String[] values = map.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * The portlet 3.0 parameters over a map of names to values.
	 */
	static PortletParameters parameters(Map<String, String[]> map, String getter) {
		Class<? extends PortletParameters> type = getter.equals("getActionParameters") ? MutableActionParameters.class
				: getter.equals("getResourceParameters") ? MutableResourceParameters.class : MutableRenderParameters.class;
		return Stub.of(type, (name, a) -> {
			switch (name) {
				case "getValue":
					return first(map, (String) a[0]);
				case "getValues":
					return map.get(a[0]);
				case "getNames":
					return new java.util.HashSet<>(map.keySet());
				case "isEmpty":
					return map.isEmpty();
				case "size":
					return map.size();
				// No parameter is ever public here, so public render parameters are not shared.
				case "isPublic":
					return false;
				case "setValue":
					String[] old = map.put((String) a[0], new String[] {(String) a[1]});
					return old == null || old.length == 0 ? null : old[0];
				case "setValues":
					return map.put((String) a[0], (String[]) a[1]);
				case "removeParameter":
					return map.remove(a[0]) != null;
				case "clear":
					map.clear();
					return null;
				case "clone":
					return parameters(new LinkedHashMap<>(map), getter);
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	/**
	 * The portlet session over the HTTP session: application scope by plain name, portlet scope
	 * under the portal's prefix.
	 */
	static PortletSession session(HttpSession session) {
		return Stub.of(PortletSession.class, (name, a) -> {
			boolean app = a.length > 0 && a[a.length - 1] instanceof Integer
					&& (Integer) a[a.length - 1] == PortletSession.APPLICATION_SCOPE;
			String key = a.length > 0 && a[0] instanceof String
					? (app ? (String) a[0] : "javax.portlet.p." + PortalHost.PORTLET_ID + "?" + a[0]) : null;
			switch (name) {
				case "getAttribute":
					return session.getAttribute(key);
				case "setAttribute":
					session.setAttribute(key, a[1]);
					return null;
				case "removeAttribute":
					session.removeAttribute(key);
					return null;
				case "getAttributeMap":
					Map<String, Object> values = new HashMap<>();
					String prefix = "javax.portlet.p." + PortalHost.PORTLET_ID + "?";
					for (String n : Collections.list(session.getAttributeNames())) {
						if (app != n.startsWith(prefix)) {
							values.put(app ? n : n.substring(prefix.length()), session.getAttribute(n));
						}
					}
					return values;
				case "getId":
					return session.getId();
				case "getCreationTime":
					return session.getCreationTime();
				case "isNew":
					return session.isNew();
				case "invalidate":
					session.invalidate();
					return null;
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	/**
	 * The portlet context over the servlet context of the module's views.
	 */
	static PortletContext context(ServletContext sc) {
		return Stub.of(PortletContext.class, (name, a) -> {
			switch (name) {
				case "getRequestDispatcher":
					return dispatcher(sc, (String) a[0]);
				case "getResourcePaths":
					return sc.getResourcePaths((String) a[0]);
				case "getResourceAsStream":
					return sc.getResourceAsStream((String) a[0]);
				case "getRealPath":
					return sc.getRealPath((String) a[0]);
				case "getMimeType":
					return sc.getMimeType((String) a[0]);
				case "getPortletContextName":
					return "web.amfscp.pos.switching";
				case "getContextPath":
					return "";
				case "getAttribute":
					return sc.getAttribute((String) a[0]);
				case "setAttribute":
					sc.setAttribute((String) a[0], a[1]);
					return null;
				case "getMajorVersion":
					return 3;
				case "getMinorVersion":
					return 0;
				case "getClassLoader":
					return PortletCall.class.getClassLoader();
				// Log calls are dropped instead of being written to the container's log.
				case "log":
					return null;
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	private static PortletRequestDispatcher dispatcher(ServletContext sc, String path) {
		return Stub.of(PortletRequestDispatcher.class, (name, a) -> {
			if (!name.equals("include") && !name.equals("forward")) {
				return Stub.UNHANDLED;
			}
			PortletCall call = of(a[0]);
			call.req.setAttribute("javax.portlet.request", a[0]);
			call.req.setAttribute("javax.portlet.response", a[1]);
			call.req.setAttribute("javax.portlet.config", call.host.portletConfig);
			call.req.setAttribute(PortletRequest.LIFECYCLE_PHASE, call.lifecycle);
			sc.getRequestDispatcher(path).include(call.portletReq, call.resp);
			return null;
		});
	}

	/**
	 * The portlet's configuration from the init parameters its component declares.
	 */
	static LiferayPortletConfig config(Map<String, String> initParams, PortletContext context) {
		return Stub.of(LiferayPortletConfig.class, (name, a) -> {
			switch (name) {
				case "getPortletName":
				case "getPortletId":
					return PortalHost.PORTLET_ID;
				case "getInitParameter":
					return initParams.get(a[0]);
				case "getInitParameterNames":
					return Collections.enumeration(initParams.keySet());
				case "getPortletContext":
					return context;
				case "getResourceBundle":
					return ResourceBundle.getBundle("content.Language", (java.util.Locale) a[0]);
				case "getPublicRenderParameterNames":
				// No supported locales or public render parameters are reported, whatever the
				// portlet's component declares.
				case "getSupportedLocales":
					return Collections.emptyEnumeration();
				case "getContainerRuntimeOptions":
				case "getPublicRenderParameterDefinitions":
					return Collections.emptyMap();
				case "getDefaultNamespace":
					return javax.xml.XMLConstants.NULL_NS_URI;
				default:
					return Stub.UNHANDLED;
			}
		});
	}

}
