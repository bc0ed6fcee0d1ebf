/*
 * Static helpers behind static-page generation, built on DataActions lookups. They walk the
 * sm_category tree up and down, resolve an archive's model-specific extra row, and build paging
 * link lists and page slices that share the index.html / list_{id}_{page}.html naming.
 * initGenerateEngine ties them together: it makes the output folder, registers the custom
 * directives, collects the category's ancestor ids into the data map and renders a template into a
 * file. File paths come from GlobalData.server_conf_dom4j.
 */
package norberix.http.modulars.smcms;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dbnet.Sequence;
import norberix.http.utills.GlobalData;

public class SmGlobalDrctv {

	
	/**
	 * The settings row is always looked up with stid fixed at "1", whatever site is being
	 * generated.
	 */
	public static Map<String,Object> webSetting(DataActions dataActions) {
		List<ConditionPJ> conditions = new ArrayList<ConditionPJ>();
		ConditionPJ conditionPJ = new ConditionPJ();
		conditionPJ.setLgc(1);
		conditionPJ.setKy("stid");
		conditionPJ.setOprt("mcb_eq");
		conditionPJ.setVl("1");
		conditions.add(conditionPJ);
		Map<String,Object> map = dataActions.gainOne("sm_websettting", conditions);
		return map;
	}

	/**
	 * A null value gives "index.html". Otherwise the {cmspath} placeholder is removed, so
	 * "{cmspath}/news" becomes "/news".
	 */
	public static String obtainHref(Object typediritm) {
		if (typediritm == null) {
			return "index.html";
		}
		String typedir = typediritm.toString();
		String href = typedir.replace("{cmspath}", "");
		return href;
	}
	/**
	 * Fills typeids with the category and its ancestors and always returns null, so callers use
	 * only the list they passed in.
	 */
	public static Map<String, Object> fillAboveTypes(int typeid, DataActions dataActions, List<Integer> typeids) {
		loopTypeAbove(typeid,dataActions,typeids);
		return null;
	}

	/**
	 * Adds the current id first and then recurses through pid, so the list runs from the given
	 * category up to the root. Example: 7 has pid 3 and 3 has pid 0, which gives [7, 3]. An id of
	 * 0 or less is not added, and recursion stops at the first pid that is not positive or at a
	 * missing row.
	 */
	private static void loopTypeAbove(int typeid, DataActions dataActions, List<Integer> typeids) {

		if (typeid > 0) {
			typeids.add(typeid);
		}
		List<ConditionPJ> conditionPJS = new ArrayList<ConditionPJ>();
		ConditionPJ conditionPJ = new ConditionPJ();
		conditionPJ.setLgc(1);
		conditionPJ.setKy("id");
		conditionPJ.setOprt("mcb_eq");
		conditionPJ.setVl(typeid + "");
		conditionPJS.add(conditionPJ);

		Map<String, Object> mp = dataActions.gainOne("sm_category", conditionPJS);
		if (mp.size() > 0) {
			int pid = (int) mp.get("pid");
			if (pid > 0) {
				loopTypeAbove(pid, dataActions,typeids);
			}
		}

	}
	public static void obtainAboveTypes(int typeid, DataActions dataActions, List<Integer> typeids) {
		loopTypeAbove(typeid,dataActions,typeids);
	}
	public static void obtainBelowTypes(int typeid, DataActions dataActions, List<Integer> typeids) {
		loopTypeBelow(typeid,dataActions,typeids);
	}
	/**
	 * Depth-first pre-order: each id is added before its children, which are fetched by pid and
	 * ordered by id. Starting from 0 adds nothing itself but walks every category whose pid is 0
	 * and all of their children.
	 */
	private static void loopTypeBelow(int typeid, DataActions dataActions, List<Integer> typeids) {

		if (typeid > 0) {
			typeids.add(typeid);
		}
		List<ConditionPJ> conditionPJList = new ArrayList<ConditionPJ>();
		ConditionPJ conditionPJ = new ConditionPJ();
		conditionPJ.setLgc(1);
		conditionPJ.setKy("pid");
		conditionPJ.setOprt("mcb_eq");
		conditionPJ.setVl(typeid + "");
		conditionPJList.add(conditionPJ);

		Sequence sequence = new Sequence();
		sequence.setSort(1);
		sequence.setOrderby("id");
		List<Map<String, Object>> lists = dataActions.gatAll("sm_category", conditionPJList, 1,sequence);
		if (lists.size() > 0) {
			for (Map<String, Object> map : lists) {
				int typid = (int) map.get("id");
				loopTypeBelow(typid, dataActions,typeids);
			}
		}
	}

