/*
 * Liferay portal services, each built with Stub.of from a handler that answers only the method
 * names listed in it; JSON, counters, the captcha and the document library keep their state in
 * memory, in the session or in a temporary folder, and differ from Liferay where noted below.
 */
package portal.host;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaSettings;
import com.liferay.portal.kernel.captcha.CaptchaTextException;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactory;
import com.liferay.portal.kernel.dao.orm.OrderFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.security.auth.AuthToken;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.CalendarFactory;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.Localization;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Portal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.PortletRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import portal.stub.ListDynamicQuery;
import portal.stub.StubData;

/**
 * Part of the portal stand-in: the portal services that the module and the maker's libraries
 * call, each answering only the methods they use.
 */
class PortalServices {

	static Portal portal() {
		return Stub.of(Portal.class, (name, a) -> {
			switch (name) {
				case "getHttpServletRequest":
					return PortletCall.of(a[0]).portletReq;
				case "getHttpServletResponse":
					return PortletCall.of(a[0]).resp;
				case "getOriginalServletRequest":
					return a[0] instanceof HttpServletRequestWrapper ? ((HttpServletRequestWrapper) a[0]).getRequest() : a[0];
				case "getLiferayPortletRequest":
					return PortletCall.of(a[0]).request;
				case "getLiferayPortletResponse":
					return PortletCall.of(a[0]).response;
				case "getPortletId":
					// The portlet id is fixed and the request argument is ignored, whereas Liferay
					// reads the id from the request.
					return PortalHost.PORTLET_ID;
				case "getPortletNamespace":
					return "_" + a[0] + "_";
				case "getUploadPortletRequest":
					return upload(PortletCall.of(a[0]));
				case "escapeRedirect":
					return escapeRedirect((String) a[0]);
				case "copyRequestParameters":
					// Does nothing here, whereas Liferay copies the action request's parameters to
					// the response's render parameters.
					return null;
				case "getExpandoBridgeAttributes":
					return new java.util.HashMap<>();
				case "getPathMain":
					return "/c";
				case "getPathContext":
					return "";
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	/**
	 * A redirect to this portal only: a path, or a URL of this machine; null for another host.
	 */
	static String escapeRedirect(String url) {
		if (url == null || url.isEmpty() || (url.startsWith("/") && !url.startsWith("//"))) {
			return url;
		}
		try {
			// Only these two host names pass here, whereas Liferay checks the redirect against its
			// configured allowed domains or IP addresses.
			String host = URI.create(url).getHost();
			return "localhost".equals(host) || "127.0.0.1".equals(host) ? url : null;
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static UploadPortletRequest upload(PortletCall call) {
		return Stub.of(UploadPortletRequest.class, (name, a) -> {
			File file = a.length > 0 ? call.files.get(a[0]) : null;
			switch (name) {
				case "getFile":
					return file;
				case "getFileName":
					return file == null ? null : file.getName();
				case "getSize":
					return file == null ? 0L : file.length();
				case "getParameter":
					return PortletCall.first(call.params, (String) a[0]);
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	static JSONFactory jsonFactory() {
		return Stub.of(JSONFactory.class, (name, a) -> {
			switch (name) {
				case "createJSONObject":
					return json(a.length == 0 ? new org.json.JSONObject() : new org.json.JSONObject((String) a[0]));
				case "createJSONArray":
					return json(a.length == 0 ? new org.json.JSONArray() : new org.json.JSONArray((String) a[0]));
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	static JSONObject json(org.json.JSONObject o) {
		JSONObject[] self = new JSONObject[1];
		self[0] = Stub.of(JSONObject.class, (name, a) -> {
			String k = a.length > 0 && a[0] instanceof String ? (String) a[0] : null;
			switch (name) {
				case "put":
					o.put(k, unwrap(a[1]));
					return self[0];
				case "getString":
					return a.length > 1 ? o.optString(k, (String) a[1]) : o.optString(k);
				case "getJSONObject":
					return o.optJSONObject(k) == null ? null : json(o.optJSONObject(k));
				case "getJSONArray":
					return o.optJSONArray(k) == null ? null : json(o.optJSONArray(k));
				case "getDouble":
					return o.optDouble(k, a.length > 1 ? (Double) a[1] : 0d);
				case "getInt":
					// getInt, getLong and getBoolean ignore a default argument and give 0 or false
					// for a missing key, whereas Liferay returns the default it is given.
					return o.optInt(k);
				case "getLong":
					return o.optLong(k);
				case "getBoolean":
					return o.optBoolean(k);
				case "has":
					return o.has(k);
				case "isNull":
					return o.isNull(k);
				case "length":
					return o.length();
				case "keys":
					return o.keys();
				case "remove":
					return o.remove(k);
				case "toString":
					return o.toString();
				case "toJSONString":
					return o.toString();
				default:
					return Stub.UNHANDLED;
			}
		});
		return self[0];
	}

	static JSONArray json(org.json.JSONArray o) {
		JSONArray[] self = new JSONArray[1];
		self[0] = Stub.of(JSONArray.class, (name, a) -> {
			switch (name) {
				case "put":
					o.put(unwrap(a[0]));
					return self[0];
				case "getJSONObject":
					return o.optJSONObject((Integer) a[0]) == null ? null : json(o.optJSONObject((Integer) a[0]));
				case "getString":
					return o.optString((Integer) a[0]);
				case "length":
					return o.length();
				case "toString":
				case "toJSONString":
					return o.toString();
				default:
					return Stub.UNHANDLED;
			}
		});
		return self[0];
	}

	private static Object unwrap(Object value) {
		if (value instanceof JSONObject || value instanceof JSONArray) {
			// put stores a copy made from the child's text, so later changes to that child do not
			// reach this object, whereas Liferay stores the child's own underlying object.
			String text = value.toString();
			return value instanceof JSONObject ? new org.json.JSONObject(text) : new org.json.JSONArray(text);
		}
		return value;
	}

	static Http http() {
		return Stub.of(Http.class, (name, a) -> {
			switch (name) {
				case "getDomain":
					String host = URI.create((String) a[0]).getHost();
					return host == null ? a[0] : host;
				case "setParameter":
				// addParameter here also drops an earlier value of the same name, as setParameter
				// does, whereas in Liferay addParameter only appends; for example, "/p?x=1" with x
				// set to 2 gives "/p?" and then "/p?x=2".
				case "addParameter":
					String url = (String) a[0];
					String param = PortletCall.encode((String) a[1]) + "=" + PortletCall.encode(String.valueOf(a[2]));
					url = url.replaceAll("([?&])" + Pattern.quote(PortletCall.encode((String) a[1])) + "=[^&#]*&?", "$1");
					url = url.endsWith("?") || url.endsWith("&") ? url : url + (url.contains("?") ? "&" : "?");
					return url + param;
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	static com.liferay.portal.kernel.util.File file() {
		return Stub.of(com.liferay.portal.kernel.util.File.class, (name, a) -> {
			switch (name) {
				case "exists":
					return a[0] instanceof File ? ((File) a[0]).exists() : new File((String) a[0]).exists();
				case "getExtension":
					String fileName = (String) a[0];
					int pos = fileName == null ? -1 : fileName.lastIndexOf('.');
					return pos < 0 ? "" : fileName.substring(pos + 1).toLowerCase();
				case "getBytes":
					if (a[0] instanceof File) {
						return Files.readAllBytes(((File) a[0]).toPath());
					}
					return ((InputStream) a[0]).readAllBytes();
				case "delete":
					return a[0] instanceof File ? ((File) a[0]).delete() : new File((String) a[0]).delete();
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	/**
	 * Localized values in the portal's XML form: the text of the language, or of the default
	 * language when the language has none.
	 */
	static Localization localization() {
		return Stub.of(Localization.class, (name, a) -> {
			String xml = (String) a[0];
			boolean isXml = xml != null && xml.contains("<root");
			Matcher defaultLocale = Pattern.compile("default-locale=\"([^\"]*)\"").matcher(isXml ? xml : "");
			String defaultId = defaultLocale.find() ? defaultLocale.group(1) : null;
			switch (name) {
				case "getLocalization":
					if (!isXml) {
						return xml;
					}
					String text = value(xml, (String) a[1]);
					boolean useDefault = a.length < 3 || !(a[2] instanceof Boolean) || (Boolean) a[2];
					return text != null ? text : useDefault && defaultId != null && value(xml, defaultId) != null
							? value(xml, defaultId) : "";
				case "getDefaultLanguageId":
					return defaultId != null ? defaultId
							: a.length > 1 ? ((Locale) a[1]).toString() : Locale.getDefault().toString();
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	private static String value(String xml, String languageId) {
		Matcher m = Pattern.compile("<(\\w+) language-id=\"" + Pattern.quote(languageId) + "\">(.*?)</\\1>",
				Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2) : null;
	}

	static CalendarFactory calendarFactory() {
		return Stub.of(CalendarFactory.class, (name, a) -> {
			if (!name.equals("getCalendar")) {
				return Stub.UNHANDLED;
			}
			Calendar cal = Calendar.getInstance();
			// Only a TimeZone argument is used; a Locale passed to getCalendar is ignored, whereas
			// Liferay builds the calendar for that locale.
			for (Object arg : a) {
				if (arg instanceof TimeZone) {
					cal.setTimeZone((TimeZone) arg);
				}
			}
			return cal;
		});
	}

	static DynamicQueryFactory dynamicQueryFactory() {
		return Stub.of(DynamicQueryFactory.class, (name, a) -> name.equals("forClass") ? new ListDynamicQuery() : Stub.UNHANDLED);
	}

	static RestrictionsFactory restrictionsFactory() {
		return Stub.of(RestrictionsFactory.class,
				(name, a) -> name.equals("eq") ? new ListDynamicQuery.Eq((String) a[0], a[1]) : Stub.UNHANDLED);
	}

	static OrderFactory orderFactory() {
		return Stub.of(OrderFactory.class, (name, a) -> name.equals("asc") || name.equals("desc")
				? new ListDynamicQuery.By((String) a[0], name.equals("asc")) : Stub.UNHANDLED);
	}

	static PortletURLFactory portletURLFactory() {
		return Stub.of(PortletURLFactory.class, (name, a) -> name.equals("create")
				? PortletCall.of(a[0]).url((String) a[a.length - 1]) : Stub.UNHANDLED);
	}

	/**
	 * The session's CSRF token, made at its first use.
	 */
	static AuthToken authToken() {
		return Stub.of(AuthToken.class, (name, a) -> {
			if (!name.equals("getToken")) {
				return Stub.UNHANDLED;
			}
			HttpSession session = ((HttpServletRequest) a[0]).getSession();
			String token = (String) session.getAttribute("LIFERAY_SHARED_AUTH_TOKEN#CSRF");
			if (token == null) {
				token = Long.toString(Math.abs(random.nextLong()), 36);
				session.setAttribute("LIFERAY_SHARED_AUTH_TOKEN#CSRF", token);
			}
			return token;
		});
	}

	private static final SecureRandom random = new SecureRandom();
	static final String CAPTCHA_ENGINE = "portal.host.SimpleCaptcha";
	private static final String CAPTCHA_TEXT = "CAPTCHA_TEXT";

	static CaptchaSettings captchaSettings() {
		// setCaptchaEngine ignores its argument, so getCaptchaEngine always gives this class name.
		return Stub.of(CaptchaSettings.class, (name, a) -> name.equals("getCaptchaEngine") ? CAPTCHA_ENGINE
				: name.equals("setCaptchaEngine") ? null : Stub.UNHANDLED);
	}

	/**
	 * A captcha that serves a PNG of five random characters (also written, with the session, to the
	 * outbox file captcha.log, as a tester reads the image) and checks the typed captchaText once.
	 */
	static Captcha captcha() {
		return Stub.of(Captcha.class, (name, a) -> {
			switch (name) {
				case "serveImage":
					PortletCall call = PortletCall.of(a[0]);
					String text = "";
					for (int i = 0; i < 5; i++) {
						text += "abcdefhkmnprstuvwxyz2345678".charAt(random.nextInt(27));
					}
					call.req.getSession().setAttribute(CAPTCHA_TEXT, text);
					StubData.send("captcha", call.req.getSession().getId() + " " + text);
					BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, 150, 50);
					g.setColor(Color.DARK_GRAY);
					g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
					g.drawString(text, 20, 36);
					g.dispose();
					ResourceResponse response = (ResourceResponse) a[1];
					response.setContentType("image/png");
					response.getPortletOutputStream().write(png(image));
					return null;
				case "check":
					HttpSession session = PortletCall.of(a[0]).req.getSession();
					Object expected = session.getAttribute(CAPTCHA_TEXT);
					session.removeAttribute(CAPTCHA_TEXT);
					if (expected == null || !expected.toString().equalsIgnoreCase(
							ParamUtil.getString((PortletRequest) a[0], "captchaText"))) {
						throw new CaptchaTextException();
					}
					return null;
				case "isEnabled":
					// Always true here, whereas in Liferay the answer depends on the captcha
					// settings and on how many challenges the user has already passed.
					return true;
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	/**
	 * The image as PNG (written here: the portal API jar lists an image reader that ImageIO cannot
	 * load).
	 */
	private static byte[] png(BufferedImage image) throws IOException {
		java.io.ByteArrayOutputStream pixels = new java.io.ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(pixels)) {
			for (int y = 0; y < image.getHeight(); y++) {
				z.write(0);
				for (int x = 0; x < image.getWidth(); x++) {
					int rgb = image.getRGB(x, y);
					z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
				}
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(image.getWidth()).putInt(image.getHeight());
		header.put((byte) 8).put((byte) 2);
		chunk(out, "IHDR", header.array());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		out.write(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	static CounterLocalService counter() {
		Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
		// A size argument is ignored and each call adds one, so the first value for a name is 101;
		// Liferay's increment(name, size) adds the given size.
		return Stub.of(CounterLocalService.class, (name, a) -> name.equals("increment")
				? counters.computeIfAbsent(a.length > 0 ? (String) a[0] : "", k -> new AtomicLong(100)).incrementAndGet()
				: Stub.UNHANDLED);
	}

	static BeanLocator beanLocator(Map<String, Object> beans) {
		return Stub.of(BeanLocator.class, (name, a) -> {
			switch (name) {
				case "locate":
					return beans.get(a[0]);
				case "getClassLoader":
					return PortalServices.class.getClassLoader();
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	/**
	 * Web contents by URL title, from the webContents of the stub data, as articles whose content
	 * holds one "content" field.
	 */
	static JournalArticleLocalService journal() {
		return Stub.of(JournalArticleLocalService.class, (name, a) -> {
			if (!name.equals("getArticleByUrlTitle")) {
				return Stub.UNHANDLED;
			}
			// The group id in a[0] is ignored, so an article is found by its URL title alone.
			String urlTitle = (String) a[1];
			org.json.JSONObject contents = StubData.get().getJSONObject("webContents");
			if (!contents.has(urlTitle)) {
				throw new NoSuchArticleException("No web content with the URL title " + urlTitle);
			}
			String xml = "<?xml version=\"1.0\"?><root available-locales=\"en_US\" default-locale=\"en_US\">"
					+ "<dynamic-element name=\"content\" type=\"text_area\"><dynamic-content language-id=\"en_US\"><![CDATA["
					+ contents.getString(urlTitle) + "]]></dynamic-content></dynamic-element></root>";
			return Stub.of(JournalArticle.class, (n, x) -> n.equals("getContent") ? xml
					: n.equals("getUrlTitle") ? urlTitle : Stub.UNHANDLED);
		});
	}

	/**
	 * A document library kept in memory, with the files' contents in a temporary folder.
	 */
	static DLAppLocalService documentLibrary() throws IOException {
		File store = Files.createTempDirectory("portal-dl").toFile();
		Map<Long, Object[]> folders = new ConcurrentHashMap<>();
		Map<Long, Object[]> files = new ConcurrentHashMap<>();
		AtomicLong ids = new AtomicLong(5000);
		return Stub.of(DLAppLocalService.class, (name, a) -> {
			switch (name) {
				case "getFolder":
					if (a.length == 1) {
						Object[] f = folders.get(a[0]);
						if (f == null) {
							throw new NoSuchFolderException("No folder " + a[0]);
						}
						return folder(f);
					}
					for (Object[] f : folders.values()) {
						if (f[1].equals(a[0]) && f[2].equals(a[1]) && f[3].equals(a[2])) {
							return folder(f);
						}
					}
					throw new NoSuchFolderException("No folder " + a[2] + " in " + a[1]);
				case "addFolder":
					long folderId = ids.incrementAndGet();
					Object[] f = {folderId, a[1], a[2], a[3]};
					folders.put(folderId, f);
					return folder(f);
				case "deleteFolder":
					// Only files and subfolders directly in the folder are removed, and files in
					// deeper subfolders stay, whereas Liferay deletes the whole tree.
					files.values().removeIf(x -> x[2].equals(a[0]));
					folders.values().removeIf(x -> x[2].equals(a[0]));
					folders.remove(a[0]);
					return null;
				case "addFileEntry":
					long fileEntryId = ids.incrementAndGet();
					File content = new File(store, String.valueOf(fileEntryId));
					Object source = a[a.length - 2] instanceof Long ? a[a.length - 3] : a[a.length - 2];
					InputStream in = source instanceof File ? new FileInputStream((File) source)
							: source instanceof byte[] ? new ByteArrayInputStream((byte[]) source) : (InputStream) source;
					try (InputStream input = in) {
						Files.copy(input, content.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					String title = a.length >= 10 ? (String) a[5] : (String) a[3];
					Object[] e = {fileEntryId, a[1], a[2], title, a[3], a[4], content};
					files.put(fileEntryId, e);
					return fileEntry(e);
				case "getFileEntry":
					if (a.length == 1) {
						Object[] x = files.get(a[0]);
						if (x == null) {
							throw new NoSuchFileEntryException("No file entry " + a[0]);
						}
						return fileEntry(x);
					}
					for (Object[] x : files.values()) {
						if (x[1].equals(a[0]) && x[2].equals(a[1]) && x[3].equals(a[2])) {
							return fileEntry(x);
						}
					}
					throw new NoSuchFileEntryException("No file entry " + a[2] + " in " + a[1]);
				case "deleteFileEntry":
					Object[] removed = files.remove(a[0]);
					if (removed == null) {
						throw new NoSuchFileEntryException("No file entry " + a[0]);
					}
					((File) removed[6]).delete();
					return null;
				case "getFileEntries":
					List<FileEntry> list = new ArrayList<>();
					for (Object[] x : files.values()) {
						if (x[1].equals(a[0]) && x[2].equals(a[1])) {
							list.add(fileEntry(x));
						}
					}
					return list;
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	// {folderId, groupId, parentFolderId, name}
	private static Folder folder(Object[] f) {
		return Stub.of(Folder.class, (name, a) -> {
			switch (name) {
				case "getFolderId":
					return f[0];
				case "getGroupId":
				case "getRepositoryId":
					return f[1];
				case "getParentFolderId":
					return f[2];
				case "getName":
					return f[3];
				default:
					return Stub.UNHANDLED;
			}
		});
	}

	// {fileEntryId, groupId, folderId, title, fileName, mimeType, content}
	private static FileEntry fileEntry(Object[] e) {
		return Stub.of(FileEntry.class, (name, a) -> {
			switch (name) {
				case "getFileEntryId":
					return e[0];
				case "getGroupId":
				case "getRepositoryId":
					return e[1];
				case "getFolderId":
					return e[2];
				case "getTitle":
					return e[3];
				case "getFileName":
					return e[4];
				case "getMimeType":
					return e[5];
				case "getSize":
					return ((File) e[6]).length();
				case "getContentStream":
					return new FileInputStream((File) e[6]);
				default:
					return Stub.UNHANDLED;
			}
		});
	}

}
