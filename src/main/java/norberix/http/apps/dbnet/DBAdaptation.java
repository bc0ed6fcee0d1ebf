/*
 * Picks the DataActions implementation from dbtype: exactly "dm" gives the DM wrapper, and
 * anything else, including null, gives the default.
 */
package norberix.http.apps.dbnet;

import norberix.http.utills.GlobalData;

public class DBAdaptation {
    public static DataActions getDataActions() {
        if ("dm".equals(GlobalData.server_conf_dom4j.getDbtype())) {
            return new DataActionsWrapperDM();
        }
        return new DataActionsWrapper();
    }
}
