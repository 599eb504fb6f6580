package api.amfs.content.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the maker's web content helper: the value of a field of a web content article.
 */
public class ContentUtil {

	/**
	 * The text of the index-th (from 1) dynamic element named field in the article XML, in the
	 * language of the theme display when the article has it, else in its first language.
	 */
	public static String getWebContentVal(String xml, int index, String field, ThemeDisplay themeDisplay)
			throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		NodeList elements = root.getElementsByTagName("dynamic-element");
		int found = 0;
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (field.equals(element.getAttribute("name")) && ++found == index) {
				NodeList contents = element.getElementsByTagName("dynamic-content");
				String languageId = LocaleUtil.toLanguageId(themeDisplay.getLocale());
				for (int j = 0; j < contents.getLength(); j++) {
					Element content = (Element) contents.item(j);
					if (languageId.equals(content.getAttribute("language-id"))) {
						return content.getTextContent();
					}
				}
				return contents.getLength() > 0 ? contents.item(0).getTextContent() : "";
			}
		}
		return "";
	}

}
