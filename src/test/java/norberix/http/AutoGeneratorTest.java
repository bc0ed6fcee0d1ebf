/*
 * Exercises AutoGenerator with the test server running. prosPreBytemp must list six template views
 * whose output names start with a random mark. Each view is rendered with a fixed id, then checked
 * for that id and its back link, and one rendered page is fetched over HTTP. The generated files
 * are deleted in finally even when an assertion fails. A second test pins the negative status
 * codes for failures.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norberix.http.modulars.auto.AutoGenerator;
import norberix.http.modulars.auto.AutoView;

/** Page generation (job 15): the shipped templates of webroot/auto/templates rendered into webroot/auto. */
class AutoGeneratorTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void rendersTheSixDefaultPages() throws Exception {
        // A random eight-character mark keeps generated file names apart from those of other runs.
        String mark = "auto" + UUID.randomUUID().toString().substring(0, 8);
        List<AutoView> views = new AutoGenerator(mark, "", "", "", "", "", "").prosPreBytemp();
        assertEquals(List.of("list.html", "edit.html", "view.html", "m_list.html", "m_edit.html", "m_view.html"),
                views.stream().map(AutoView::getTemplte).toList());
        assertEquals("webroot/auto/" + mark + "_m_view.html", views.get(5).getViewname());
        try {
            for (AutoView view : views) {
                AutoGenerator generator = new AutoGenerator(mark, "", "", "", "", "", "");
                // Status 1 is success; 1234 is the id each page must embed as data-mdid.
                assertEquals(1, generator.generateAction(view.getTemplte(), 1234, view.getRehref(), view.getViewname()).getStatus());
                String html = Files.readString(Path.of(view.getViewname()));
                assertTrue(html.contains("data-mdid=\"1234\"") && html.contains("<a href=\"" + view.getRehref() + "\">返回</a>"), html);
            }
            // Element 0 of send's result is the HTTP status code as text.
            assertEquals("200", TestServer.send("/auto/" + mark + "_edit.html", null, null)[0]);
        } finally {
            for (AutoView view : views) Files.deleteIfExists(Path.of(view.getViewname()));
        }
    }

    @Test
    void failuresGiveNegativeStatus() {
        AutoGenerator generator = new AutoGenerator("x", "", "", "", "", "", "");
        // -1 for a template name with no template file.
        assertEquals(-1, generator.generateAction("nothing.html", 1, "/", "webroot/auto/x.html").getStatus());
        // -3 when the target directory does not exist.
        assertEquals(-3, generator.generateAction("list.html", 1, "/", "webroot/auto/no-such-dir/x.html").getStatus());
    }
}
