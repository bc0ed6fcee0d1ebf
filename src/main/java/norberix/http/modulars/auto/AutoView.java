/*
 * Plain holder describing one generated page: the template to render, the output file path, the
 * back-link href and the action name, as filled in by AutoGenerator.
 */
package norberix.http.modulars.auto;

public class AutoView {
    private String templte;
    private String viewname;
    private String rehref;
    private String act;
    public String getTemplte() {
        return templte;
    }
    public void setTemplte(String templte) {
        this.templte = templte;
    }
    public String getViewname() {
        return viewname;
    }
    public void setViewname(String viewname) {
        this.viewname = viewname;
    }
    public String getRehref() {
        return rehref;
    }
    public void setRehref(String rehref) {
        this.rehref = rehref;
    }
    public String getAct() {
        return act;
    }
    public void setAct(String act) {
        this.act = act;
    }
}
