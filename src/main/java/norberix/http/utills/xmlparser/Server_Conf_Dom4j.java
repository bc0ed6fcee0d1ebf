/*
 * Holds the server settings read from server_conf.xml as a mutable bean.
 * Xml2BeanDom4jUtil.serverConfDom4j_bean creates one instance, fills scalar fields from the <pm>
 * elements and the redirect list from <redirect> elements, and returns it. The nested static
 * classes model redirect rules and an Authority group holding two API lists, two strings and a
 * UserSes. Fields whose key never appears in the XML keep Java defaults: null for strings and 0
 * for ints.
 */
package norberix.http.utills.xmlparser;

import java.util.List;

public class Server_Conf_Dom4j {
    /**
     * Kept as the raw <pm> text, not parsed to a number, so "8080" arrives as a string and an
     * empty element gives "".
     */
    private String port;
    /**
     * The four database fields hold the <pm> text verbatim, with no trimming or validation by the
     * parser.
     */
    private String dburl;
    private String dbdriver;
    private String dbuser;
    private String dbpassword;
    /**
     * Parsed with Integer.parseInt, so its <pm> text must be a plain integer; empty or padded text
     * throws NumberFormatException during parsing.
     */
    private int csize;
    /**
     * Stored as strings, unlike csize; the parser copies the text without converting it.
     */
    private String initialSize;
    private String maxActive;
    /**
     * Directory and path settings are plain strings copied as written, so relative or absolute
     * forms pass through unchanged.
     */
    private String javadir;
    private String webRoot;
    private String gnrtstatichtml;
    private String uploaddir;
    /**
     * The parser stores this as a plain string.
     */
    private String initclass;
    /**
     * These three ints go through Integer.parseInt with no empty check, so their <pm> elements
     * must carry digits.
     */
    private int readtimeout;
    private int writetimeout;
    private int staticcache;
    /**
     * Key and certificate locations are copied as text with no check that the files exist.
     */
    private String keyPath;
    private String certPath;
    private String authorize;
    /**
     * An int parsed the same way; stays 0 when no matching <pm> exists.
     */
    private int log;
    /**
     * Built in document order from the <redirect> elements under <redirectss>; entries whose path
     * or rdct is null are skipped.
     */
    private List<Redirect> redirectList;
    private Authority authority;
    /**
     * Keystore path and password are copied as text like the other string settings.
     */
    private String jkspath;
    private String jkspwd;
    /**
     * An int that must be numeric when present, since the parser applies parseInt without a guard.
     */
    private int security;
    private String dbtype;
    /**
     * With rd_port and rd_pwd, filled from <pm> elements keyed rd_host, rd_port and rd_pwd.
     */
    private String rd_host;
    /**
     * Unlike most ints, rd_port and mq_save are parsed only when their text is non-empty, so <pm
     * type="rd_port"></pm> leaves 0 instead of failing.
     */
    private int rd_port;
    private int mq_save;
    private String rd_pwd;
    /**
     * Parsed with parseInt and no empty guard, so an empty auth element aborts parsing.
     */
    private int auth;
    private String environment;