	public static String lstTostr(List<Object> list) {
		StringBuffer sb = new StringBuffer();
		list.stream().forEach(str -> sb.append(str).append(","));
		String res = sb.deleteCharAt(sb.length()-1).toString();
		res = res.substring(0,res.length()-1).substring(1);
		return res;
	}

	/**
	 * Null or "" gives 0. Any other text must be a valid integer, or parseInt throws
	 * NumberFormatException.
	 */
	public static int strToInt(String value) {
		if (value != null && !value.equals("")) {
			return Integer.parseInt(value);
		}
		return 0;
	}
	/**
	 * Same rule as strToInt, applied to the value's toString().
	 */
	public static int objToInt(Object value) {
		if (value != null && !value.equals("")) {
			return Integer.parseInt(value.toString());
		}
		return 0;
	}

	/**
	 * Status codes in the returned message: -2 the output folder can't be created, -1 the template
	 * can't be loaded, -3 the output file can't be opened, -4 rendering failed, -5 closing failed,
	 * and 1 success. A new Configuration and new directive instances are built on every call.
	 */
	public static SmMessage initGenerateEngine(DataActions dataActions, String templateName, String gpath, String ghtmlName,
			Map<String, Object> dataMap,int typeid) {

		SmMessage smMessage = new SmMessage();

		if (gpath != null && gpath.length() > 0 && !createGpath(gpath)) {
			String msg = "文件夹不存在且无法创建,请检查文件或文件夹权限"+gpath;
			int status =-2;
			return smMessage.setMessage(msg).setStatus(status);
		}

		Configuration configuration = new Configuration(Configuration.getVersion());

		configuration.setSharedVariable("Ctgrlst", new CtgrlstDrctv(dataActions));
		configuration.setSharedVariable("Acvlst", new AcvlstDrctv(dataActions));
		configuration.setSharedVariable("FlinkLst", new FlinkLstDrctv(dataActions));
		configuration.setSharedVariable("Crumbs", new CrumbsDrctv(dataActions));
		configuration.setSharedVariable("Ctgr", new CtgrDrctv(dataActions));
		configuration.setSharedVariable("Prenext", new PreNext(dataActions));
		configuration.setSharedVariable("Sacvlst", new SacvlstDrctv(dataActions));
		configuration.setSharedVariable("DataLst", new DataLstDrctv(dataActions));
		configuration.setSharedVariable("DataOne", new DataOneDrctv(dataActions));
		configuration.setSharedVariable("Flink", new FlinkDrctv(dataActions));
		configuration.setSharedVariable("StcLst", new StcLstDrctv(dataActions));
		configuration.setSharedVariable("substr", new SubStrFunc());
		configuration.setSharedVariable("formatdate", new FormatDateFunc());
		configuration.setSharedVariable("iseq", new IsEqFunc());

		try {
			// A failure here is only printed. Any problem then shows up when getTemplate fails and
			// returns status -1.
			configuration.setDirectoryForTemplateLoading(new File(GlobalData.server_conf_dom4j.getWebRoot()+"/templates/"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		String blmsg = "文档id为:" +dataMap.get("id")+"栏目id为"+dataMap.get("typeid")+"静态页面存放地址为："+gpath;
		configuration.setDefaultEncoding("utf-8");
		Template template = null;
		try {
			template = configuration.getTemplate(templateName);
		} catch (IOException e) {
			String msg = e.getMessage()+blmsg;
			int status =-1;
			return smMessage.setMessage(msg).setStatus(status);
		}

		Writer out = null;
		String fSeparator = System.getProperty("file.separator");
		
		// The path is the static-html root, then gpath, then the platform separator and the file
		// name. Without gpath, the file goes straight under the root.
		String allHtmlUrl = gpath != null && gpath.length() > 0 ? 
				GlobalData.server_conf_dom4j.getGnrtstatichtml()+gpath+fSeparator+ghtmlName:
					GlobalData.server_conf_dom4j.getGnrtstatichtml()+fSeparator+ghtmlName
				;
		try {
			out = new FileWriter(new File(allHtmlUrl));
		} catch (IOException e) {
			String msg = e.getMessage()+blmsg;
			int status =-3;
			return smMessage.setMessage(msg).setStatus(status);
		}
		// The ancestor ids are put into dataMap before rendering, so templates can read them as
		// "typeids". The caller's map is changed by this.
		List<Integer> typeids = new ArrayList<Integer>();
		fillAboveTypes(typeid,dataActions,typeids);
		dataMap.put("typeids", typeids);
		try {
			template.process(dataMap, out);
		} catch (TemplateException e) {
			String msg = e.getMessage()+blmsg;
			int status =-4;
			// The writer is closed on a render failure so the file handle is released, and any
			// close error is ignored so the render error is the one reported.
			try { out.close(); } catch (IOException ce) { }
			return smMessage.setMessage(msg).setStatus(status);
		} catch (IOException e) {
			String msg = e.getMessage()+blmsg;
			int status =-4;
			try { out.close(); } catch (IOException ce) { }
			return smMessage.setMessage(msg).setStatus(status);
		}
		try {
			out.close();
		} catch (IOException e) {
			String msg = e.getMessage()+blmsg;
			int status =-5;
			return smMessage.setMessage(msg).setStatus(status);
		}
		String msg = "操作成功";
		int status = 1;
		return smMessage.setMessage(msg).setStatus(status);
	}

	
	public static Map<String, Object> obtainTypeByid(int typeid, DataActions dataActions) {
		List<ConditionPJ> conditionPJS = new ArrayList<ConditionPJ>();
		ConditionPJ conditionPJ = new ConditionPJ();
		conditionPJ.setLgc(1);
		conditionPJ.setKy("id");
		conditionPJ.setOprt("mcb_eq");
		conditionPJ.setVl(typeid + "");
		conditionPJS.add(conditionPJ);
		return dataActions.gainOne("sm_category", conditionPJS);
	}

	/**
	 * Joins the static-html root with gpath and changes both / and \ to the platform separator.
	 * quoteReplacement is needed because a backslash in a replacement string would otherwise be
	 * treated as an escape. Returns true if the folder already exists or mkdirs creates it.
	 */
	public static boolean createGpath(String gpath) {
		String rootPath = GlobalData.server_conf_dom4j.getGnrtstatichtml();
		String path = rootPath + gpath;
		String fSeparator = System.getProperty("file.separator");
		path = path.replaceAll("/",Matcher.quoteReplacement(fSeparator));
		path = path.replaceAll("\\\\",Matcher.quoteReplacement(fSeparator));
		File file = new File(path);
		if (!file.exists()) {
			if (file.mkdirs()) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Follows a chain of lookups: archive, then its category by typeid, then the sm_cmodel row by
	 * the category's modeltype, then the table named there, where the row is found by aid. It
	 * returns null when the model row is null or that table doesn't exist.
	 */
	public static Map<String,Object> obtainAdditionalByAid(int aid, DataActions dataActions) {
		Map<String,Object> map = new HashMap<String,Object>();
		Map<String,Object> archives_map = new HashMap<String,Object>();
		
		String arcid = String.valueOf(aid);
		List<ConditionPJ> archives = new ArrayList<ConditionPJ>();
		ConditionPJ arc_c = ConditionPJ.init(1, "id", "mcb_eq", arcid);
		archives.add(arc_c);
		archives_map = dataActions.gainOne("sm_archives", archives);
		String typeid = String.valueOf(archives_map.get("typeid"));
		
		List<ConditionPJ> categorys = new ArrayList<ConditionPJ>();
		ConditionPJ category_c = ConditionPJ.init(1, "id", "mcb_eq", typeid);
		categorys.add(category_c);
		Map<String,Object> category_map = dataActions.gainOne("sm_category", categorys);
		
		String modeltype = String.valueOf(category_map.get("modeltype"));
		List<ConditionPJ> m_categorys = new ArrayList<ConditionPJ>();
		ConditionPJ m_category = ConditionPJ.init(1, "id", "mcb_eq", modeltype);
		m_categorys.add(m_category);
		Map<String,Object> cmodel_map = dataActions.gainOne("sm_cmodel", m_categorys);
		if (cmodel_map == null) {
			return null;
		}
		String tablename = String.valueOf(cmodel_map.get("tablename"));
		
		if (!dataActions.validateTableExist(tablename)) {
			return null;
		}
			
		List<ConditionPJ> md_additions = new ArrayList<ConditionPJ>();
		ConditionPJ md_addition = ConditionPJ.init(1, "aid", "mcb_eq", arcid);
		md_additions.add(md_addition);
		map = dataActions.gainOne(tablename, md_additions);
		if (map.get("body") == null) {
			map.put("body", "");
		}
		// Order of removal: first a tab followed by a newline, then any single tab, any newline,
		// and any backslash. A missing body becomes "" first so toString can't fail.
		String value = map.get("body").toString().replaceAll("\\t\n","");
		value = value.replaceAll("\\t","");
		value = value.replaceAll("\\n","");
		value = value.replaceAll("\\\\","");
		map.put("body", value);
		return map;
	}

	/**
	 * Example: countPage 3, gpath "/news", id 5 gives /news/index.html, /news/list_5_2.html and
	 * /news/list_5_3.html, numbered 1 to 3.
	 */
	public static List<Map<String, Object>> getListDePage(int countPage, String gpath, int id) {
		List<Map<String, Object>> mainpage = new ArrayList<Map<String, Object>>();
		for(int i=1; i<=countPage; i++) {
			Map<String, Object> pageMap = new HashMap<>();
			String href = null;
			if (i==1) {
				href = gpath+"/index.html";
			}else {
				href = gpath+"/list_"+id+"_"+i+".html";
			}
			pageMap.put("page", i);
			pageMap.put("href", href);
			mainpage.add(pageMap);
		}
		return mainpage;
	}
	
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getListProNextIndex(int i, String gpath,int id, int countPage,List<Map<String, Object>> mainpage) {
		// mainpage must be an ArrayList, as getListDePage returns. The copy is shallow, but the
		// current page's entry is replaced rather than edited, so mainpage stays the same for
		// later pages.
		List<Map<String, Object>> pagelist = (List<Map<String, Object>>) ((ArrayList<Map<String, Object>>) mainpage).clone();

		Map<String, Object> itemmap = new HashMap<String,Object>();
		itemmap.put("page", i);
		itemmap.put("href", "javascript:void(0)");
		pagelist.set(i-1,itemmap);
		
		Map<String, Object> proMap = new HashMap<String,Object>();
		int proi = i-1;
		String prohref = i==2?gpath+"/index.html":gpath+"/list_"+id+"_"+proi+".html";
		proMap.put("page", "上一页");
		proMap.put("href", prohref);
		
		Map<String, Object> nextMap = new HashMap<String,Object>();
		int nexti = i+1;
		String nexthref = gpath+"/list_"+id+"_"+nexti+".html";
		nextMap.put("page", "下一页");
		nextMap.put("href", nexthref);
		
		
		Map<String, Object> indexMap = new HashMap<String,Object>();
		String indexhref = i==1? "javascript:void(0);":gpath+"/index.html";
		indexMap.put("page", "首页");
		indexMap.put("href", indexhref);
		
		Map<String, Object> endMap = new HashMap<String,Object>();
		String endhref = i==countPage? "javascript:void(0);":gpath+"/list_"+id+"_"+countPage+".html";
		endMap.put("page", "尾页");
		endMap.put("href", endhref);
		// Example: i=2 and countPage=3 give first, previous (index.html), 1, 2 (no link), 3, next
		// (list_id_3) and last. Previous is left out on page 1 and next on the last page. i must
		// be between 1 and mainpage.size().
		pagelist.add(0, indexMap);
		if (i>1) {
			pagelist.add(1, proMap);
		}
		if (i<countPage) {
			pagelist.add(nextMap);
		}
		pagelist.add(endMap);
		return pagelist;
	}

	public static List<Map<String, Object>> listArchivesDataAction(int i, int onPageNum, int countNum, List<Map<String, Object>> arclist,
			DataActions dataActions) {		
		List<Map<String, Object>> lstdata = new ArrayList<Map<String, Object>>();
		// Takes the slice from (i-1)*onPageNum up to the smaller of countNum and i*onPageNum.
		// Example: page 2 of 10 per page with 15 items gives indexes 10 to 14. subList is a view,
		// so the hrefs added below also appear in the maps inside arclist.
		int bg = (i-1)*onPageNum;
		int ed = countNum <= i*onPageNum ? countNum : i*onPageNum;
		lstdata = arclist.subList(bg, ed);
		for (Map<String, Object> arcmap : lstdata) {
			Map<String, Object> arctypmap = obtainTypeByid(SmGlobalDrctv.strToInt(arcmap.get("typeid").toString()),
					dataActions);
			String archref = arctypmap.get("typedir").toString().replace("{cmspath}", "");
			arcmap.put("href", archref);
		}
		return lstdata;
	}

	public static String getListHtmlName(int i, int id) {
		return i==1?"index.html":"list_"+id+"_"+i+".html";
	}
	
	/**
	 * Rounds up, so 25 items at 10 per page gives 3 pages, and an empty list gives 0.
	 */
	public static int getCountPage(List<Map<String, Object>> arclist, int onPageNum) {
		float b = (float)arclist.size()/onPageNum;
		int countPage = (int) Math.ceil(b);
		return countPage;
	}
}
