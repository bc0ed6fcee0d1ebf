/*
 * Value holder for one indexed group of target points, each point a string-keyed map of
 * attributes, tagged with an int type code. The constructor sets all three fields at once. The
 * list passed in is stored as given, not copied, and the getter returns that same reference.
 */
package norberix.http.modulars.geomath;

import java.util.List;
import java.util.Map;

public class Group {

    private int gropNumber;  /*group索引*/
    private List<Map<String, Object>> targetPoint; /*目标点*/
    private int type; /*轨迹为：1, 覆盖为：2*/

    public Group(int gropNumber, List<Map<String, Object>> targetPoint, int type) {
        this.gropNumber = gropNumber;
        this.targetPoint = targetPoint;
        this.type = type;
    }

    public int getGropNumber() {
        return gropNumber;
    }

    public void setGropNumber(int gropNumber) {
        this.gropNumber = gropNumber;
    }

    public List<Map<String, Object>> getTargetPoint() {
        return targetPoint;
    }

    public void setTargetPoint(List<Map<String, Object>> targetPoint) {
        this.targetPoint = targetPoint;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
