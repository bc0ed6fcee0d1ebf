/*
 * Per-UAV route record: an id, a voyage figure, the target ids the route serves, and the ordered
 * path of GPS points. Its fields are plain get/set pairs with no checks. Status starts at 1 rather
 * than 0, and toString prints every field, including the whole path.
 */
package norberix.http.modulars.geomath;

import java.util.List;

import org.gavaghan.geodesy.GlobalCoordinates;

public class LAL {
	private String uavid;
	//航程
	private Double voyage;
	//目标对应的id，便于保存运行时的状态
	private List<Integer> tagetids;
	//路径
	private List<GlobalCoordinates> path;
	private int status = 1;

	public Double getVoyage() {
		return voyage;
	}

	public void setVoyage(Double voyage) {
		this.voyage = voyage;
	}

	public String getUavid() {
		return uavid;
	}

	public void setUavid(String uavid) {
		this.uavid = uavid;
	}

	public List<Integer> getTagetids() {
		return tagetids;
	}

	public void setTagetids(List<Integer> tagetids) {
		this.tagetids = tagetids;
	}

	public List<GlobalCoordinates> getPath() {
		return path;
	}

	public void setPath(List<GlobalCoordinates> path) {
		this.path = path;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The path is printed through the list's own toString, so long routes produce long strings.
	 */
	@Override
	public String toString() {
		return "LAL{" +
				"uavid='" + uavid + '\'' +
				", voyage=" + voyage +
				", tagetids=" + tagetids +
				", path=" + path +
				", status=" + status +
				'}';
	}
}
