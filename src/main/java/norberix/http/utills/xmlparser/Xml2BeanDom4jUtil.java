/*
 * Turns the two XML configuration files into beans with dom4j: one method builds an
 * Mtmapping_Dom4j list of md entries, the other a Server_Conf_Dom4j from <pm> and <redirect>
 * elements. Each call creates its own SAXReader with external general and parameter entities
 * switched off, reads the whole document from the given system ID string, then walks the root's
 * direct children. The class keeps no state between calls, and malformed or missing content
 * surfaces as exceptions thrown to the caller.
 */
package norberix.http.utills.xmlparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class Xml2BeanDom4jUtil {

    /**
     * Declares throws Exception because the SAXException from setFeature and the DocumentException
     * from read both pass through unwrapped.
     */
    public static Mtmapping_Dom4j mtmappingDom4j_bean(String xml_mt_path) throws Exception {
        Mtmapping_Dom4j mtmapping_dom4j = new Mtmapping_Dom4j();
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = reader.read(xml_mt_path);
        Element rootElement = document.getRootElement();
        // Only direct md children of the root are read; nested or differently named elements are
        // ignored.
        List<Element> mds = rootElement.elements("md");
        List<Mtmapping_Dom4j.Md> mdList = new ArrayList<>();
        for (int i = 0; i < mds.size(); i++) {
            Element element = mds.get(i);
            Iterator<Attribute> md_attributeIterator = mds.get(i).attributeIterator();
            Mtmapping_Dom4j.Md md = new Mtmapping_Dom4j.Md();
            // The first content node's text is taken as-is, so <md name="a">x</md> yields "x"; an
            // md with no content throws IndexOutOfBoundsException.
            String valueOf = String.valueOf(element.content().get(0).getText());
            md.setValue(valueOf);
            // Only the name, describe and excludelpermis attributes are copied; any other
            // attribute is ignored.
            while (md_attributeIterator.hasNext()) {
                Attribute attribute = md_attributeIterator.next();
                String attributeName = attribute.getName();
                String attributeValue = attribute.getValue();
                if (attributeName.equals("name")) {
                    md.setName(attributeValue);
                } else if (attributeName.equals("describe")) {
                    md.setDescribe(attributeValue);
                } else if (attributeName.equals("excludelpermis")) {
                    md.setExcludelpermis(attributeValue);
                }
            }
            // String.valueOf never yields null here, so an md is dropped only when it has no name
            // attribute; for example, <md describe="d">x</md> is skipped.
            if (md.getName() != null && md.getValue() != null) {
                mdList.add(md);

            }
        }
        mtmapping_dom4j.setMdList(mdList);
        return mtmapping_dom4j;

    }

    /**
     * The SAXException from setFeature is wrapped in DocumentException, so callers handle a single
     * checked type.
     */
    public static Server_Conf_Dom4j serverConfDom4j_bean(String xml_server_conf_path) throws DocumentException {
        Server_Conf_Dom4j server_conf_dom4j = new Server_Conf_Dom4j();
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        Document document = reader.read(xml_server_conf_path);
        Element rootElement = document.getRootElement();

        List<Element> pms = rootElement.elements("pm");

        // The root must contain a redirectss element; element() returns null otherwise and the
        // next line throws NullPointerException.
        Element redirectss = rootElement.element("redirectss");

        List<Element> redirects = redirectss.elements("redirect");


        List<Server_Conf_Dom4j.Redirect> redirectList = new ArrayList<>();


        for (int i = 0; i < pms.size(); i++) {
            Element pm_element = pms.get(i);
            Iterator<Attribute> pm_attributeIterator = pms.get(i).attributeIterator();
            // 元素内容为空时（如 <pm type="webRoot"></pm>）取空串
            String valueOf = pm_element.content().isEmpty() ? "" : String.valueOf(pm_element.content().get(0).getText());

            // Every attribute's value, not its name, is matched against the setting keys, so <pm
            // type="port">8080</pm> sets port to "8080" whatever the attribute is called.
            while (pm_attributeIterator.hasNext()) {
                Attribute attribute = pm_attributeIterator.next();
                String attributeValue = attribute.getValue();

                // The checks are independent ifs, and a later pm with the same key overwrites an
                // earlier one.
                if (attributeValue.equals("port")) {
                    server_conf_dom4j.setPort(valueOf);
                }
                if (attributeValue.equals("dburl")) {
                    server_conf_dom4j.setDburl(valueOf);
                }
                if (attributeValue.equals("dbdriver")) {
                    server_conf_dom4j.setDbdriver(valueOf);
                }
                if (attributeValue.equals("dbuser")) {
                    server_conf_dom4j.setDbuser(valueOf);
                }
                if (attributeValue.equals("dbpassword")) {
                    server_conf_dom4j.setDbpassword(valueOf);
                }
                if (attributeValue.equals("initialSize")) {
                    server_conf_dom4j.setInitialSize(valueOf);
                }
                if (attributeValue.equals("maxActive")) {
                    server_conf_dom4j.setMaxActive(valueOf);
                }
                if (attributeValue.equals("javadir")) {
                    server_conf_dom4j.setJavadir(valueOf);
                }
                if (attributeValue.equals("webRoot")) {
                    server_conf_dom4j.setWebRoot(valueOf);
                }
                if (attributeValue.equals("gnrtstatichtml")) {
                    server_conf_dom4j.setGnrtstatichtml(valueOf);
                }
                if (attributeValue.equals("uploaddir")) {
                    server_conf_dom4j.setUploaddir(valueOf);
                }
                // parseInt has no empty or whitespace guard for readtimeout, writetimeout,
                // staticcache, csize, log, security and auth, so a blank or padded value ends the
                // parse with NumberFormatException.
                if (attributeValue.equals("readtimeout")) {
                    server_conf_dom4j.setReadtimeout(Integer.parseInt(valueOf));
                }
                if (attributeValue.equals("writetimeout")) {
                    server_conf_dom4j.setWritetimeout(Integer.parseInt(valueOf));
                }
                if (attributeValue.equals("staticcache")) {
                    server_conf_dom4j.setStaticcache(Integer.parseInt(valueOf));
                }
                if (attributeValue.equals("keyPath")) {
                    server_conf_dom4j.setKeyPath(valueOf);
                }
                if (attributeValue.equals("certPath")) {
                    server_conf_dom4j.setCertPath(valueOf);
                }
                if (attributeValue.equals("csize")) {
                    server_conf_dom4j.setCsize(Integer.parseInt(valueOf));
                }

                if (attributeValue.equals("log")) {
                    server_conf_dom4j.setLog(Integer.parseInt(valueOf));
                }
                if (attributeValue.equals("initclass")) {
                    server_conf_dom4j.setInitclass(valueOf);
                }
                if (attributeValue.equals("authorize")) {
                    server_conf_dom4j.setAuthorize(valueOf);
                }
                if (attributeValue.equals("jkspath")) {
                    server_conf_dom4j.setJkspath(valueOf);
                }
                if (attributeValue.equals("jkspwd")) {
                    server_conf_dom4j.setJkspwd(valueOf);
                }
                if (attributeValue.equals("security")) {
                    server_conf_dom4j.setSecurity(Integer.parseInt(valueOf));
                }
                if (attributeValue.equals("dbtype")) {
                    server_conf_dom4j.setDbtype(valueOf);
                }
                if (attributeValue.equals("rd_host")) {
                    server_conf_dom4j.setRd_host(valueOf);
                }
                // The isEmpty guard lets an empty rd_port leave the field at 0 instead of reaching
                // parseInt.
                if (attributeValue.equals("rd_port") && !valueOf.isEmpty()) {
                    server_conf_dom4j.setRd_port(Integer.parseInt(valueOf));
                }

                if (attributeValue.equals("mq_save") && !valueOf.isEmpty()) {
                    server_conf_dom4j.setMq_save(Integer.parseInt(valueOf));
                }

                if (attributeValue.equals("rd_pwd")) {
                    server_conf_dom4j.setRd_pwd(valueOf);
                }

                if (attributeValue.equals("auth")) {
                    server_conf_dom4j.setAuth(Integer.parseInt(valueOf));
                }
                if (attributeValue.equals("environment")) {
                    server_conf_dom4j.setEnvironment(valueOf);
                }
            }
        }
        // Each redirect needs path, rdct and type children with content; a missing child gives
        // NullPointerException and an empty one gives IndexOutOfBoundsException.
        for (int y = 0; y < redirects.size(); y++) {
            Element redirect_element = redirects.get(y);
            Server_Conf_Dom4j.Redirect redirect = new Server_Conf_Dom4j.Redirect();
            String valueOfpath = redirect_element.element("path").content().get(0).getText();
            String valueOfrdct = redirect_element.element("rdct").content().get(0).getText();
            String valueOftype = redirect_element.element("type").content().get(0).getText();
            redirect.setPath(valueOfpath);
            redirect.setRdct(valueOfrdct);
            redirect.setType(valueOftype);
            // Entries keep document order; the null check covers path and rdct but not type.
            if (redirect.getPath() != null && redirect.getRdct() != null) {
                redirectList.add(redirect);
            }
        }

        // The list is set even when empty, so after a successful parse callers get an empty list
        // rather than null.
        server_conf_dom4j.setRedirectList(redirectList);
        return server_conf_dom4j;
    }

}
