/*
 * Parses the classpath file config/server_conf.xml into a Server_Conf_Dom4j. The resource URL is
 * resolved once at class load and its string form goes to Xml2BeanDom4jUtil; a DocumentException
 * is printed and yields null.
 */
package norberix.http.utills.xmlparser;

import java.net.URL;

import org.dom4j.DocumentException;

public class Server_ConfUtil {
    private static final URL xml_server_conf_path;


    static {
        xml_server_conf_path = Server_ConfUtil.class.getClassLoader().getResource("config/server_conf.xml");
    }

    public static Server_Conf_Dom4j server_conf_dom4j() {
        Server_Conf_Dom4j server_conf_dom4j = null;
        try {
            server_conf_dom4j = Xml2BeanDom4jUtil.serverConfDom4j_bean(xml_server_conf_path.toString());
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return server_conf_dom4j;
    }
}
