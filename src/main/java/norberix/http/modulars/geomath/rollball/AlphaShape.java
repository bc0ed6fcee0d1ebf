/*
 * Finds the boundary of a 2D point set with a rolling circle of the given radius. A pair of points
 * at most twice the radius apart is kept as an edge when at least one of the two circles of that
 * radius through both points holds no other point. The kept edges go to a JTS Polygonizer, and
 * each polygon it forms comes back as a list of Vector2D. Each pair is tested against every point,
 * so the work grows with the cube of the point count.
 */
package norberix.http.modulars.geomath.rollball;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AlphaShape {

    // α半径
    private double radius;
    // 已找到边界数
    private int sortCount = 0;

    public AlphaShape(double radius) {
        this.radius = radius;
    }

    /**
     * Returns null for null or empty input and an empty list when at most one edge is found; it
     * also overwrites each input point's id with 1..n in list order.
     */
    public List<List<Vector2D>> boundaryPoints(List<Vector2D> points) {
        // 数据点空，边界点为空
        if (points == null || points.size() == 0) {
            return null;
        }
        // 给每个点赋予一个唯一标识
        int no = 1;
        for (Vector2D point : points) {
            point.setId(no); ++no;
        }

        // 边界点集合
        List<Vector2D> boundary = new ArrayList<>();
        // 边集合
        List<Edge> lines = new ArrayList<>();

        int edgeNo = 1;

        for (int i = 0; i < points.size(); ++i) {
            for (int k = i + 1; k < points.size(); ++k) {
                // 两点间距大于2倍α半径，不存在经过这两点且半径为α的圆
                if (points.get(i).distanceToPoint(points.get(k)) > 2 * radius) {
                    continue;
                }
                // 两点中点
                Vector2D center = points.get(i).add(points.get(k)).center();
                // 两点连线向量
                Vector2D dir = points.get(i).subtract(points.get(k));
                // y取5，设置法向量垂直向量
                Vector2D normal = new Vector2D();
                normal.setY(5);
                // 求出法向量
                if(dir.getX() != 0){
                    // Fixing y = 5 and solving dir·normal = 0 gives x = -5·dy/dx; for (0,0),(2,0),
                    // dir is (-2,0) and normal is (0,5). When dx is 0 the edge is vertical and
                    // (1,0) is already perpendicular.
                    normal.setX(-(normal.getY() * dir.getY()) / dir.getX());
                } else {
                    normal.setX(1); normal.setY(0);
                }
                // 法向量单位长度化
                normal.normalize();
                // 网孔圆心距离两点中心长度
                double len = Math.sqrt(radius * radius - 0.25 * dir.length() * dir.length());
                // 两侧各有一个网孔圆心
                Vector2D c1 = center.add(normal.multiply(len));
                // For radius 2 and the points (0,0),(2,0), len = sqrt(4 - 0.25·4) = sqrt(3) ≈
                // 1.73, so c1 and c2 lie at (1, ±1.73). The earlier distance check keeps the
                // root's argument non-negative.
                Vector2D c2 = center.subtract(normal.multiply(len));
                boolean b1 = false;
                boolean b2 = false;
                // 判断两侧网孔内部是否有其它点，两侧都有则提前结束
                for (int m = 0; m < points.size(); ++m) {
                    // 排除组成该边的两点
                    if (m == i || m == k) continue;
                    if (!b1) {
                        // Strictly less than radius, so a point lying exactly on the circle does
                        // not mark that side as occupied.
                        if (points.get(m).distanceToPoint(c1) < radius) {
                            b1 = true;
                        }
                    }
                    if (!b2) {
                        if (points.get(m).distanceToPoint(c2) < radius) {
                            b2 = true;
                        }
                    }
                    // Once both sides are occupied the pair cannot be a boundary edge, so the scan
                    // stops early.
                    if (b1 && b2) break;
                }

                // 若至少一侧没有其它点，则此两点对应边界边
                if(!b1 || !b2) {
                    Edge edge = new Edge();
                    edge.setId(edgeNo);
                    edge.setA(points.get(i));
                    edge.setB(points.get(k));
                    ++edgeNo;

                    boundary.add(points.get(i));
                    boundary.add(points.get(k));
                    lines.add(edge);
                }
            }
        }

        if(lines.size() <= 1) return Collections.emptyList();
        List<List<Vector2D>> polygonPoints = new ArrayList<>();

        Polygonizer polygonizer = new Polygonizer();
        List<LineString> lineStrings = new ArrayList<LineString>(lines.size());
        for (Edge line : lines) {
            Coordinate A = new Coordinate(line.getA().getX(), line.getA().getY());
            Coordinate B = new Coordinate(line.getB().getX(), line.getB().getY());
            LineString lineString = new GeometryFactory().createLineString(new Coordinate[]{A,B});
            lineStrings.add(lineString);
        }
        // Edges that do not close into a ring are left out of the polygons, so isolated edges
        // produce no output.
        polygonizer.add(lineStrings);
        // get the polygons formed by the linework
        Collection polygonList = polygonizer.getPolygons();
        for (Object polObj : polygonList) {
            Polygon polygon = (Polygon) polObj;
            Coordinate[] coordinates = polygon.getCoordinates();
            List<Vector2D> vector2DS = new ArrayList<>();
            for (Coordinate coordinate : coordinates) {
                Vector2D vector2D = new Vector2D(coordinate.x, coordinate.y);
                vector2DS.add(vector2D);
            }

            polygonPoints.add(vector2DS);
        }
        return polygonPoints;
    }

}
