/*
 * Generates static HTML pages for a model from FreeMarker templates. The constructor fixes the
 * model mark and six template names, filling in defaults for blank ones. prosPreBytemp turns these
 * into six AutoView entries naming the template, output file, back link and action. generateAction
 * renders one template into a given file and reports the outcome as an SmMessage status.
 */
package norberix.http.modulars.auto;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norberix.http.modulars.smcms.SmMessage;
import norberix.http.utills.GlobalData;

public class AutoGenerator {

    /**
     * Both directories are computed once, at class load, from the configured web root; generated
     * pages go under auto/ and templates are read from auto/templates/.
     */
    private static String frontroot = GlobalData.server_conf_dom4j.getWebRoot()+"/auto/";
    private static String tepfiledir = GlobalData.server_conf_dom4j.getWebRoot()+"/auto/templates/";

    private String mdmark;

    private String templist;
    private String tempedit;
    private String tempview;

    private String mobile_templist;
    private String mobile_tempedit;
    private String mobile_tempview;

    public AutoGenerator( String mdmark,String templist,String tempedit,String tempview,
                          String mobile_templist,String mobile_tempedit,String mobile_tempview) {

        this.mdmark = mdmark;

        // An empty name selects the default template, e.g. templist "" becomes list.html; every
        // argument must be non-null, since equals is called on each.
        this.templist = templist.equals("")?"list.html":templist;
        this.tempedit = tempedit.equals("")?"edit.html":tempedit;
        this.tempview = tempview.equals("")?"view.html":tempview;

        this.mobile_templist = mobile_templist.equals("") ? "m_list.html" : mobile_templist;
        this.mobile_tempedit = mobile_tempedit.equals("") ? "m_edit.html" : mobile_tempedit;
        this.mobile_tempview = mobile_tempview.equals("") ? "m_view.html" : mobile_tempview;
    }

    /**
     * Status codes tell where it stopped: -2 template directory, -1 template lookup, -3 opening
     * the output file, -4 rendering, -5 closing, 1 success; every failure message ends with the
     * model id.
     */
    public SmMessage generateAction(String templateName, int mdid, String rehref, String allHtmlUrl) {

        // The template sees three values: id, rehref and the fixed container id autoFormContainer.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("id",mdid);
        dataMap.put("rehref",rehref);
        dataMap.put("container","autoFormContainer");

        SmMessage smMessage = new SmMessage();

        // A new Configuration is built on every call, so templates are loaded from disk again each
        // time.
        Configuration configuration = new Configuration(Configuration.getVersion());

        try {
            configuration.setDirectoryForTemplateLoading(new File(tepfiledir));
        } catch (IOException e) {
            e.printStackTrace();
            return smMessage.setMessage(e.getMessage()+",模型id为:"+mdid).setStatus(-2);
        }
        String blmsg = ",模型id为:"+mdid;

        configuration.setDefaultEncoding("utf-8");
        Template template = null;
        try {
            template = configuration.getTemplate(templateName);
        } catch (IOException e) {
            return smMessage.setMessage(e.getMessage()+blmsg).setStatus(-1);
        }

        Writer out = null;

        try {

            // allHtmlUrl is the full output path; an existing file there is overwritten, written
            // as UTF-8.
            out = new FileWriter(
                    new File(allHtmlUrl), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return smMessage.setMessage(e.getMessage()+blmsg).setStatus(-3);
        }

        try {
            template.process(dataMap,out);
        } catch (TemplateException e) {
            // The writer is closed before returning, so a failed render does not keep the file
            // handle open.
            try { out.close(); } catch (IOException ignored) { }
            return smMessage.setMessage(e.getMessage()+blmsg).setStatus(-4);
        } catch (IOException e) {
            try { out.close(); } catch (IOException ignored) { }
            return smMessage.setMessage(e.getMessage()+blmsg).setStatus(-4);
        }
        try {
            out.close();
        } catch (IOException e) {
            return smMessage.setMessage(e.getMessage()+blmsg).setStatus(-5);
        }
        return smMessage.setMessage("操作成功").setStatus(1);

    }

    /**
     * Returns six views in a fixed order: PC list, edit and view, then mobile list, edit and view.
     */
    public List<AutoView> prosPreBytemp() {

        List<AutoView> autoViews = new ArrayList<>();

        autoViews.add(pcList());
        autoViews.add(pcEdit());
        autoViews.add(pcView());

        autoViews.add(wapList());
        autoViews.add(wapEdit());
        autoViews.add(wapView());

        return autoViews;

    }

    /**
     * List pages link back to the site index; edit and view pages link back to this model's list.
     * With mdmark "news" the output is <webroot>/auto/news_list.html.
     */
    private AutoView pcList() {

        AutoView autoView = new AutoView();

        autoView.setAct("list");
        autoView.setRehref("/index.html");

        autoView.setTemplte(templist);
        autoView.setViewname(frontroot+mdmark+"_list.html");

        return autoView;

    }

    private AutoView pcEdit() {

        AutoView autoView = new AutoView();

        autoView.setAct("edit");
        autoView.setRehref("/auto/"+mdmark+"_list.html");

        autoView.setTemplte(tempedit);
        autoView.setViewname(frontroot+mdmark+"_edit.html");

        return autoView;
    }

    private AutoView pcView() {

        AutoView autoView = new AutoView();

        autoView.setAct("view");
        autoView.setRehref("/auto/"+mdmark+"_list.html");

        autoView.setTemplte(tempview);
        autoView.setViewname(frontroot+mdmark+"_view.html");

        return autoView;
    }

    /**
     * Mobile views mirror the PC ones with an m_ prefix on the action and file name, e.g.
     * news_m_list.html; the mobile list links back to /m_index.html.
     */
    private AutoView wapList() {

        AutoView autoView = new AutoView();

        autoView.setAct("m_list");
        autoView.setRehref("/m_index.html");

        autoView.setTemplte(mobile_templist);
        autoView.setViewname(frontroot+mdmark+"_m_list.html");

        return autoView;

    }

    private AutoView wapEdit() {

        AutoView autoView = new AutoView();

        autoView.setAct("m_edit");
        autoView.setRehref("/auto/"+mdmark+"_m_list.html");

        autoView.setTemplte(mobile_tempedit);
        autoView.setViewname(frontroot+mdmark+"_m_edit.html");

        return autoView;
    }

    private AutoView wapView() {

        AutoView autoView = new AutoView();

        autoView.setAct("m_view");
        autoView.setRehref("/auto/"+mdmark+"_m_list.html");

        autoView.setTemplte(mobile_tempview);
        autoView.setViewname(frontroot+mdmark+"_m_view.html");

        return autoView;
    }

}
