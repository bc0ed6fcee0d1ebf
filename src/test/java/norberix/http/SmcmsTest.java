/*
 * Renders two smcms content directives through a bare FreeMarker configuration and checks their
 * output against rows written to MariaDB. The start hook launches the shared test server and
 * creates the three tables the directives read, if they are absent. Each test inserts its own rows
 * through a DataActions connection and hands that connection to the directive. It then renders a
 * one-line template and deletes the rows in a finally block before closing the connection.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import freemarker.template.Configuration;
import freemarker.template.Template;
import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.modulars.smcms.AcvlstmainDrctv;
import norberix.http.modulars.smcms.StcLstDrctv;
import norberix.http.utills.GlobalData;

/** The content directives of modulars/smcms rendered through FreeMarker against MariaDB. */
class SmcmsTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        DataActions d = DBAdaptation.getDataActions();
        d.editTable("CREATE TABLE IF NOT EXISTS sm_specialtopic (id INT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(64), isdelete INT DEFAULT 0)");
        d.editTable("CREATE TABLE IF NOT EXISTS sm_category (id INT AUTO_INCREMENT PRIMARY KEY, pid INT DEFAULT 0, typename VARCHAR(64), typedir VARCHAR(128), isdelete INT DEFAULT 0)");
        d.editTable("CREATE TABLE IF NOT EXISTS sm_archives (id INT AUTO_INCREMENT PRIMARY KEY, typeid INT, title VARCHAR(64), isdelete INT DEFAULT 0)");
        d.close();
    }

    private static String render(String name, Object directive, String source) throws Exception {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);
        cfg.setSharedVariable(name, directive);
        StringWriter out = new StringWriter();
        new Template("t", source, cfg).process(new HashMap<>(), out);
        return out.toString();
    }

    @Test
    void stcLstOrdersByTheGivenColumn() throws Exception {
        DataActions d = DBAdaptation.getDataActions();
        try {
            for (String title : new String[]{"stc1", "stc2", "stc3"}) d.connActionInsertPr("sm_specialtopic", Map.of("title", title));
            // The three inserts get rising ids, and row=2 with orderby id yields only two rows.
            // The expected text, stc3 then stc2, shows these are the two highest ids, newest
            // first.
            assertEquals("stc3,stc2,", render("StcLst", new StcLstDrctv(d), "<@StcLst row=2 orderby=\"id\"><#list lstdata as r>${r.title},</#list></@StcLst>"));
        } finally {
            d.Delete("sm_specialtopic", ConditionPJ.inits(1, "title", "mcb_vgeq", "stc"));
            d.close();
        }
    }

    @Test
    void acvlstmainListsTheFirstArticle() throws Exception {
        DataActions d = DBAdaptation.getDataActions();
        int typeid = d.connActionInsertPr("sm_category", Map.of("typename", "news", "typedir", "{cmspath}/news"));
        int aid = d.connActionInsertPr("sm_archives", Map.of("typeid", typeid, "title", "first"));
        try {
            // The category's typedir holds a {cmspath} placeholder, and the expected href of /news
            // shows it rendered to an empty prefix. Both the list size and count equal the single
            // archive row.
            assertEquals("1 of 1 /news", render("Acvlstmain", new AcvlstmainDrctv(d),
                    "<@Acvlstmain typeid=" + typeid + ">${lstdata?size} of ${count} ${href}</@Acvlstmain>"));
        } finally {
            d.Delete("sm_archives", ConditionPJ.inits(1, "id", "mcb_eq", String.valueOf(aid)));
            d.Delete("sm_category", ConditionPJ.inits(1, "id", "mcb_eq", String.valueOf(typeid)));
            d.close();
            Files.deleteIfExists(Path.of(GlobalData.server_conf_dom4j.getWebRoot() + "\\sql\\sql.txt"));
        }
    }
}
