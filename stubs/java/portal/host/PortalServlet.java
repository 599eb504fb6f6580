/*
 * Serves the portlet's page over plain HTTP. It strips the portlet namespace from parameters,
 * picks the phase from p_p_lifecycle, and runs the portlet's render, action or resource method
 * through a PortletCall. It then deletes the upload temp files, and it answers /documents/ paths
 * from the document library.
 */
package portal.host;

import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.filter.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Part of the portal stand-in: the portal page. A render (p_p_lifecycle 0) runs the portlet's
 * render filter and then the portlet inside the page; an action (1) runs the portlet's action and
 * redirects to where it sends the browser, or to the render with the parameters it set; a resource
 * (2, p_p_resource_id) answers what the portlet serves. Portlet parameters carry the portlet's
 * namespace; a multipart post hands its files on as the upload request's files, which are removed
 * once the call is served, as the portal does. /documents/... serves the document library's files.
 */
class PortalServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final transient PortalHost host;

	PortalServlet(PortalHost host) {
		this.host = host;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
		try {
			if (path.startsWith("/documents/")) {
				document(path, req, resp);
			}
			else if (!path.startsWith(PortletCall.PAGE)) {
				resp.sendRedirect(PortletCall.PAGE);
			}
			else {
				page(req, resp);
			}
		}
		catch (Exception | Error e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	private void page(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		req.setCharacterEncoding("UTF-8");
		ThemeDisplay themeDisplay = host.themeDisplay(req);
		req.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		Map<String, String[]> params = new LinkedHashMap<>();
		Map<String, File> files = new HashMap<>();
		String contentType = req.getContentType();
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			for (Part part : req.getParts()) {
				String name = part.getName().startsWith(PortalHost.NAMESPACE)
						? part.getName().substring(PortalHost.NAMESPACE.length()) : part.getName();
				if (part.getSubmittedFileName() == null) {
					try (InputStream in = part.getInputStream()) {
						String value = new String(FileUtil.getBytes(in), StandardCharsets.UTF_8);
						String[] old = params.getOrDefault(name, new String[0]);
						String[] values = java.util.Arrays.copyOf(old, old.length + 1);
						values[old.length] = value;
						params.put(name, values);
					}
				}
				else if (part.getSize() > 0) {
					File dir = Files.createTempDirectory("upload").toFile();
					File file = new File(dir, new File(part.getSubmittedFileName()).getName());
					part.write(file.getAbsolutePath());
					files.put(name, file);
				}
			}
		}
		req.getParameterMap().forEach((name, values) -> {
			if (name.startsWith(PortalHost.NAMESPACE)) {
				params.putIfAbsent(name.substring(PortalHost.NAMESPACE.length()), values);
			}
		});
		String lifecycle = req.getParameter("p_p_lifecycle");
		String phase = "1".equals(lifecycle) ? PortletRequest.ACTION_PHASE
				: "2".equals(lifecycle) ? PortletRequest.RESOURCE_PHASE : PortletRequest.RENDER_PHASE;
		PortletCall call = new PortletCall(host, req, resp, themeDisplay, phase, req.getParameter("p_p_resource_id"),
				params, files);
		if (phase.equals(PortletRequest.ACTION_PHASE)) {
			host.portlet.processAction((ActionRequest) call.request, (ActionResponse) call.response);
			String location = call.redirect;
			if (location == null || location.isEmpty()) {
				location = call.pageUrl(PortletRequest.RENDER_PHASE, null, call.renderParams);
			}
			resp.sendRedirect(location);
		}
		else if (phase.equals(PortletRequest.RESOURCE_PHASE)) {
			host.portlet.serveResource((ResourceRequest) call.request, (ResourceResponse) call.response);
		}
		else {
			resp.setContentType("text/html;charset=UTF-8");
			PrintWriter out = resp.getWriter();
			out.print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Switching Web</title></head><body>"
					+ "<header>Portal stand-in &middot; signed in as "
					+ (themeDisplay.isSignedIn() ? themeDisplay.getUser().getFullName() : "nobody").replace("<", "&lt;")
					+ " &middot; <a href=\"" + PortletCall.PAGE + "\">Switching</a></header><main id=\"portlet_"
					+ PortalHost.PORTLET_ID + "\">");
			// Only the render phase passes through the portlet's filter, and this chain's action,
			// resource and event entries do nothing, whereas a portlet container also runs action
			// and resource filters.
			FilterChain chain = new FilterChain() {

				@Override
				public void doFilter(RenderRequest request, RenderResponse response) throws IOException,
						javax.portlet.PortletException {
					host.portlet.render(request, response);
				}

				@Override
				public void doFilter(ActionRequest request, ActionResponse response) {
				}

				@Override
				public void doFilter(ResourceRequest request, ResourceResponse response) {
				}

				@Override
				public void doFilter(javax.portlet.EventRequest request, javax.portlet.EventResponse response) {
				}

			};
			host.filter.doFilter((RenderRequest) call.request, (RenderResponse) call.response, chain);
			out.print("</main></body></html>");
			SessionErrors.clear(call.request);
			SessionMessages.clear(call.request);
		}
		files.values().forEach(f -> {
			f.delete();
			f.getParentFile().delete();
		});
	}

	private void document(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String[] parts = path.split("/", 5);
		FileEntry fileEntry;
		try {
			fileEntry = DLAppLocalServiceUtil.getFileEntry(Long.parseLong(parts[2]), Long.parseLong(parts[3]),
					URLDecoder.decode(parts[4], "UTF-8"));
		}
		catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType(fileEntry.getMimeType());
		if (req.getParameter("download") != null) {
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileEntry.getTitle() + "\"");
		}
		try (InputStream in = fileEntry.getContentStream()) {
			resp.getOutputStream().write(FileUtil.getBytes(in));
		}
	}

}
