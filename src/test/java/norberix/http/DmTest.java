/*
 * Checks the DM dialect without a DM server. DBAdaptation must return DataActionsWrapperDM while
 * the configured dbtype is "dm", and the default wrapper once the setting is restored.
 * DmSqlCompatible must rewrite sample SQL so that every table and column name is double-quoted.
 * The expected strings keep the input's spacing exactly, so the rewriter must change nothing but
 * the quoting.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActionsWrapper;
import norberix.http.apps.dbnet.DataActionsWrapperDM;
import norberix.http.apps.dbnet.sqlcompatible.DmSqlCompatible;
import norberix.http.utills.GlobalData;

/** The DM dialect (job 16). No DM server runs here: the wrapper's type, and its SQL rewriting alone. */
class DmTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void dmDbtypeHandsOutTheDmWrapper() {
        // dbtype is shared configuration; it is put back in finally so later tests keep their
        // usual wrapper.
        String dbtype = GlobalData.server_conf_dom4j.getDbtype();
        try {
            GlobalData.server_conf_dom4j.setDbtype("dm");
            assertInstanceOf(DataActionsWrapperDM.class, DBAdaptation.getDataActions());
        } finally {
            GlobalData.server_conf_dom4j.setDbtype(dbtype);
        }
        // After the restore the plain wrapper comes back, and it is closed as every DataActions
        // obtained in these tests is.
        assertInstanceOf(DataActionsWrapper.class, DBAdaptation.getDataActions());
        DBAdaptation.getDataActions().close();
    }

    /** The SQL as DataActionsWrapperDM builds it (gainOne, gainCount, insert, update, getAll) or a model's @Select gives it, quoted for DM. */
    @Test
    void quotesTheWrappersTablesAndColumns() {
        // Each pair is input then expected output. Identifiers gain quotes, while keywords,
        // placeholders, limit numbers, count(1) and the already quoted alias "total" stay
        // unchanged.
        String[][] cases = {
                {"select * from wf_task where 1=1   and status = ? limit 0,1",
                        "select * from \"wf_task\" where 1=1   and \"status\" = ? limit 0,1"},
                {"select count(1) as \"total\" from wf_task_current where 1=1   and tid = ? and act = ?",
                        "select count(1) as \"total\" from \"wf_task_current\" where 1=1   and \"tid\" = ? and \"act\" = ?"},
                {"insert into bq_msg(msg,tpcid,creattime) values(?,?,?)",
                        "insert into \"bq_msg\"(\"msg\",\"tpcid\",\"creattime\") values(?,?,?)"},
                {"update wf_task set status=? where 1=1  and id = ?",
                        "update \"wf_task\" set \"status\"=? where 1=1  and \"id\" = ?"},
                {"select  * from bq_user_subscrptid where 1=1   and uid = ? order by id asc ",
                        "select  * from \"bq_user_subscrptid\" where 1=1   and \"uid\" = ? order by \"id\" asc "},
                {"select num from mcb_note where title = ? order by num",
                        "select \"num\" from \"mcb_note\" where \"title\" = ? order by \"num\""},
        };
        for (String[] c : cases) assertEquals(c[1], DmSqlCompatible.init(c[0]).setTablesAndColumnQuo());
    }
}
