/*
 * Plain mutable holder for one step of a flow: identifiers and numeric mode settings, parent and
 * child links kept as comma-separated id strings, and lists of input dependencies, processing
 * conditions and child-flow mappings. It has no logic of its own. Every field is read and written
 * only through its getter and setter pair, with no checks, so unset ints stay 0 and unset
 * references stay null.
 */
package norberix.http.modulars.flow;

import java.util.List;

import norberix.http.apps.dbnet.ConditionPJ;

public class Node {
	
	private int id;
	private String name;
	private int type;
	
	//制定时步骤的覆盖或匹配逻辑
	private int appway;

	//MIRS，-JSC的
	private float proportion;
	//CHAINNODE-NJD的
	private int childflowid;


	//批次号的配置
	private int batchid; 
	//节点重新处理
	private int redeal;
	//父节点ids，英文逗号分隔
	private String pids;
	//子节点ids,英文逗号分隔
	private String cuids;
	
	private int pbatchid;//作为父节点读取规划步骤时使用
	
	
	private String oids;
	//作为父节点时，控制危险区域的制定
	private String rids;

	//依赖输入数据
	private List<Suids> suids;

	//处理规则
	private List<ConditionPJ> condition;
	//处理逻辑对应的子流程id：云端名、无人机端id（或名）对应关系
	private List<ChildfMap> childfmaps;

	
	//节点级输出、事件等运行期监测数据缓存目录、标识等说明
	private String events;



	public String getOids() {
		return oids;
	}

	public void setOids(String oids) {
		this.oids = oids;
	}

	public String getRids() {
		return rids;
	}

	public void setRids(String rids) {
		this.rids = rids;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAppway() {
		return appway;
	}

	public void setAppway(int appway) {
		this.appway = appway;
	}

	public float getProportion() {
		return proportion;
	}

	public void setProportion(float proportion) {
		this.proportion = proportion;
	}

	public int getChildflowid() {
		return childflowid;
	}

	public void setChildflowid(int childflowid) {
		this.childflowid = childflowid;
	}

	public int getBatchid() {
		return batchid;
	}

	public void setBatchid(int batchid) {
		this.batchid = batchid;
	}

	public int getRedeal() {
		return redeal;
	}

	public void setRedeal(int redeal) {
		this.redeal = redeal;
	}

	/**
	 * Returns the raw comma-separated string exactly as stored; splitting it into ids, and
	 * handling null or an empty string, is left to the caller.
	 */
	public String getPids() {
		return pids;
	}

	public void setPids(String pids) {
		this.pids = pids;
	}

	/**
	 * Same comma-separated form as the parent ids, also returned unparsed.
	 */
	public String getCuids() {
		return cuids;
	}

	public void setCuids(String cuids) {
		this.cuids = cuids;
	}

	/**
	 * Returns the held list itself, so changes a caller makes to it show up in this node; the
	 * setter likewise keeps the passed reference rather than a copy.
	 */
	public List<Suids> getSuids() {
		return suids;
	}

	public void setSuids(List<Suids> suids) {
		this.suids = suids;
	}

	public List<ConditionPJ> getCondition() {
		return condition;
	}

	public void setCondition(List<ConditionPJ> condition) {
		this.condition = condition;
	}

	public List<ChildfMap> getChildfmaps() {
		return childfmaps;
	}

	public void setChildfmaps(List<ChildfMap> childfmaps) {
		this.childfmaps = childfmaps;
	}

	public int getPbatchid() {
		return pbatchid;
	}

	public void setPbatchid(int pbatchid) {
		this.pbatchid = pbatchid;
	}

	/**
	 * Kept as one free-form string; nothing here parses or checks its structure.
	 */
	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
	}
	
	
}
