package portal.host;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.document.library.kernel.service.DLAppLocalService;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaSettings;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.log.Jdk14LogFactoryImpl;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutTypePortlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.security.auth.AuthToken;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.servlet.BrowserSniffer;
import com.liferay.portal.kernel.servlet.BrowserSnifferUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.collections.ServiceReferenceMapper;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.Manifest;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletContext;
import javax.portlet.filter.RenderFilter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import portal.stub.StubData;

/**
 * The portal stand-in: plays Liferay 7.2 for the module. It sets the portal's utilities to
 * stand-in services, registers the module's components from the bundle's OSGI-INF descriptors in
 * the portal registry, starts the portlet with the init parameters its component declares, and
 * serves one portal page from embedded Tomcat, signed in as a customer of the stub data.
 * Settings: portal.port (default 8080), portal.customer (a screenName of the stub data).
 */
public class PortalHost {

	public static final String PORTLET_ID = "amfscp_pos_switching_web_portlet";
	public static final String NAMESPACE = "_" + PORTLET_ID + "_";

	static Framework framework;

	static {
		// Liferay 7.2's kernel reads Field.modifiers, which Java 12 and later hide from reflection
		// (the JVM must open java.base/jdk.internal.reflect, as portal.jvm.args in pom.xml does).
		try {
			Class<?> reflection = Class.forName("jdk.internal.reflect.Reflection");
			MethodHandles.privateLookupIn(reflection, MethodHandles.lookup())
					.findStaticVarHandle(reflection, "fieldFilterMap", Map.class).set(new HashMap<>());
		}
		catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	private static PortalHost running;

	final Tomcat tomcat = new Tomcat();
	GenericPortlet portlet;
	RenderFilter filter;
	LiferayPortletConfig portletConfig;
	PortletContext portletContext;
	private volatile JSONObject customer;

	public static void main(String[] args) throws Exception {
		PortalHost host = start(Integer.getInteger("portal.port", 8080), System.getProperty("portal.customer", "budi"));
		System.out.println("Switching Web is served at http://127.0.0.1:" + host.port() + PortletCall.PAGE
				+ " (dev mode at http://localhost:" + host.port() + PortletCall.PAGE + "), signed in as "
				+ System.getProperty("portal.customer", "budi"));
		host.tomcat.getServer().await();
	}

	/**
	 * Starts the portal once per process on the port (0 for any free one), signed in as the
	 * customer of that screenName.
	 */
	public static synchronized PortalHost start(int port, String screenName) throws Exception {
		if (running == null) {
			running = new PortalHost();
			running.boot(port);
		}
		running.signIn(screenName);
		return running;
	}

	public int port() {
		return tomcat.getConnector().getLocalPort();
	}

	/**
	 * Signs the customer of that screenName in; null signs out.
	 */
	public void signIn(String screenName) {
		customer = screenName == null ? null : StubData.find("customers", "screenName", screenName);
		if (screenName != null && customer == null) {
			throw new IllegalArgumentException("no customer " + screenName + " in the stub data");
		}
	}

	Set<Object> roles() {
		return customer == null ? Collections.emptySet() : new HashSet<>(customer.getJSONArray("roles").toList());
	}

	private void boot(int port) throws Exception {
		LogFactoryUtil.setLogFactory(new Jdk14LogFactoryImpl());
		File work = Files.createTempDirectory("portal").toFile();
		Map<String, String> felixConfig = new HashMap<>();
		felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(work, "felix").getAbsolutePath());
		felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		felixConfig.put("felix.service.urlhandlers", "false");
		framework = new FrameworkFactory().newFramework(felixConfig);
		framework.start();
		framework.getBundleContext().registerService(JournalArticleLocalService.class, PortalServices.journal(), null);

		// Every property reads as null and every array property as empty, unlike Liferay, whose
		// Props answers the values configured for the portal.
		PropsUtil.setProps(Stub.of(Props.class, (name, a) -> name.equals("getArray") ? new String[0] : null));
		RegistryUtil.setRegistry(new BasicRegistryImpl());
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(serviceTrackerMapFactory());
		new PortalUtil().setPortal(PortalServices.portal());
		new JSONFactoryUtil().setJSONFactory(PortalServices.jsonFactory());
		new HttpUtil().setHttp(PortalServices.http());
		new FileUtil().setFile(PortalServices.file());
		new LocalizationUtil().setLocalization(PortalServices.localization());
		new CalendarFactoryUtil().setCalendarFactory(PortalServices.calendarFactory());
		new DynamicQueryFactoryUtil().setDynamicQueryFactory(PortalServices.dynamicQueryFactory());
		new RestrictionsFactoryUtil().setRestrictionsFactory(PortalServices.restrictionsFactory());
		new OrderFactoryUtil().setOrderFactory(PortalServices.orderFactory());
		new PortletURLFactoryUtil().setPortletURLFactory(PortalServices.portletURLFactory());
		new ResourceActionsUtil().setResourceActions(Stub.of(ResourceActions.class, (name, a) ->
				name.startsWith("getModelResource") ? Collections.emptyList() : Stub.UNHANDLED));
		new ExpandoBridgeFactoryUtil().setExpandoBridgeFactory(Stub.of(ExpandoBridgeFactory.class, (name, a) ->
				name.equals("getExpandoBridge") ? Stub.of(ExpandoBridge.class, (n, x) -> Stub.UNHANDLED) : Stub.UNHANDLED));
		new BrowserSnifferUtil().setBrowserSniffer(Stub.of(BrowserSniffer.class, (name, a) -> Stub.UNHANDLED));
		Map<String, Object> beans = new HashMap<>();
		beans.put(CounterLocalService.class.getName(), PortalServices.counter());
		DLAppLocalService documentLibrary = PortalServices.documentLibrary();
		beans.put(DLAppLocalService.class.getName(), documentLibrary);
		// getPortletById answers one portlet with this module's id whatever id is asked, unlike
		// Liferay, which looks up the portlet registered under the given id.
		beans.put(PortletLocalService.class.getName(), Stub.of(PortletLocalService.class, (name, a) -> name.equals("getPortletApp")
				? Stub.of(PortletApp.class, (n, x) -> n.equals("isWARFile") ? true : Stub.UNHANDLED)
				: name.equals("getPortletById") ? Stub.of(com.liferay.portal.kernel.model.Portlet.class,
						(n, x) -> n.equals("getPortletId") ? PORTLET_ID : Stub.UNHANDLED) : Stub.UNHANDLED));
		long groupId = StubData.get().getLong("groupId");
		// The group answers only its id and the fixed friendly URL /customer, where a Liferay
		// group answers its getters from its stored row.
		Group group = Stub.of(Group.class, (name, a) -> name.equals("getGroupId") ? groupId
				: name.equals("getFriendlyURL") ? "/customer" : Stub.UNHANDLED);
		beans.put(GroupLocalService.class.getName(), Stub.of(GroupLocalService.class, (name, a) ->
				name.equals("getGroup") && a[0].equals(groupId) ? group : Stub.UNHANDLED));
		PortalBeanLocatorUtil.setBeanLocator(PortalServices.beanLocator(beans));
		Registry registry = RegistryUtil.getRegistry();
		registry.registerService(AuthToken.class, PortalServices.authToken());
		registry.registerService(CaptchaSettings.class, PortalServices.captchaSettings());
		Map<String, Object> captchaProperties = new HashMap<>();
		captchaProperties.put("captcha.engine.impl", PortalServices.CAPTCHA_ENGINE);
		registry.registerService(Captcha.class, PortalServices.captcha(), captchaProperties);
		seedDocuments(documentLibrary);

		Map<String, String> initParams = registerComponents(registry);

		tomcat.setBaseDir(new File(work, "tomcat").getAbsolutePath());
		tomcat.setPort(port);
		URL view = PortalHost.class.getResource("/META-INF/resources/view.jsp");
		Context context = tomcat.addWebapp("", new File(view.toURI()).getParentFile().getAbsolutePath());
		Wrapper servlet = Tomcat.addServlet(context, "portal", new PortalServlet(this));
		servlet.setMultipartConfigElement(new MultipartConfigElement(work.getAbsolutePath()));
		context.addServletMappingDecoded("", "portal");
		context.addServletMappingDecoded("/group/*", "portal");
		context.addServletMappingDecoded("/documents/*", "portal");
		tomcat.start();

		portletContext = PortletCall.context(context.getServletContext());
		portletConfig = PortletCall.config(initParams, portletContext);
		portlet.init(portletConfig);
		filter.init(null);
		// the port opens once the portlet is ready to serve
		tomcat.getConnector();
		// the portal's properties loading leaves the JDK log without a handler: log to the console
		java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
		if (root.getHandlers().length == 0) {
			root.addHandler(new java.util.logging.ConsoleHandler());
		}
	}

