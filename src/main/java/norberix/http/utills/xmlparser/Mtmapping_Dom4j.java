/*
 * Holds the parsed entries of the mapping file described below as a list of Md beans, each with
 * four string properties. Nothing here reads the file or checks the entries.
 */
package norberix.http.utills.xmlparser;

import java.util.List;

/**
 * mtmapping.xml: 模型名与表名的对应
 */
public class Mtmapping_Dom4j {
    /**
     * Null until setMdList is called, so code iterating it must handle that case.
     */
    private List<Md> mdList;

    public List<Md> getMdList() {
        return mdList;
    }

    public void setMdList(List<Md> mdList) {
        this.mdList = mdList;
    }

    /**
     * Static nested, so entries can be created without an enclosing mapping instance.
     */
    public static class Md {
        private String name;
        private String value;
        private String describe;
        private String excludelpermis;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public String getExcludelpermis() {
            return excludelpermis;
        }

        public void setExcludelpermis(String excludelpermis) {
            this.excludelpermis = excludelpermis;
        }
    }
}