    public int getAuth() {
        return auth;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public String getJkspath() {
        return jkspath;
    }

    public void setJkspath(String jkspath) {
        this.jkspath = jkspath;
    }

    public String getJkspwd() {
        return jkspwd;
    }

    public void setJkspwd(String jkspwd) {
        this.jkspwd = jkspwd;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDburl() {
        return dburl;
    }

    public void setDburl(String dburl) {
        this.dburl = dburl;
    }

    public String getDbdriver() {
        return dbdriver;
    }

    public void setDbdriver(String dbdriver) {
        this.dbdriver = dbdriver;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public int getCsize() {
        return csize;
    }

    public void setCsize(int csize) {
        this.csize = csize;
    }

    public String getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(String initialSize) {
        this.initialSize = initialSize;
    }

    public String getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(String maxActive) {
        this.maxActive = maxActive;
    }

    public String getJavadir() {
        return javadir;
    }

    public void setJavadir(String javadir) {
        this.javadir = javadir;
    }

    public String getWebRoot() {
        return webRoot;
    }

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }

    public String getGnrtstatichtml() {
        return gnrtstatichtml;
    }

    public void setGnrtstatichtml(String gnrtstatichtml) {
        this.gnrtstatichtml = gnrtstatichtml;
    }

    public String getUploaddir() {
        return uploaddir;
    }

    public void setUploaddir(String uploaddir) {
        this.uploaddir = uploaddir;
    }

    public String getInitclass() {
        return initclass;
    }

    public void setInitclass(String initclass) {
        this.initclass = initclass;
    }

    public int getReadtimeout() {
        return readtimeout;
    }

    public void setReadtimeout(int readtimeout) {
        this.readtimeout = readtimeout;
    }

    public int getWritetimeout() {
        return writetimeout;
    }

    public void setWritetimeout(int writetimeout) {
        this.writetimeout = writetimeout;
    }

    public int getStaticcache() {
        return staticcache;
    }

    public void setStaticcache(int staticcache) {
        this.staticcache = staticcache;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public int getLog() {
        return log;
    }

    public void setLog(int log) {
        this.log = log;
    }

    public List<Redirect> getRedirectList() {
        return redirectList;
    }

    public void setRedirectList(List<Redirect> redirectList) {
        this.redirectList = redirectList;
    }

    public Authority getAuthority() {
        return authority;
    }

    public void setAuthority(Authority authority) {
        this.authority = authority;
    }

    public String getAuthorize() {
        return authorize;
    }

    public void setAuthorize(String authorize) {
        this.authorize = authorize;
    }

    public String getRd_host() {
        return rd_host;
    }

    public void setRd_host(String rd_host) {
        this.rd_host = rd_host;
    }

    public int getRd_port() {
        return rd_port;
    }

    public void setRd_port(int rd_port) {
        this.rd_port = rd_port;
    }

    public String getRd_pwd() {
        return rd_pwd;
    }

    public void setRd_pwd(String rd_pwd) {
        this.rd_pwd = rd_pwd;
    }

    /**
     * Builds a Name{field='value', ...} string; string fields are quoted and a null string prints
     * as 'null', while ints and nested objects are printed unquoted through their own toString.
     */
    @Override
    public String toString() {
        return "Server_Conf_Dom4j{" +
                "port='" + port + '\'' +
                ", dburl='" + dburl + '\'' +
                ", dbdriver='" + dbdriver + '\'' +
                ", dbuser='" + dbuser + '\'' +
                ", dbpassword='" + dbpassword + '\'' +
                ", csize=" + csize +
                ", initialSize='" + initialSize + '\'' +
                ", maxActive='" + maxActive + '\'' +
                ", javadir='" + javadir + '\'' +
                ", webRoot='" + webRoot + '\'' +
                ", gnrtstatichtml='" + gnrtstatichtml + '\'' +
                ", uploaddir='" + uploaddir + '\'' +
                ", initclass='" + initclass + '\'' +
                ", readtimeout=" + readtimeout +
                ", writetimeout=" + writetimeout +
                ", staticcache=" + staticcache +
                ", keyPath='" + keyPath + '\'' +
                ", certPath='" + certPath + '\'' +
                ", authorize='" + authorize + '\'' +
                ", log=" + log +
                ", redirectList=" + redirectList +
                ", authority=" + authority +
                ", jkspath='" + jkspath + '\'' +
                ", jkspwd='" + jkspwd + '\'' +
                ", security=" + security +
                ", dbtype='" + dbtype + '\'' +
                ", rd_host='" + rd_host + '\'' +
                ", rd_port=" + rd_port +
                ", rd_pwd='" + rd_pwd + '\'' +
                '}';
    }

    /**
     * One redirect rule; path, rdct and type each come from the first content node of the
     * like-named child of a <redirect> element.
     */
    public static class Redirect {
        private String path;
        private String rdct;
        private String type;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getRdct() {
            return rdct;
        }

        public void setRdct(String rdct) {
            this.rdct = rdct;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Redirect{" +
                    "path='" + path + '\'' +
                    ", rdct='" + rdct + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }


    /**
     * Groups two API lists, two string settings and a UserSes; nothing in this class links or
     * validates them.
     */
    public static class Authority {
        private List<HoApi> hoApiList;
        private List<BaseApi> baseApiList;
        private String ho_open;
        private String base_open;
        private UserSes userSes;

        public List<HoApi> getHoApiList() {
            return hoApiList;
        }

        public void setHoApiList(List<HoApi> hoApiList) {
            this.hoApiList = hoApiList;
        }

        public List<BaseApi> getBaseApiList() {
            return baseApiList;
        }

        public void setBaseApiList(List<BaseApi> baseApiList) {
            this.baseApiList = baseApiList;
        }

        public String getHo_open() {
            return ho_open;
        }

        public void setHo_open(String ho_open) {
            this.ho_open = ho_open;
        }

        public String getBase_open() {
            return base_open;
        }

        public void setBase_open(String base_open) {
            this.base_open = base_open;
        }

        public UserSes getUserSes() {
            return userSes;
        }

        public void setUserSes(UserSes userSes) {
            this.userSes = userSes;
        }
    }

    /**
     * Wraps a single key string.
     */
    public static class UserSes {
        private String key;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /**
     * Pairs a controllerName with a describe string.
     */
    public static class HoApi {
        private String controllerName;
        private String describe;

        public String getControllerName() {
            return controllerName;
        }

        public void setControllerName(String controllerName) {
            this.controllerName = controllerName;
        }

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }
    }

    /**
     * Pairs an operate string with an mdName string.
     */
    public static class BaseApi {
        private String operate;
        private String mdName;

        public String getOperate() {
            return operate;
        }

        public void setOperate(String operate) {
            this.operate = operate;
        }

        public String getMdName() {
            return mdName;
        }

        public void setMdName(String mdName) {
            this.mdName = mdName;
        }
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    /**
     * Stays 0 when the mq_save <pm> element is absent or empty.
     */
    public int getMq_save() {
        return mq_save;
    }

    public void setMq_save(int mq_save) {
        this.mq_save = mq_save;
    }
}
