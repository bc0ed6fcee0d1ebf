/*
 * Holds a pair of GPS points as a segment. The no-argument constructor leaves both points null
 * until they are set, and nothing enforces an order between them.
 */
package norberix.http.modulars.geomath;

import org.gavaghan.geodesy.GlobalCoordinates;

/**
 * 线，聚类分析后存在2个坐标点的情况，所以封装该类
 */
public class Line {
    private GlobalCoordinates point1;
    private GlobalCoordinates point2;

    public Line() {
    }

    public Line(GlobalCoordinates point1, GlobalCoordinates point2) {
        this.point1 = point1;
        this.point2 = point2;
    }

    public GlobalCoordinates getPoint1() {
        return point1;
    }

    public void setPoint1(GlobalCoordinates point1) {
        this.point1 = point1;
    }

    public GlobalCoordinates getPoint2() {
        return point2;
    }

    public void setPoint2(GlobalCoordinates point2) {
        this.point2 = point2;
    }


}
