/*
 * Test controller compiled from source: HTTP methods take HoContext and answer JSON strings, while
 * WebSocket methods take WsContext and reply through resPrint. The annotations differ per method
 * so tests can check exclusion, permission lists and caching. The model method runs the three
 * Mcb_note selects against one inserted row.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import norberix.http.annotation.Cached;
import norberix.http.annotation.ExcludeL;
import norberix.http.annotation.ModelResources;
import norberix.http.annotation.Permission;
import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dynamic.HoContext;
import norberix.http.apps.dynamic.WsContext;

public class Ctl4 {
    @ModelResources
    private Mcb_note note;

    @ExcludeL
    public String model(HoContext c) {
        // Inserts a row with num 7 so each select's if block applies, concatenates the three
        // result lists as JSON, and deletes the row before answering.
        Map<String, Object> sets = new HashMap<>();
        sets.put("title", c.httpRequest.getParams().get("title"));
        sets.put("num", 7);
        String id = JSON.parseObject(note.connActionInsert(sets)).getString("GENERATED_KEY");
        String rows = JSON.toJSONString(note.byTitle(sets)) + JSON.toJSONString(note.byTitleLines(sets)) + JSON.toJSONString(note.byTitleQuoted(sets));
        note.deleteById(id);
        return rows;
    }

    public String closed(HoContext c) { return "{\"closed\":1}"; }

    @Permission({1, 3})
    public String perm(HoContext c) { return "{\"perm\":1}"; }

    /**
     * Answers the current nanoTime, so an identical answer on a repeated call shows the cached
     * copy was served.
     */
    @ExcludeL @Cached
    public String cached(HoContext c) { return "{\"n\":" + System.nanoTime() + "}"; }

    @ExcludeL
    public String str(HoContext c) throws Exception { c.httpResponse.resPrint("str4"); return "{\"after\":1}"; }

    @ExcludeL
    public String bytes(HoContext c) { c.httpResponse.printBytes("bytes4".getBytes()); return "{\"after\":1}"; }

    @ExcludeL
    public String file(HoContext c) {
        File f = new File("webroot/index.html");
        c.httpResponse.resFilePrint(f, 0, f.length());
        return "{\"after\":1}";
    }

    public void echo(WsContext ws) { ws.resPrint("{\"echo\":\"" + ws.datas.get("a") + "\"}"); }

    public void count(WsContext ws) {
        // Counts the mcb_note rows whose title equals datas.t and prints the resulting map
        // directly.
        ws.resPrint(ws.dataActions.gainCount("mcb_note", ConditionPJ.inits(1, "title", "mcb_eq", (String) ws.datas.get("t"))).toString());
    }
}
