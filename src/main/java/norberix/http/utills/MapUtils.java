/*
 * Geometry helpers on latitude/longitude pairs: great-circle distance, an approximate ring area,
 * and planar tests for point-in-ring, point-on-ring and ring-versus-ring relations. Rings are
 * passed as parallel lats/lons arrays, and every loop closes the ring by wrapping index i+1 back
 * to 0, so the first vertex must not be repeated at the end. The ring relation methods combine
 * isPointInRing with doLinesIntersect, which rests on orientation. Null entries in the Double
 * arrays throw on unboxing.
 */
package norberix.http.utills;

public class MapUtils {

    private static final int EARTH_RADIUS = 6371; // 地球半径（公里）

    // 计算两点之间的距离
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula; the result is in the unit of EARTH_RADIUS. Example: (0,0) to (1,0)
        // gives dLat≈0.017453, a≈7.615e-5, c≈0.017453, so about 111.19.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS * c;
    }

    // 计算多边形的面积
    public static double ringArea(Double[] lats, Double[] lons) {
        // With fewer than three vertices there is no enclosed area. The loop sums cross terms of
        // radian coordinates, with each longitude scaled by the cosine of its latitude, then
        // halves the absolute sum and scales it by the radius squared, so orientation does not
        // affect the sign.
        int n = lats.length;
        if (n < 3) {
            return 0.0;
        }
        double area = 0.0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += Math.toRadians(lons[i]) * Math.cos(Math.toRadians(lats[i])) * Math.toRadians(lats[j])
                    - Math.toRadians(lons[j]) * Math.cos(Math.toRadians(lats[j])) * Math.toRadians(lats[i]);
        }
        area = Math.abs(area) * EARTH_RADIUS * EARTH_RADIUS / 2.0;
        return area;
    }


    // 判断点是否在多边形内部
    public static boolean isPointInRing(double lat, double lon, Double[] lats, Double[] lons) {
        int n = lats.length;
        boolean inside = false;
        // Ray casting on raw degrees: each edge whose latitude span straddles lat and whose
        // crossing lies at a greater longitude flips inside. The straddle test guarantees
        // lats[j]-lats[i] is non-zero before the division. Example: square lats {0,0,1,1}, lons
        // {0,1,1,0}, point (0.5,0.5): only edge 2→1 crosses, at longitude 1 > 0.5, so the result
        // is true.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            if ((lats[i] > lat) != (lats[j] > lat) &&
                    lon < (lons[j] - lons[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lons[i]) {
                inside = !inside;
            }
        }
        return inside;
    }
    
    // 判断内环的点是否都在外环内，并且两个环的线段没有任何交集
    public static boolean isRingInRing(Double[] innerLats, Double[] innerLons, Double[] outerLats, Double[] outerLons) {
        // 检查内环的所有点是否都在外环的内部
        for (int i = 0; i < innerLats.length; i++) {
            if (!isPointInRing(innerLats[i], innerLons[i], outerLats, outerLons)) {
                return false; // 内环的点不在外环内部
            }
        }

        // 检查两个环的线段是否有交集
        int innerN = innerLats.length;
        int outerN = outerLats.length;
        // Every inner edge is paired with every outer edge; any pair that doLinesIntersect
        // reports, including a single touching point, rejects containment.
        for (int i = 0; i < innerN; i++) {
            int nextInner = (i + 1) % innerN;
            for (int j = 0; j < outerN; j++) {
                int nextOuter = (j + 1) % outerN;
                if (doLinesIntersect(innerLats[i], innerLons[i], innerLats[nextInner], innerLons[nextInner],
                                     outerLats[j], outerLons[j], outerLats[nextOuter], outerLons[nextOuter])) {
                    return false; // 两个环的线段有交集
                }
            }
        }

        return true; // 内环的所有点都在外环内部，并且两个环的线段没有交集
    }

    private static boolean doLinesIntersect(double lat1, double lon1, double lat2, double lon2, double lat3, double lon3, double lat4, double lon4) {
        // Compares orientation codes of each segment's endpoints against the other segment. A code
        // of 0 differs from 1 or 2, so touching counts: AB (0,0)-(2,0) against CD (1,0)-(1,1)
        // gives codes 0,2 and 2,1, so true.
        double orientation1 = orientation(lat1, lon1, lat2, lon2, lat3, lon3);
        double orientation2 = orientation(lat1, lon1, lat2, lon2, lat4, lon4);
        double orientation3 = orientation(lat3, lon3, lat4, lon4, lat1, lon1);
        double orientation4 = orientation(lat3, lon3, lat4, lon4, lat2, lon2);

        if (orientation1 != orientation2 && orientation3 != orientation4) {
            return true; // 线段 AB 和 CD 相交
        }

        return false; // 线段 AB 和 CD 不相交
    }

    private static double orientation(double lat1, double lon1, double lat2, double lon2, double lat3, double lon3) {
        // Sign of the cross product of the two turns, mapped to 0 for collinear, 1 for positive
        // and 2 for negative; the zero test is exact, with no tolerance.
        double val = (lon2 - lon1) * (lat3 - lat2) - (lat2 - lat1) * (lon3 - lon2);
        if (val == 0) {
            return 0; // 共线
        }
        return (val > 0) ? 1 : 2; // 1 和 2 表示相反的两种转向
    }
    
    // 判断两个环是否相交或一个环的点落在另一个环内
    public static boolean doesRingRingIntersect(Double[] lats1, Double[] lons1, Double[] lats2, Double[] lons2) {
        // 检查环1是否有点在环2内部
        for (int i = 0; i < lats1.length; i++) {
            if (isPointInRing(lats1[i], lons1[i], lats2, lons2)) {
                return true; // 环1有点在环2内部
            }
        }
        
        // 检查环2是否有点在环1内部
        for (int i = 0; i < lats2.length; i++) {
            if (isPointInRing(lats2[i], lons2[i], lats1, lons1)) {
                return true; // 环2有点在环1内部
            }
        }

        // 检查环1和环2的边界是否有交集
        int n1 = lats1.length;
        int n2 = lats2.length;
        for (int i = 0; i < n1; i++) {
            int nextI = (i + 1) % n1;
            for (int j = 0; j < n2; j++) {
                int nextJ = (j + 1) % n2;
                if (doLinesIntersect(lats1[i], lons1[i], lats1[nextI], lons1[nextI],
                                     lats2[j], lons2[j], lats2[nextJ], lons2[nextJ])) {
                    return true; // 环1和环2的边界有交集
                }
            }
        }

        return false; // 环1和环2相离
    }


    // 判断点是否在多边形的边界上
    public static boolean isPointOnRing(double lat, double lon, Double[] lats, Double[] lons) {
        int n = lats.length;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double x1 = lats[i];
            double y1 = lons[i];
            double x2 = lats[j];
            double y2 = lons[j];
            if (isPointOnLineSegment(lat, lon, x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    // 判断点是否在线段上
    private static boolean isPointOnLineSegment(double x, double y, double x1, double y1, double x2, double y2) {
        // Collinearity is tested by exact equality of cross products, then a bounding-box check
        // keeps the point between the endpoints. Example: segment (0,0)-(2,2): point (1,1) gives 2
        // == 2 and passes; (3,3) is collinear but outside the box.
        if ((y - y1) * (x2 - x1) != (y2 - y1) * (x - x1)) {
            return false; // 点不在线段所在的直线上
        }
        return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
    }



}