	/**
	 * Registers each component that the bundle's manifest lists, as the OSGi runtime does, and
	 * answers the init parameters of the portlet.
	 */
	private Map<String, String> registerComponents(Registry registry) throws Exception {
		Map<String, String> initParams = new HashMap<>();
		Enumeration<URL> manifests = PortalHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			Manifest manifest;
			try (InputStream in = manifests.nextElement().openStream()) {
				manifest = new Manifest(in);
			}
			if (!"web.amfscp.pos.switching".equals(manifest.getMainAttributes().getValue("Bundle-SymbolicName"))) {
				continue;
			}
			for (String descriptor : manifest.getMainAttributes().getValue("Service-Component").split(",")) {
				Element component;
				try (InputStream in = PortalHost.class.getClassLoader().getResourceAsStream(descriptor.trim())) {
					component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				}
				Map<String, Object> properties = new HashMap<>();
				NodeList nodes = component.getElementsByTagName("property");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element p = (Element) nodes.item(i);
					String value = p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim();
					properties.put(p.getAttribute("name"), value);
					if (p.getAttribute("name").startsWith("javax.portlet.init-param.")) {
						initParams.put(p.getAttribute("name").substring("javax.portlet.init-param.".length()), value);
					}
				}
				List<String> services = new ArrayList<>();
				nodes = component.getElementsByTagName("provide");
				for (int i = 0; i < nodes.getLength(); i++) {
					services.add(((Element) nodes.item(i)).getAttribute("interface"));
				}
				Element implementation = (Element) component.getElementsByTagName("implementation").item(0);
				// Each component is made with its no-argument constructor alone: no references are
				// injected and no activate method is called, unlike OSGi Declarative Services,
				// which does both before the component is used; the portlet and the filter are
				// kept here instead of being registered.
				Object instance = Class.forName(implementation.getAttribute("class")).getDeclaredConstructor().newInstance();
				if (instance instanceof GenericPortlet) {
					portlet = (GenericPortlet) instance;
				}
				else if (instance instanceof RenderFilter) {
					filter = (RenderFilter) instance;
				}
				else {
					registry.registerService(services.toArray(new String[0]), instance, properties);
				}
			}
		}
		if (portlet == null || filter == null) {
			throw new IllegalStateException("the module's OSGI-INF descriptors were not found: build it with bnd first");
		}
		return initParams;
	}

	/**
	 * The files of the folders under stubs/data/documents, in the site's document library.
	 */
	private static void seedDocuments(DLAppLocalService documentLibrary) throws Exception {
		long groupId = StubData.get().getLong("groupId");
		File[] folders = new File(StubData.dataDir(), "documents").listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			long folderId = documentLibrary.addFolder(0, groupId, 0, folder.getName(), "", null).getFolderId();
			for (File file : folder.listFiles()) {
				documentLibrary.addFileEntry(0, groupId, folderId, file.getName(), "application/pdf", file.getName(), "",
						"", file, null);
			}
		}
	}

	/**
	 * The page's theme display: the signed-in customer (or a guest), the site, the locale and
	 * the portal URL of the request's host.
	 */
	ThemeDisplay themeDisplay(HttpServletRequest req) throws Exception {
		JSONObject c = customer;
		// A guest gets the user id 10101, and every user gets the US locale and the JVM's default
		// time zone, where Liferay uses the company's default user and the language and time zone
		// of the user or the request.
		long userId = c == null ? 10101 : c.getLong("userId");
		User user = Stub.of(User.class, (name, a) -> {
			switch (name) {
				case "getUserId":
					return userId;
				case "getScreenName":
					return c == null ? "guest" : c.getString("screenName");
				case "getFullName":
					return c == null ? "Guest" : c.getString("firstName") + " " + c.getString("lastName");
				case "getEmailAddress":
					return c == null ? "" : c.getString("email");
				case "getCompanyId":
					return StubData.get().getLong("companyId");
				case "getLocale":
					return Locale.US;
				case "getTimeZone":
					return TimeZone.getDefault();
				case "isDefaultUser":
					return c == null;
				default:
					return Stub.UNHANDLED;
			}
		});
		ThemeDisplay td = new ThemeDisplay();
		td.setCompany(Stub.of(Company.class, (name, a) -> name.equals("getCompanyId") ? StubData.get().getLong("companyId")
				: name.equals("getGroupId") ? StubData.get().getLong("groupId") : Stub.UNHANDLED));
		// Every page is layout 1 of the configured site, and hasPortletId is true only for this
		// module's portlet, where Liferay answers from the page's stored layout and the portlets
		// placed on it.
		td.setLayout(Stub.of(Layout.class, (name, a) -> name.equals("getPlid") ? 1L
				: name.equals("getGroupId") ? StubData.get().getLong("groupId") : Stub.UNHANDLED));
		td.setLayoutTypePortlet(Stub.of(LayoutTypePortlet.class, (name, a) -> name.equals("hasPortletId")
				? PORTLET_ID.equals(a[0]) : Stub.UNHANDLED));
		td.setUser(user);
		td.setRealUser(user);
		td.setSignedIn(c != null);
		td.setLocale(Locale.US);
		td.setLanguageId("en_US");
		td.setTimeZone(TimeZone.getDefault());
		td.setScopeGroupId(StubData.get().getLong("groupId"));
		td.setSiteGroupId(StubData.get().getLong("groupId"));
		td.setPlid(1);
		// Only isCompanyAdmin and getUserId are answered, and company admin means the customer's
		// roles in the stub data include Administrator, where Liferay's permission checker reads
		// the user's role assignments from the portal.
		td.setPermissionChecker(Stub.of(PermissionChecker.class, (name, a) -> name.equals("isCompanyAdmin")
				? roles().contains("Administrator") : name.equals("getUserId") ? userId : Stub.UNHANDLED));
		td.getPortletDisplay().setId(PORTLET_ID);
		td.setServerName(req.getServerName());
		td.setServerPort(req.getServerPort());
		td.setSecure(req.isSecure());
		// The portal URL always carries the port, unlike Liferay's PortalUtil.getPortalURL, which
		// leaves out 80 for http and 443 for https.
		td.setPortalURL(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort());
		td.setPathFriendlyURLPrivateGroup("/group");
		td.setPathFriendlyURLPublic("/web");
		td.setPathMain("/c");
		td.setPathContext("");
		td.setURLCurrent(req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString()));
		return td;
	}

	/**
	 * Maps of the registered services by a property's value or by the keys a mapper gives them.
	 */
	private static ServiceTrackerMapFactory serviceTrackerMapFactory() {
		return Stub.of(ServiceTrackerMapFactory.class, (name, a) -> {
			if (!name.equals("openSingleValueMap")) {
				return Stub.UNHANDLED;
			}
			Class<?> type = (Class<?>) a[0];
			String filterOrKey = (String) a[1];
			ServiceReferenceMapper<Object, Object> mapper = a.length > 2 ? (ServiceReferenceMapper<Object, Object>) a[2] : null;
			// The map is rebuilt from the registry on every call and keeps the first reference
			// listed for each key, and close does nothing, whereas Liferay's single value map
			// tracks services as they come and go and keeps the one with the highest service
			// ranking.
			return Stub.of(ServiceTrackerMap.class, (n, x) -> {
				Registry registry = RegistryUtil.getRegistry();
				Map<Object, Object> services = new HashMap<>();
				for (ServiceReference<?> ref : registry.getServiceReferences(type.getName(),
						"(&(objectClass=" + type.getName() + ")" + (mapper == null ? "(" + filterOrKey + "=*)" : filterOrKey) + ")")) {
					if (mapper == null) {
						services.putIfAbsent(ref.getProperty(filterOrKey), ref);
					}
					else {
						mapper.map((ServiceReference<Object>) ref, key -> services.putIfAbsent(key, ref));
					}
				}
				switch (n) {
					case "getService":
						Object ref = services.get(x[0]);
						return ref == null ? null : registry.getService((ServiceReference<?>) ref);
					case "containsKey":
						return services.containsKey(x[0]);
					case "keySet":
						return services.keySet();
					case "close":
						return null;
					default:
						return Stub.UNHANDLED;
				}
			});
		});
	}

}
