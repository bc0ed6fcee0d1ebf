/*
 * Loads the classpath file config/mtmapping.xml into an Mtmapping_Dom4j via Xml2BeanDom4jUtil and
 * looks up md values by name. Callers load the mapping first, then pass it to getValueByName.
 */
package norberix.http.utills.xmlparser;

import java.net.URL;
import java.util.List;

public class MtmappingUtil {
    private static final URL xml_mt_path;

    static {
        xml_mt_path = MtmappingUtil.class.getClassLoader().getResource("config/mtmapping.xml");
    }

    public static Mtmapping_Dom4j mtmappingDom4j_bean() {
        Mtmapping_Dom4j mtmapping_dom4j = null;
        try {
            // Any failure, including a missing resource, is printed and turns into a null return.
            mtmapping_dom4j = Xml2BeanDom4jUtil.mtmappingDom4j_bean(xml_mt_path.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mtmapping_dom4j;
    }

    public static String getValueByName(String name, Mtmapping_Dom4j mtmapping_dom4j) {
        List<Mtmapping_Dom4j.Md> mdList = mtmapping_dom4j.getMdList();
        for (Mtmapping_Dom4j.Md md : mdList) {
            // A linear scan where the first md with that name wins; name and the mapping must be
            // non-null.
            if (name.equals(md.getName())) {
                return md.getValue();
            }
        }
        return null;
    }
}
