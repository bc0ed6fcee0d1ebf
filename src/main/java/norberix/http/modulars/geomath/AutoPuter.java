/*
 * Turns survey target points, each a map holding longitude and latitude, into groups, outlines and
 * routes. groupByMinDistance drains the shared targetPoint list into groups. computOutLineAndShape
 * or computOutLineAndShape2 label a group as empty (0), single point (1), irregular (2) or regular
 * (3), and computInternalPlan or internalPlan then cut a regular outline's bounding rectangle into
 * parallel lines whose crossings with the outline form the route. computGroupSort orders groups
 * greedily from a start point using members loaded through DataActions, couputWholePlanByNoFlyig
 * bends a route around the expanded box of a no-fly zone, and lowAltitudeAutoAllocation hands
 * targets to UAVs by their wRange value. Grid cells come from CoordinateUtils with taskMinLon and
 * taskMaxLat as origin, while groupCounter, globalI and sortRes keep their values across calls on
 * one instance.
 */
package norberix.http.modulars.geomath;

import com.alibaba.fastjson.JSONObject;
import com.google.maps.model.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import norberix.http.apps.dbnet.DataActions;
import norberix.http.modulars.geomath.extend.DistanceUtil;
import norberix.http.modulars.geomath.rollball.AlphaShape;
import norberix.http.modulars.geomath.rollball.CalculateArea;
import norberix.http.modulars.geomath.rollball.Vector2D;

import org.gavaghan.geodesy.GlobalCoordinates;

/**
 * Several methods change instance fields and the lists and maps passed to them in place, so a
 * result can depend on which methods ran earlier on the same instance.
 */
public class AutoPuter {
    /**
     * Set only by the constructor that takes a DataActions; getGroupPointBydb calls it, so
     * computGroupSort needs an instance built with that constructor.
     */
    DataActions dataActions; //DBNet Action
    /**
     * Working list shared by groupByMinDistance and groupIteration, which remove entries from it;
     * the constructor stores the caller's reference, so the caller's list is drained too and must
     * be mutable.
     */
    private List<Map<String, Object>> targetPoint;
    /**
     * Besides the neighbour test in groupIteration, this sets the radiation layer count (floor(200
     * / 10.0) = 20 by default) and is passed as the AlphaShape parameter in outLineByRollBall.
     */
    private int minDistance = 200;//distance to which target points looked at to group targets
    /**
     * Used as both width and height of a grid cell, so one cell covers gridSize * gridSize, 100
     * with the default.
     */
    private Double gridSize = 10.0;//grid size (10M)
    /**
     * Grid origin for calGridID and calCenterByGridID; left null by the no-argument constructor.
     */
    private Double taskMinLon, taskMaxLat;

    /**
     * Group ids start at 1 and keep rising across repeated groupByMinDistance calls on the same
     * instance.
     */
    private int groupCounter = 1;

    public int getMinDistance() {
        return minDistance;
    }

    /**
     * Change this before grouping or outlining, since groupIteration, the radiation layer count
     * and the alpha shape all read it.
     */
    public void setMinDistance(int minDistance) {
        this.minDistance = minDistance;
    }

    /**
     * Sets targetPoint, which groupByMinDistance needs; the other constructors leave it null.
     */
    public AutoPuter(List<Map<String, Object>> targetPoint, Double taskMinLon, Double taskMaxLat) {
        this.targetPoint = targetPoint;
        this.taskMinLon = taskMinLon;
        this.taskMaxLat = taskMaxLat;
    }

    public AutoPuter(Double taskMinLon, Double taskMaxLat) {
        this.taskMinLon = taskMinLon;
        this.taskMaxLat = taskMaxLat;
    }

    public AutoPuter() {
    }

    /**
     * Use this constructor when computGroupSort will run, since it alone supplies dataActions.
     */
    public AutoPuter(Double taskMinLon, Double taskMaxLat, DataActions dataActions) {
        this.taskMinLon = taskMinLon;
        this.taskMaxLat = taskMaxLat;
        this.dataActions = dataActions;
    }

    /**
     * 计算所有点对应的网格
     *
     * @param
     * @return
     */
    private void computGrid() {
        // Writes each point's grid id under key "grid", changing the caller's maps; longitude and
        // latitude must be stored as Double or the casts throw ClassCastException.
        targetPoint.stream().forEach(e -> e.put("grid", CoordinateUtils.calGridID(((Double) e.get("longitude")), ((Double) e.get("latitude")), taskMinLon, taskMaxLat, gridSize, gridSize)));
    }

    /**
     * 计算分组目标与最小距离规划
     *
     * @param
     * @return List<Group> 分组信息
     */
    public List<Group> groupByMinDistance() {
        // Each pass takes the first remaining point as seed, removes it, and lets groupIteration
        // move its neighbours out of targetPoint into the group, until targetPoint is empty.
        // Example with minDistance 200: A–B is 150, B–C is 180, A–C is 320; the first group is {A,
        // B} because only the seed is compared, and C then seeds a second group.
        List<Group> groups = new ArrayList<>();
        while (targetPoint.size() > 0) {
            List<Map<String, Object>> groupPoint = new ArrayList<>();
            //顺序的第一个点
            Map<String, Object> firstPoint = targetPoint.get(0);
            //删除该点
            targetPoint.remove(0);
            groupPoint.add(firstPoint);
            groupIteration(groupPoint);
            // Group ids come from groupCounter, so numbering continues from any earlier call on
            // this instance.
            Group group = new Group(groupCounter, groupPoint, 0);
            groups.add(group);
            groupCounter++;
        }

        return groups;
    }

    /**
     * 分组迭代方法
     *
     * @param
     * @return
     */
    private void groupIteration(List<Map<String, Object>> groupPoint) {
        // ListIterator.add inserts each new point just before the cursor, so next() never returns
        // it; only the seed is compared against targetPoint, and the group ends as the seed plus
        // every remaining point closer than minDistance to it.
        ListIterator<Map<String, Object>> iterator = groupPoint.listIterator();
        while (iterator.hasNext()) {
            Map<String, Object> groupItem = iterator.next();
            for (int i = 0; i < targetPoint.size(); i++) {
                // The test is strict, so a point exactly minDistance away stays in targetPoint for
                // a later group.
                Double distins = CoordinateUtils.computDistance((Double) groupItem.get("longitude"), (Double) groupItem.get("latitude"), (Double) targetPoint.get(i).get("longitude"), (Double) targetPoint.get(i).get("latitude"));
                if (distins < minDistance) {
                    iterator.add(targetPoint.get(i));
                    // After remove(i) the next point slides into slot i, so the index is stepped
                    // back to test that point too.
                    targetPoint.remove(i);
                    i--;
                }
            }

        }
    }

    /**
     * 计算凸包轮廓与形状（0：无形状；1：单个点；2：不规则形；3：规则形）
     *
     * @param
     * @return Map<String, Object>（outLine:轮廓；shape:形状；area:面积）
     */
    public Map<String, Object> computOutLineAndShape(List<Map<String, Object>> groupPoint) {
        // Returns keys outLine, shape and area. Empty input gives shape 0; one point gives shape 1
        // with one cell's area; two or more are scored by how much of the bounding rectangle their
        // radiated grid cells fill.
        Map<String, Object> OutLineAndShape = new HashMap<>();
        if (groupPoint.size() <= 0) {
            OutLineAndShape.put("outLine", "");
            OutLineAndShape.put("shape", 0);
            OutLineAndShape.put("area", 0);
            return OutLineAndShape;
        } else if (groupPoint.size() == 1) {
            // For a single point the outline is a JSON-style string made by concatenation, while
            // shapes 2 and 3 put a list under outLine, so readers must check the shape before
            // using it.
            OutLineAndShape.put("outLine", "{\"longitude\":" + groupPoint.get(0).get("longitude") + ",\"latitude\":" + groupPoint.get(0).get("latitude") + "}");
            OutLineAndShape.put("shape", 1);
            OutLineAndShape.put("area", gridSize * gridSize);
            return OutLineAndShape;
        }

        // computeAllRadiation also writes each point's "grid" key into the group's own maps.
        List<RadiationPoint> allRadiationPoint = computeAllRadiation(groupPoint);
        double rectangleArea = computRectangleArea(groupPoint);
        int rcount = 0;
        for (RadiationPoint radiationPoint :
                allRadiationPoint) {
            // With the default 20 layers and rate 0.05, the outermost ring gets 1 - 19 * 0.05 =
            // 0.05, so every generated cell passes this test.
            if (radiationPoint.getWeight() > 0.00) {
                rcount++;
            }
        }
        double targetArea = rcount * gridSize * gridSize;
        // Covered cell area over bounding rectangle area. If all points share a longitude or
        // latitude the rectangle area is 0 and the ratio becomes Infinity, which lands in shape 3.
        double ratio = targetArea / rectangleArea;
        System.out.println("===shap ratio===" + ratio);
        // Above 0.45 the group is treated as regular and gets a sorted cell outline; otherwise the
        // raw points are returned as the outline.
        if (ratio > 0.45) {
            OutLineAndShape.put("shape", 3);
            OutLineAndShape.put("area", targetArea);
            List<RadiationPoint> outLine = filterateOutLine(allRadiationPoint);
            OutLineAndShape.put("outLine", outLine);
        } else {
            OutLineAndShape.put("shape", 2);
            OutLineAndShape.put("area", targetArea);
            OutLineAndShape.put("outLine", groupPoint);
        }
        return OutLineAndShape;
    }

    /**
     * Keeps only the cells holding the lowest weight and orders them counterclockwise around their
     * mean point. A cell reached by a second point gains 1.0 in plusWeight, so the lowest weight
     * is typically an outer-ring value such as 0.05. An empty list makes getAsDouble throw
     * NoSuchElementException.
     */
    public List<RadiationPoint> filterateOutLine(List<RadiationPoint> allRadiationPoint) {
        //获取最小权重
        Double minWeight = allRadiationPoint.stream().mapToDouble(RadiationPoint::getWeight).min().getAsDouble();
        // Exact equality matches here because every cell weight comes from the same rounded layer
        // values plus whole 1.0 steps.
        List<RadiationPoint> temp = allRadiationPoint.stream().filter(s -> s.getWeight() == minWeight.doubleValue()).collect(Collectors.toList());
        List<RadiationPoint> outLine = pointSort(temp, 1);
        return outLine;
    }

    /**
     * 按顺时针/逆时针排序
     *
     * @param radiationPoints
     * @param sortype         1:逆时针；2:顺时针
     * @return
     */
    private List<RadiationPoint> pointSort(List<RadiationPoint> radiationPoints, int sortype) {
        // Centre is the plain mean of longitudes and latitudes; each point's atan2 angle around it
        // is the sort key. Sorting is in place and the same list is returned; an empty list yields
        // a NaN centre but nothing to sort.
        double x = 0;
        double y = 0;

        for (RadiationPoint radiationPoint : radiationPoints) {
            x += radiationPoint.getLongitude();
            y += radiationPoint.getLatitude();
        }

        RadiationPoint center = new RadiationPoint();
        center.setLongitude(x / radiationPoints.size());
        center.setLatitude(y / radiationPoints.size());

        Collections.sort(radiationPoints, (p1, p2) -> {
            double a1 = Math.atan2(p1.getLatitude() - center.getLatitude(), p1.getLongitude() - center.getLongitude());
            double a2 = Math.atan2(p2.getLatitude() - center.getLatitude(), p2.getLongitude() - center.getLongitude());
            // Type 1 sorts by rising angle, starting near -180 degrees (west of the centre) and
            // turning counterclockwise; type 2 reverses it.
            if (sortype == 1) {
                return Double.compare(a1, a2);
            } else if (sortype == 2) {
                return Double.compare(a2, a1);
            }
            // Any other sortype makes all points compare equal, and the stable sort leaves the
            // order unchanged.
            return 0;
        });

        return radiationPoints;
    }

    /**
     * 计算所有目标点的辐射
     *
     * @param groupPoint
     * @return
     */
    private List<RadiationPoint> computeAllRadiation(List<Map<String, Object>> groupPoint) {
        // Each point's own cell gets weight 1.0, then square rings 1 to X-1 around it get 1 -
        // layer * rate when first created; any cell met again, from any point or layer, gains 1.0
        // instead. With defaults a point touches 1 + 1520 cells, each found by a linear scan of
        // the growing list.
        List<RadiationPoint> allRadiationPoint = new ArrayList<>();
        double radiationRate = computeRadiationRate();
        int radiationX = computeRadiationX();
        for (Map<String, Object> itme :
                groupPoint) {
            String grid = computGridBySinglePoint((Double) itme.get("longitude"), (Double) itme.get("latitude"));
            itme.put("grid", grid);
            // The id is split on underscores and parts 1 and 2 are parsed as integers, the same
            // "G_col_row" form that computRadiationPoint builds.
            String[] gridarr = grid.split("_");
            int longitude = Integer.parseInt(gridarr[1]);
            int latitude = Integer.parseInt(gridarr[2]);
            int index = isExistGridInAllRadiation(allRadiationPoint, grid);
            if (index >= 0) {
                plusWeight(allRadiationPoint, 1.0, index);
            } else {
                RadiationPoint radiationPoint = new RadiationPoint();
                radiationPoint.setGrid(grid);
                radiationPoint.setLayer(0);
                // The point's own cell keeps the point's real coordinates, while ring cells
                // created below use the cell centre from calCenterByGridID.
                radiationPoint.setLatitude((Double) itme.get("latitude"));
                radiationPoint.setLongitude((Double) itme.get("longitude"));
                radiationPoint.setWeight(1.0);
                allRadiationPoint.add(radiationPoint);
            }
            List<List<String>> res = computRadiationPoint(longitude, latitude, radiationX);
            int i = 1;
            for (List<String> reditme :
                    res) {
                for (String str_itme : reditme) {
                    // Example with rate 0.05 at layer 3: 1 - 0.15 is computed in binary as a value
                    // near 0.85, and setScale(2, 4), rounding mode 4 being ROUND_HALF_UP, stores
                    // 0.85.
                    double wight = 1 - i * radiationRate;
                    BigDecimal bigDecimal = new BigDecimal(wight);
                    wight = bigDecimal.setScale(2, 4).doubleValue();

                    int indexx = isExistGridInAllRadiation(allRadiationPoint, str_itme);
                    if (indexx >= 0) {
                        // A cell already present gains a flat 1.0, not this layer's weight.
                        plusWeight(allRadiationPoint, 1.0, indexx);
                    } else {
                        RadiationPoint radiationPoint_temp = new RadiationPoint();
                        radiationPoint_temp.setGrid(str_itme);
                        radiationPoint_temp.setLayer(i);

                        GlobalCoordinates globalCoordinates = CoordinateUtils.calCenterByGridID(str_itme, taskMinLon, taskMaxLat, gridSize, gridSize);
                        radiationPoint_temp.setLongitude(globalCoordinates.getLongitude());
                        radiationPoint_temp.setLatitude(globalCoordinates.getLatitude());
                        radiationPoint_temp.setWeight(wight);
                        allRadiationPoint.add(radiationPoint_temp);
                        System.out.println();
                    }

                }
                i++;
            }
        }
        return allRadiationPoint;
    }

    /**
     * 增加权重
     *
     * @param allRadiationPoint
     * @param weight
     * @param index
     * @return
     */
    private void plusWeight(List<RadiationPoint> allRadiationPoint, double weight, int index) {
        // Adds weight to the cell at index in place; set writes back the same object, so the
        // setWeight call is what matters.
        RadiationPoint radiationPoint = allRadiationPoint.get(index);
        double weight_tmpe = weight + radiationPoint.getWeight();
        radiationPoint.setWeight(weight_tmpe);
        allRadiationPoint.set(index, radiationPoint);
    }

    /**
     * 在allRadiation中查找grid是否存在
     *
     * @param allRadiation
     * @param grid
     * @return
     */
    private int isExistGridInAllRadiation(List<RadiationPoint> allRadiation, String grid) {
        // Returns the position of the first cell whose grid id equals grid, or -1 when none
        // matches.
        int index = -1;
        RadiationPoint radiationPoint = allRadiation.stream().filter(s -> s.getGrid().equals(grid)).findFirst().orElse(null);
        if (radiationPoint != null) {
            index = allRadiation.indexOf(radiationPoint);
        }
        return index;
    }

    private String computGridBySinglePoint(Double longitude, Double latitude) {
        return CoordinateUtils.calGridID(longitude, latitude, taskMinLon, taskMaxLat, gridSize, gridSize);
    }

    /**
     * 计算辐射概率
     *
     * @param
     * @return
     */
    private double computeRadiationRate() {
        // Rate is 1 / X rounded half-up to two decimals: X = 20 gives 0.05, X = 30 gives 0.03.
        // When minDistance is below gridSize, X is 0 and the BigDecimal divide throws
        // ArithmeticException.
        int RadiationX = computeRadiationX();
        BigDecimal bigDecimal = new BigDecimal(1).divide(new BigDecimal(RadiationX), 2, 4);
        double rate = bigDecimal.doubleValue();
        return rate;
    }

    /**
     * 计算辐射层数
     *
     * @param
     * @return
     */
    private int computeRadiationX() {
        // minDistance is int but gridSize is Double, so this is floating division before the
        // floor: 200 / 10.0 = 20, 205 / 10.0 also gives 20.
        int GridSum = (int) Math.floor(minDistance / gridSize);
        int X = GridSum / 1;
        return X;
    }

    /**
     * 网格辐射点计算
     *
     * @param a
     * @param b
     * @param r
     * @return
     */
    private List<List<String>> computRadiationPoint(int a, int b, int r) {
        // Builds r - 1 rings around cell (a, b). Ring i starts as the (2i+1) by (2i+1) square,
        // loses the centre and every cell of the inner rings, leaving 8i cells: ring 1 has 8, ring
        // 2 has 25 - 1 - 8 = 16.
        r = r - 1;
        List<List<String>> lists = new ArrayList<>();
        for (int i = 1; i <= r; i++) {
            List<String> res = new ArrayList<>();
            for (int j = a - i; j <= a + i; j++) {
                for (int k = b - i; k <= b + i; k++) {
                    res.add("G_" + String.valueOf(j) + "_" + String.valueOf(k));
                }
            }
            // Removes the centre id by value, since the point's own cell is handled separately.
            res.remove("G_" + String.valueOf(a) + "_" + String.valueOf(b));

            if (i == 1) {
                lists.add(res);
            } else {
                // From ring 2 on, cells already in inner rings are stripped so each cell id
                // appears in one ring only.
                List<String> strings = removeAllCenter(lists, res);
                lists.add(strings);
            }

        }
        return lists;
    }

    /**
     * 剔除内层已有的网格
     *
     * @param lists
     * @param strings
     * @return
     */
    private List<String> removeAllCenter(List<List<String>> lists, List<String> strings) {
        // Strips the ids of every earlier ring from strings in place and returns that same list.
        List<String> stringss = strings;
        for (List list :
                lists) {
            stringss.removeAll(list);
        }
        return stringss;
    }

    /**
     * 计算矩形面积
     *
     * @param
     * @return
     */
    private Double computRectangleArea(List<Map<String, Object>> groupPoint) {
        // Multiplies the top edge length by the left edge length of the bounding box, both from
        // CoordinateUtils.computDistance.
        Map<String, GlobalCoordinates> quadranglePoint = computQuadranglePoint(groupPoint);
        Double side = CoordinateUtils.computDistance(quadranglePoint.get("upLeft").getLongitude(), quadranglePoint.get("upLeft").getLatitude(), quadranglePoint.get("upRight").getLongitude(), quadranglePoint.get("upRight").getLatitude());
        Double otherSide = CoordinateUtils.computDistance(quadranglePoint.get("upLeft").getLongitude(), quadranglePoint.get("upLeft").getLatitude(), quadranglePoint.get("underLeft").getLongitude(), quadranglePoint.get("underLeft").getLatitude());
        Double area = side * otherSide;
        return area;
    }

    /**
     * 计算某组最小四边形的四个顶点*
     *
     * @param groupPoint
     * @return upLeft:左上；upRight:右上；underLeft:左下；underRight:右下；
     */
    public Map<String, GlobalCoordinates> computQuadranglePoint(List<Map<String, Object>> groupPoint) {
        // Bounding box of the group, returned under upLeft, upRight, underRight and underLeft.
        // Values are read through toString, so Double values or numeric strings both work; an
        // empty list makes getAsDouble throw NoSuchElementException.
        Double longitudeMax, longitudeMin, latitudeMax, latitudeMin;
        if (groupPoint.size() == 1) {
            // A single point gets a margin of (10 / 2) * 0.000006 = 0.00003 degrees on each side,
            // so the box has non-zero size.
            Double magainDistinct = (gridSize / 2) * 0.000006;
            longitudeMax = Double.valueOf(groupPoint.get(0).get("longitude").toString()) + magainDistinct;
            longitudeMin = Double.valueOf(groupPoint.get(0).get("longitude").toString()) - magainDistinct;
            latitudeMax = Double.valueOf(groupPoint.get(0).get("latitude").toString()) + magainDistinct;
            latitudeMin = Double.valueOf(groupPoint.get(0).get("latitude").toString()) - magainDistinct;
        } else {
            longitudeMax = groupPoint.stream().mapToDouble(s -> Double.valueOf(String.valueOf(s.get("longitude")))).max().getAsDouble();
            longitudeMin = groupPoint.stream().mapToDouble(s -> Double.valueOf(String.valueOf(s.get("longitude")))).min().getAsDouble();
            latitudeMax = groupPoint.stream().mapToDouble(s -> Double.valueOf(String.valueOf(s.get("latitude")))).max().getAsDouble();
            latitudeMin = groupPoint.stream().mapToDouble(s -> Double.valueOf(String.valueOf(s.get("latitude")))).min().getAsDouble();
        }
        // GlobalCoordinates takes latitude first, then longitude.
        GlobalCoordinates upLeft = new GlobalCoordinates(latitudeMax, longitudeMin);
        GlobalCoordinates upRight = new GlobalCoordinates(latitudeMax, longitudeMax);
        GlobalCoordinates underRight = new GlobalCoordinates(latitudeMin, longitudeMax);
        GlobalCoordinates underLeft = new GlobalCoordinates(latitudeMin, longitudeMin);

        Map<String, GlobalCoordinates> map = new HashMap<>();
        map.put("upLeft", upLeft);
        map.put("upRight", upRight);
        map.put("underRight", underRight);
        map.put("underLeft", underLeft);
        return map;
    }

    /**
     * 多组目标排序
     *
     * @param groupsPoints  List< Map < String, Object>>:分组基本信息；（id:分组编号；gropnumber:分组点数量；tpids:分组点编号）
     * @param servicingPoint a GlobalCoordinates variable as starting point;
     * @return List< Map<String, Object> :目标点排序组号
     */
    public List<Map<String, Object>> computGroupSort(List<Map<String, Object>> groupsPoints, GlobalCoordinates servicingPoint) {
        // Greedy ordering: from servicingPoint the group with the nearest member is chosen, and
        // its farthest member becomes the next origin. Entries are removed from groupsPoints, so
        // the caller's list ends empty, and results are appended to the sortRes field, so a second
        // call returns the first call's entries as well.
        groupSortIterator(groupsPoints,servicingPoint);
        System.out.printf("lat=" + servicingPoint.getLatitude() + ",long=" + servicingPoint.getLongitude());
        return sortRes;
    }


    public List<RadiationPoint> computInternalPlan(List<RadiationPoint> outLine, double longitude, double latitude, double hight, double Fov, Map<String, GlobalCoordinates> quadranglePoint, List<Map<String, Object>> groupPoint) {
        // Step is 80% of the footprint width from fovArea; hight 100 and Fov 60 give 2 * tan(30°)
        // * 100 ≈ 115.47, so step ≈ 92.38.
        Double step = fovArea(hight, Fov) * 0.8;
        return groupByStartPoint2(outLine, longitude, latitude, step, hight, Fov, quadranglePoint, groupPoint);
    }

    /**
     * Both fields live on the instance: globalI keeps counting and sortRes keeps growing across
     * computGroupSort calls.
     */
    int globalI = 1; List<Map<String, Object>> sortRes = new ArrayList<>();
    private void groupSortIterator(List<Map<String, Object>> groupsPoints, GlobalCoordinates point) {

        List<Map<String, Object>> sort_resminandmax = new ArrayList<>();
        for (Map<String, Object> groupItem : groupsPoints) {
            // Loads the group's members by their tpids; couputPointsToPointD casts their longitude
            // and latitude to Double, so the returned rows must hold Double values.
            List<Map<String, Object>> grouppoints = getGroupPointBydb(groupItem.get("tpids"));//here need find by db
            Map<String, Object> resminandmax = couputPointsToPointD(grouppoints,point);
            resminandmax.put("id", groupItem.get("id"));
            resminandmax.put("gropnumber", groupItem.get("gropnumber"));
            // The index is recorded now because the chosen group is later removed by position from
            // this same list.
            int oldIndex = groupsPoints.indexOf(groupItem);
            resminandmax.put("oldindex",oldIndex);
            sort_resminandmax.add(resminandmax);
        }

        // Picks the group whose nearest member is closest to the current origin; on a tie the
        // first in list order wins. An empty groupsPoints makes get() throw
        // NoSuchElementException.
        Map<String, Object> minRes = sort_resminandmax.stream().min(Comparator.comparing(s -> (Double) s.get("min_distance"))).get();
        minRes.put("sort", globalI); globalI = globalI + 1;
        sortRes.add(minRes);
        int removeIndex = Integer.parseInt(minRes.get("oldindex").toString());
        groupsPoints.remove(removeIndex);
        if (groupsPoints.size() > 0) {
            // The next search starts from this group's farthest member; recursion depth equals the
            // number of groups.
            GlobalCoordinates farthestPoint = new GlobalCoordinates((Double)minRes.get("max_latitude"), (Double)minRes.get("max_longitude"));
            groupSortIterator(groupsPoints, farthestPoint);
        }

    }

    /**
     * 计算某组的最近距离点和最远距离点点
     *
     * @param grouppoints
     * @return
     */
    private Map<String, Object> couputPointsToPointD(List<Map<String, Object>> grouppoints, GlobalCoordinates point) {

        // Measures every member's distance to point and returns the nearest and farthest members'
        // coordinates and distances under min_ and max_ keys; an empty list makes get() throw
        // NoSuchElementException.
        List<Map<String, Object>> finals = new ArrayList<>();

        for (Map<String, Object> item : grouppoints) {
            Map<String, Object> map= new HashMap<>();
            Double longitude = (Double)item.get("longitude");
            Double latitude = (Double)item.get("latitude");
            Double distance = CoordinateUtils.computDistance(longitude,latitude,point.getLongitude(),point.getLatitude());
            map.put("longitude",longitude);
            map.put("latitude",latitude);
            map.put("distance",distance);
            finals.add(map);
        }

        Map<String,Object> maxMap = finals.stream().max(Comparator.comparing(s -> (Double)s.get("distance"))).get();
        Map<String, Object> minMap = finals.stream().min(Comparator.comparing(s -> (Double)s.get("distance"))).get();

        Map<String, Object> resMap = new HashMap<>();
        resMap.put("max_distance", maxMap.get("distance"));
        resMap.put("max_longitude", maxMap.get("longitude"));
        resMap.put("max_latitude", maxMap.get("latitude"));
        resMap.put("min_distance", minMap.get("distance"));
        resMap.put("min_longitude", minMap.get("longitude"));
        resMap.put("min_latitude", minMap.get("latitude"));

        return resMap;

    }

    /**
     * 通过db查询某组分组的目标点信息
     * @param Points
     * @return
     */
    private List<Map<String, Object>> getGroupPointBydb(Object Points){

        List<Object> data = new ArrayList<>();
        // numericIds keeps only integer tokens from the tpids value before they are placed in the
        // SQL text.
        String ids = numericIds(Points);
        String sql = "select * from at_targetpoint where id in ("+ids+")";
        String[] arr = Points.toString().split(",");
        if (arr.length ==1){
            sql = "select * from at_targetpoint where id ="+ids;
        }else if (arr.length <=0){
            return null;
        }
        // The query sent is the IN form over the filtered ids, with an empty parameter list.
        List<Map<String, Object>> groupPoint = dataActions.connActionQuery("select * from at_targetpoint where id in ("+ids+")", data);

        return groupPoint;
    }

    /**
     * 只保留数字编号，拼接为逗号分隔的字符串，用于拼接查询语句
     * @param points
     * @return
     */
    private static String numericIds(Object points){
        // Splits on commas, trims each token, keeps only tokens of optional minus sign plus
        // digits, and rejoins with commas: "12, 7,abc,-3" becomes "12,7,-3". The concatenated SQL
        // therefore contains only integer literals and commas.
        StringBuilder ids = new StringBuilder();
        for (String id : String.valueOf(points).split(",")) {
            String trimmed = id.trim();
            if (trimmed.matches("-?\\d+")) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(trimmed);
            }
        }
        return ids.toString();
    }

    public List<RadiationPoint> groupByStartPoint2(List<RadiationPoint> radiationPoints, double longitude, double latitude,
                                                   double step,Double hight, Double Fov, Map<String, GlobalCoordinates> quadranglePoint,List<Map<String, Object>> groupPoint) {

        //首尾点重合时去掉最后一个点
        if (radiationPoints.get(0).getLatitude().equals(radiationPoints.get(radiationPoints.size() - 1).getLatitude()) && radiationPoints.get(0).getLongitude().equals(radiationPoints.get(radiationPoints.size() - 1).getLongitude())) {
            // Removes the closing duplicate from the caller's list itself; the list must hold at
            // least one point, and Double.equals compares the coordinates exactly.
            radiationPoints.remove(radiationPoints.size() - 1);
        }

        List<RadiationPoint> rplst = new ArrayList<>();

        List<Map<String,Object>> outline = RadiationPointToList(radiationPoints);
        // When no rectangle is supplied, the bounding box of the outline is used.
        if (quadranglePoint ==null){
            quadranglePoint = computQuadranglePoint(outline);
        }

        // side1 is the corner nearest the start, side2 the far end of the longer edge from it,
        // oppside1 and oppside2 the parallel edge; cut lines run from the side edge across to the
        // opposite edge.
        Map<String , GlobalCoordinates> sideAndOppSide = computSide(quadranglePoint,longitude,latitude);
        System.out.println("矩形边="+sideAndOppSide.get("side1").getLongitude() +","+sideAndOppSide.get("side1").getLatitude() +"======"+sideAndOppSide.get("side2").getLongitude() +","+sideAndOppSide.get("side2").getLatitude());
        System.out.println("矩形边="+sideAndOppSide.get("oppside1").getLongitude() +","+sideAndOppSide.get("oppside1").getLatitude() +"======"+sideAndOppSide.get("oppside2").getLongitude() +","+sideAndOppSide.get("oppside2").getLatitude());
        double distance = CoordinateUtils.computDistance(sideAndOppSide.get("side1").getLongitude(),sideAndOppSide.get("side1").getLatitude(),sideAndOppSide.get("side2").getLongitude(),sideAndOppSide.get("side2").getLatitude());
        // Number of intervals along the side at half-step spacing. Example: side 1000 and step
        // 92.38 give floor(1000 / 46.19) = 21.
        int num = (int)Math.floor(distance/(step/2));
        // num <= 1 means the side is shorter than one step; internalPlan with type 2 then returns
        // groupPoint unchanged, converted to points.
        if (num <=1){
            List<Map<String, Object>> res = internalPlan(outline,2,longitude,latitude,hight,Fov,null,groupPoint);
            return ListToLinkRadiationPoint(res);
        }else {
            RadiationPoint radiationPoint1 = new RadiationPoint(sideAndOppSide.get("side1").getLongitude(),sideAndOppSide.get("side1").getLatitude());
            rplst.add(radiationPoint1);
        }

        List<GlobalCoordinates> sideDisPoints = getInterpolatedCoordinates(sideAndOppSide.get("side1"), sideAndOppSide.get("side2"), num);
        // Interpolation returns num + 1 points including both corners; dropping the ends leaves
        // num - 1 cut positions, 20 in the example above.
        sideDisPoints.remove(0); sideDisPoints.remove(sideDisPoints.size()-1);//会插起始点和终点
        List<GlobalCoordinates> oppSideDisPoints = getInterpolatedCoordinates(sideAndOppSide.get("oppside1"), sideAndOppSide.get("oppside2"), num);
        oppSideDisPoints.remove(0); oppSideDisPoints.remove(oppSideDisPoints.size()-1);

        for (int i = 0; i <= sideDisPoints.size()-1; i++) {
            GlobalCoordinates sidePoint = sideDisPoints.get(i);
            // Both edges were split into the same number of parts, so index i pairs matching
            // positions across the rectangle.
            GlobalCoordinates OppSidePoint = oppSideDisPoints.get(i);
            System.out.println("第"+i+"个边平分点="+sidePoint.getLongitude() +","+sidePoint.getLatitude() +"-------对应的对边平分点="+OppSidePoint.getLongitude() +","+OppSidePoint.getLatitude());

            // Both calls test the same cut segment but rank crossing edges by closeness to a
            // different end, picking the outline edge nearest the side and the one nearest the
            // opposite side.
            Map<String,GlobalCoordinates> sideminTwoPoint = getMinTwoPoint(outline,sidePoint,sidePoint,OppSidePoint);
            Map<String, GlobalCoordinates> oppSideminTwoPoint = getMinTwoPoint(outline,OppSidePoint,sidePoint,OppSidePoint);
            if (sideminTwoPoint.isEmpty() || oppSideminTwoPoint.isEmpty()) continue;
            System.out.print("边轮廓线段="+sideminTwoPoint.get("first").getLongitude() +","+sideminTwoPoint.get("first").getLatitude() +"-----"+sideminTwoPoint.get("second").getLongitude() +","+sideminTwoPoint.get("second").getLatitude());
            System.out.println("---对边轮廓线段="+oppSideminTwoPoint.get("first").getLongitude() +","+oppSideminTwoPoint.get("first").getLatitude() +"-----"+oppSideminTwoPoint.get("second").getLongitude() +","+oppSideminTwoPoint.get("second").getLatitude());
            RadiationPoint first =  interSectPoint(sidePoint,OppSidePoint,sideminTwoPoint.get("first"),sideminTwoPoint.get("second"),flagforward);
            RadiationPoint second = interSectPoint(sidePoint,OppSidePoint,oppSideminTwoPoint.get("first"),oppSideminTwoPoint.get("second"),flagafter);
            // Every cut line that crosses the outline adds its opposite-side crossing before its
            // side crossing; one that crosses no outline edge is skipped above. The route begins
            // at side1 and ends at oppside2.
            rplst.add(second); rplst.add(first);
        }
        rplst.add(new  RadiationPoint(sideAndOppSide.get("oppside2").getLongitude(),sideAndOppSide.get("oppside2").getLatitude()));//添加对边的终点

        return rplst;
    }
    /**
     * 判断两直线是否相交
     * @param lin1beg 直线1起点
     * @param lin1end 直线1终点
     * @param lin2beg 直线2起点
     * @param lin2end 直线2终点
     * @return
     */
    private boolean checkIntersect(GlobalCoordinates lin1beg,GlobalCoordinates lin1end,GlobalCoordinates lin2beg,GlobalCoordinates lin2end){
        // Tests the two segments in plain longitude/latitude coordinates with JTS; touching at an
        // endpoint counts as intersecting.
        Coordinate lin1b = new Coordinate(lin1beg.getLongitude(),lin1beg.getLatitude());
        Coordinate lin1e = new Coordinate(lin1end.getLongitude(),lin1end.getLatitude());
        Coordinate lin2b = new Coordinate(lin2beg.getLongitude(),lin2beg.getLatitude());
        Coordinate lin2e = new Coordinate(lin2end.getLongitude(),lin2end.getLatitude());
        GeometryFactory geometryFactory = new GeometryFactory();
        LineString line1 = geometryFactory.createLineString(new Coordinate[]{lin1b, lin1e});
        LineString line2 = geometryFactory.createLineString(new Coordinate[]{lin2b, lin2e});

        // 判断两条线是否相交
        boolean isIntersect = line1.intersects(line2);
        return isIntersect;
    }

    /**
     * 求交点
     * @param lin1beg 直线1起点
     * @param lin1end 直线1终点
     * @param lin2beg 直线2起点
     * @param lin2end 直线2终点
     * @return
     */
    private RadiationPoint interSectPoint(GlobalCoordinates lin1beg,GlobalCoordinates lin1end,GlobalCoordinates lin2beg,GlobalCoordinates lin2end,String fors){
        // Returns where the two segments meet, with the fors flag naming which end of the first
        // segment would stand in for it. Without an intersection the point keeps whatever
        // coordinates the no-argument RadiationPoint constructor sets.
        RadiationPoint radiationPoint = new RadiationPoint();
        Coordinate lin1b = new Coordinate(lin1beg.getLongitude(),lin1beg.getLatitude());
        Coordinate lin1e = new Coordinate(lin1end.getLongitude(),lin1end.getLatitude());
        Coordinate lin2b = new Coordinate(lin2beg.getLongitude(),lin2beg.getLatitude());
        Coordinate lin2e = new Coordinate(lin2end.getLongitude(),lin2end.getLatitude());
        GeometryFactory geometryFactory = new GeometryFactory();
        LineString line1 = geometryFactory.createLineString(new Coordinate[]{lin1b, lin1e});
        LineString line2 = geometryFactory.createLineString(new Coordinate[]{lin2b, lin2e});

        // 判断两条线是否相交
        boolean isIntersect = line1.intersects(line2);
        if (isIntersect){
            Geometry intersection = line1.intersection(line2);
            // getInteriorPoint turns the intersection geometry into one point: the crossing
            // itself, or a point on the shared part when the segments overlap.
            Point interiorPoint = intersection.getInteriorPoint();
            radiationPoint.setLongitude(interiorPoint.getX());
            radiationPoint.setLatitude(interiorPoint.getY());
        }
        if (radiationPoint==null){
            radiationPoint = fors.equals(flagforward) ?new RadiationPoint(lin1beg.getLongitude(),lin1beg.getLatitude()):new RadiationPoint(lin1end.getLongitude(),lin1end.getLatitude());
        }
        return radiationPoint;
    }

    /**
     * Parses values through toString and builds GlobalCoordinates in latitude, longitude order.
     */
    private List<GlobalCoordinates> ListMapGlobalCoordinates(List< Map<String, Object>> points){
        List<GlobalCoordinates> res = new ArrayList<>();
        for (Map map :
                points) {
            res.add(new GlobalCoordinates(Double.parseDouble(map.get("latitude").toString()),Double.parseDouble(map.get("longitude").toString())));
        }
        return res;
    }
    /**
     * Turns the outline into a closed ring of edges, keeps the edges crossed by the cut from
     * sidPoint to oppSidePoint, and returns the ends of the one nearest point under keys first and
     * second. An empty map means no edge was crossed, which groupByStartPoint2 uses to skip that
     * cut.
     */
    private  Map<String,GlobalCoordinates> getMinTwoPoint(List<Map<String, Object>> pointss, GlobalCoordinates point,GlobalCoordinates sidPoint, GlobalCoordinates oppSidePoint){
        System.out.println(JSONObject.toJSONString(pointss));
        List< GlobalCoordinates> points = ListMapGlobalCoordinates(pointss);
        Map<String,GlobalCoordinates> res = new HashMap<>();
        List<Line> lines = PointToLine(points);
        List<Line> finalLines = new ArrayList<>();
        Line nearInterSectionLine = null;
        for (Line l :
                lines) {
            System.out.println("--------------------00000000000====="+l.getPoint1().getLongitude()+","+l.getPoint1().getLatitude()+"---"+l.getPoint2().getLongitude()+","+l.getPoint2().getLatitude());
        }
        for (Line line :
                lines) {
            boolean b = checkIntersect(sidPoint, oppSidePoint, line.getPoint1(), line.getPoint2());
            if (b){
                finalLines.add(line);
            }
        }
        if (finalLines.size() == 0){
            System.out.println("error:It do not exist line of intersecting");
            System.out.println("==null point="+sidPoint.getLongitude() +","+sidPoint.getLatitude() +"----------"+oppSidePoint.getLongitude() +","+oppSidePoint.getLatitude());
            return res;
        }else {
             // Closeness is pointToLineDistanc, the distance to the infinite line through the
             // edge, so an edge whose extension passes near the point can be picked.
             nearInterSectionLine = finalLines.stream().min(Comparator.comparing(thee -> pointToLineDistanc(point, thee))).get();
        }
        res.put("first",nearInterSectionLine.getPoint1());
        res.put("second",nearInterSectionLine.getPoint2());
        return res;
    }

    /**
     * Finds the height of the triangle formed by the point and the edge's ends: Heron's formula
     * gives its area from the three distances, and height = 2 * area / base. Example: a = 3, b =
     * 4, c = 5 gives p = 6, S = √(6·3·2·1) = 6, distance = 12 / 3 = 4.
     */
    private Double pointToLineDistanc(GlobalCoordinates point,Line line){
        GlobalCoordinates line_point1 = line.getPoint1();
        GlobalCoordinates line_point2 = line.getPoint2();


        double a, b, c, p, S, distance;
        a = CoordinateUtils.computDistance(line_point1.getLongitude(),line_point1.getLatitude(),line_point2.getLongitude(),line_point2.getLatitude());
        b = CoordinateUtils.computDistance(point.getLongitude(),point.getLatitude(),line_point1.getLongitude(),line_point1.getLatitude());
        c = CoordinateUtils.computDistance(point.getLongitude(),point.getLatitude(),line_point2.getLongitude(),line_point2.getLatitude());
        p = (a + b + c) / 2.0;// 半周长
        // Math.abs stops rounding from making the product slightly negative when the three points
        // are nearly in line.
        S = Math.sqrt(Math.abs(p * (p - a) * (p - b) * (p - c)));// 海伦公式求面积
        distance = (S == 0 ? 0 : 2 * S / a);// 返回点到直线的距离
        return distance;
    }
    /**
     * Links each point to the next and the last back to the first, so n points give n edges; one
     * point gives a single zero-length edge.
     */
    private List<Line> PointToLine(List<GlobalCoordinates> points){
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (i == points.size()-1){
                lines.add(new Line(points.get(i),points.get(0)));
            }else {
                lines.add(new Line(points.get(i),points.get(i+1)));
            }
        }
        return lines;
    }

    /**
     * 求两点线段的插值点
     * @param start
     * @param end
     * @param numPoints
     * @return
     */
    private List<GlobalCoordinates> getInterpolatedCoordinates(GlobalCoordinates start, GlobalCoordinates end, int numPoints) {
        // Linear interpolation in degree space returning numPoints + 1 points with both ends
        // included; numPoints 4 gives t = 0, 0.25, 0.5, 0.75, 1. numPoints 0 makes t = 0 / 0,
        // which is NaN.
        List<GlobalCoordinates> coordinates = new ArrayList<>();

        double x1 = start.getLatitude();
        double y1 = start.getLongitude();

        double x2 = end.getLatitude();
        double y2 = end.getLongitude();

        for (int i = 0; i <= numPoints; i++) {
            double t = (double) i / numPoints;

            // Linear interpolation
            double x = x1 + (x2 - x1) * t;
            double y = y1 + (y2 - y1) * t;

            coordinates.add(new GlobalCoordinates(x,y));
        }

        return coordinates;
    }

    /**
     * 求矩形的边和对边
     * @param quadranglePoint  矩形的四个顶点
     * @param longitude    起始点
     * @param latitude  起始点
     * @return
     */
    private Map<String,GlobalCoordinates> computSide(Map<String, GlobalCoordinates> quadranglePoint,double longitude,double latitude){
        // Example: an 800 by 300 box with the start near upLeft gives side1 = upLeft, oppside2 =
        // underRight as the diagonal, side2 = upRight because 800 > 300, and oppside1 = underLeft.
        List<GlobalCoordinates> coordinates = new ArrayList<>();
        coordinates.add(quadranglePoint.get("upLeft"));coordinates.add(quadranglePoint.get("upRight"));coordinates.add(quadranglePoint.get("underRight"));coordinates.add(quadranglePoint.get("underLeft"));
        // 找到离起点最近的顶点
        GlobalCoordinates minPoint = cumputMindistancePoint(coordinates,longitude,latitude);

        // 找到与最小距离点相对应的最大距离点
        GlobalCoordinates maxPoint = cumputMaxdistancePoint(coordinates,minPoint.getLongitude(),minPoint.getLatitude());
        coordinates.remove(minPoint); coordinates.remove(maxPoint);
        // 找到与最近极点距离最大的另一最近点
        GlobalCoordinates minOtherPoint = coordinates.stream().max(Comparator.comparing(thee -> CoordinateUtils.computDistance(thee.getLongitude(),thee.getLatitude(),minPoint.getLongitude(),minPoint.getLatitude()))).get();
        coordinates.remove(minOtherPoint);
        Map<String , GlobalCoordinates> res = new HashMap<>();
        res.put("side1",minPoint);
        res.put("side2",minOtherPoint);
        res.put("oppside1",coordinates.get(0));
        res.put("oppside2",maxPoint);
        return res;
    }

    /**
     * Returns the first entry with the smallest distance; later entries must be strictly closer to
     * replace it. An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    private  GlobalCoordinates cumputMindistancePoint( List<GlobalCoordinates> coordinates,double longitude,double latitude){
        Double distanc ;Double predistanc = 0.0;
        int indexof =0;
        for (int i = 0; i <coordinates.size(); i++) {
            distanc = CoordinateUtils.computDistance(longitude,latitude,coordinates.get(i).getLongitude(),coordinates.get(i).getLatitude());
            if (i == 0){
                predistanc = distanc;
            }else if (distanc <predistanc){indexof =i;predistanc = distanc;}
        }
        return coordinates.get(indexof);
    }

    /**
     * Same scan as cumputMindistancePoint but keeping the first strictly largest distance.
     */
    private  GlobalCoordinates cumputMaxdistancePoint( List<GlobalCoordinates> coordinates,double longitude,double latitude){
        Double distanc ;Double predistanc = 0.0;
        int indexof =0;
        for (int i = 0; i <coordinates.size(); i++) {
            distanc = CoordinateUtils.computDistance(longitude,latitude,coordinates.get(i).getLongitude(),coordinates.get(i).getLatitude());
            if (i == 0){
                predistanc = distanc;
            }else if (distanc >predistanc){indexof =i;predistanc = distanc;}
        }
        return coordinates.get(indexof);
    }
    /**
     * 根据起点内部步长规划
     *
     * @param radiationPoints
     * @param longitude
     * @param latitude
     * @param step
     * @return
     */
    private List<RadiationPoint> groupByStartPoint(List<RadiationPoint> radiationPoints, double longitude, double latitude, int step) {

        //去掉最后一个点
        radiationPoints.remove(radiationPoints.size() - 1);
        // The filter is lazy and findFirst stops at the first match, so the counter ends at the
        // match position plus one; with no match it reaches size, and start_index becomes the last
        // point.
        AtomicInteger index = new AtomicInteger(0);
        radiationPoints.stream().filter(s -> {
            index.getAndIncrement();
            return s.getLongitude().equals(longitude) && s.getLatitude().equals(latitude);
        }).findFirst();

        int start_index = index.get() - 1;
        // The left list is never shorter than the right (ceil against floor of the same value), so
        // alternating left first never reads past either array.
        RadiationPoint[] leftSearchInfo = splitArray(radiationPoints, start_index, false, step);
        RadiationPoint[] rightSearchInfo = splitArray(radiationPoints, start_index, true, step);
        int total = leftSearchInfo.length + rightSearchInfo.length;

        List<RadiationPoint> rplst = new ArrayList<>();
        rplst.add(0, radiationPoints.get(start_index));
        int index_left = 0;
        int index_right = 0;
        for (int i = 0; i < total; i++) {
            // Example with 10 points, start 0, step 2: left holds 8, 6, 4 and right holds 2, 4, so
            // the route is 0, 8, 2, 6, 4, 4.
            if (i % 2 == 0) {
                rplst.add(i + 1, leftSearchInfo[index_left++]);
            } else {
                rplst.add(i + 1, rightSearchInfo[index_right++]);
            }
        }

        return rplst;
    }

    private RadiationPoint[] splitArray(List<RadiationPoint> radiationPoints, int startIdx, boolean forward, int step) {
        int length = radiationPoints.size();
        int count = 0;
        RadiationPoint[] result;
        if (!forward) {
            int halfLength = (int) Math.ceil(((length - 1) / 2.0) / step);
            result = new RadiationPoint[halfLength];
            for (int i = 0; i < halfLength; i++) {
                // Java's % keeps the sign of the dividend, so adding length and taking % again
                // keeps the index in 0..length-1: (0 - 2) % 10 = -2 becomes 8.
                result[count] = radiationPoints.get((((startIdx - step) % length) + length) % length);
                count++;
                startIdx = (((startIdx - step) % length) + length) % length;
            }
        } else {
            int halfLength = (int) Math.floor(((length - 1) / 2.0) / step);
            result = new RadiationPoint[halfLength];
            for (int i = 0; i < halfLength; i++) {
                result[count] = radiationPoints.get((startIdx + step) % length);
                count++;
                startIdx = (startIdx + step) % length;
            }
        }
        return result;
    }

    /**
     * 根据经纬计算路线长度
     *
     * @param routePoints
     * @return
     */
    public static Double computRouteLength(List<Map<String, Object>> routePoints) {
        // Sums the distances of consecutive legs; an empty list or a single point gives 0.
        double length = 0;
        Double longitude = 0.0, latitude = 0.0, tempL;
        int i = 0;
        for (Map<String, Object> tmp :
                routePoints) {
            if (i == 0) {
                longitude = Double.parseDouble(tmp.get("longitude").toString());
                latitude = Double.parseDouble(tmp.get("latitude").toString());
            } else {
                tempL = CoordinateUtils.computDistance(Double.parseDouble(tmp.get("longitude").toString()), Double.parseDouble(tmp.get("latitude").toString()), (double) longitude, (double) latitude);

                length = length + tempL;
                longitude = Double.parseDouble(tmp.get("longitude").toString());
                latitude = Double.parseDouble(tmp.get("latitude").toString());
            }
            i++;

        }
        return length;
    }

    /**
     * 计算航线覆盖面积
     *
     * @param routeLength
     * @param hight
     * @param Fov
     * @return
     */
    public static double computRouteArea(Double routeLength, double hight, double Fov) {
        // The constant converts degrees to radians; swath width is 2 * tan(Fov / 2) * hight.
        // Example: Fov 90, hight 50 gives width 100, so a 1000-long route covers 100000.
        Fov = 0.017453292519943295 * Fov;
        double R = 2 * Math.tan(Fov / 2) * hight;
        return routeLength * Math.abs(R);
    }


    /**
     * Same result keys as computOutLineAndShape, but the outline comes from the alpha shape and
     * the area from that outline's polygon. Shape 3 needs at least 4 outline points and both
     * bounding box sides longer than the footprint width.
     */
    public Map<String, Object> computOutLineAndShape2(List<Map<String, Object>> groupPoint,double hight,double Fov) {
        Map<String, Object> OutLineAndShape = new HashMap<>();
        if (groupPoint.size() <= 0) {
            OutLineAndShape.put("outLine", "");
            OutLineAndShape.put("shape", 0);
            OutLineAndShape.put("area", 0);
            return OutLineAndShape;
        } else if (groupPoint.size() == 1) {
            OutLineAndShape.put("outLine", "{\"longitude\":" + groupPoint.get(0).get("longitude") + ",\"latitude\":" + groupPoint.get(0).get("latitude") + "}");
            OutLineAndShape.put("shape", 1);
            OutLineAndShape.put("area", gridSize * gridSize);
            return OutLineAndShape;
        }

        List<Map<String,Object>> outLine = outLineByRollBall(groupPoint);

        int shape = 2;

        if (outLine.size() >=4){
            shape = couputShape(outLine,hight,Fov);
        }
        // Area is taken from the alpha-shape outline even when shape 2 returns the raw group
        // points as outline.
        Double targetArea = computArea(outLine);
        if (shape == 3){
            OutLineAndShape.put("shape", 3);
            OutLineAndShape.put("area", targetArea);
            OutLineAndShape.put("outLine", outLine);
        }else {
            OutLineAndShape.put("shape", 2);
            OutLineAndShape.put("area", targetArea);
            OutLineAndShape.put("outLine", groupPoint);
        }

        return OutLineAndShape;
    }

    /**
     * Type 2 returns the group points unchanged, type 3 converts the outline and plans cut lines
     * through groupByStartPoint2, and any other type returns null. groupByStartPoint2 calls back
     * here with type 2 when the area is too narrow to cut.
     */
    public List<Map<String, Object>> internalPlan(List<Map<String,Object>> outLine,int type,double longitude, double latitude, Double hight, Double Fov, Map<String, GlobalCoordinates> quadranglePoint, List<Map<String, Object>> groupPoint){

        if (type ==2){
            return sortTypeTwo(longitude,latitude,groupPoint);
        }
        if (type == 3){
            List<RadiationPoint> radiationPoints = ListToRadiationPoint(outLine);
            Double step = fovArea(hight,Fov)*0.8;
            List<RadiationPoint> res_tmp = groupByStartPoint2(radiationPoints,longitude, latitude,step,hight,Fov,quadranglePoint,groupPoint);
            List<Map<String, Object>> res = RadiationPointToList(res_tmp);
            return res;
        }

        return null;
    }

    /**
     * Returns the same list it is given; the coordinates are not used.
     */
    List<Map<String, Object>> sortTypeTwo(double longitude, double latitude,List<Map<String,Object>> groupPoint){

        return groupPoint;
    }


    /**
     * Passed to interSectPoint to say which end of the cut stands in for a missing crossing.
     */
    private final static String flagforward = "first";
    private final static String flagafter = "second";

    /**
     * Returns three points in order: the midpoint of one long edge of the bounding box, the
     * spherical centre of the outline, and the midpoint of the opposite long edge, each tagged
     * under "key".
     */
    private List<Map<String,Object>> computMinEdge(List<Map<String,Object>> outLine){
        Map<String, GlobalCoordinates> quadranglePoint = computQuadranglePoint(outLine);
        Double span = CoordinateUtils.computDistance(quadranglePoint.get("upLeft").getLongitude(),quadranglePoint.get("upLeft").getLatitude(),quadranglePoint.get("upRight").getLongitude(),quadranglePoint.get("upRight").getLatitude());
        Double otherspan = CoordinateUtils.computDistance(quadranglePoint.get("upLeft").getLongitude(),quadranglePoint.get("upLeft").getLatitude(),quadranglePoint.get("underLeft").getLongitude(),quadranglePoint.get("underLeft").getLatitude());
        GlobalCoordinates inpoint1,inpoint2,outpoint1,outpoint2;
        // span is the top edge and otherspan the left edge; when the box is wider than tall the
        // midpoints come from the top and bottom edges, otherwise from the left and right edges.
        if (span>=otherspan){

            inpoint1 = new GlobalCoordinates(quadranglePoint.get("upLeft").getLatitude(),quadranglePoint.get("upLeft").getLongitude());
            inpoint2 = new GlobalCoordinates(quadranglePoint.get("upRight").getLatitude(),quadranglePoint.get("upRight").getLongitude());
            outpoint1 = new GlobalCoordinates(quadranglePoint.get("underLeft").getLatitude(),quadranglePoint.get("underLeft").getLongitude());
            outpoint2 = new GlobalCoordinates(quadranglePoint.get("underRight").getLatitude(),quadranglePoint.get("underRight").getLongitude());

        }else {

            inpoint1 = new GlobalCoordinates(quadranglePoint.get("upLeft").getLatitude(),quadranglePoint.get("upLeft").getLongitude());
            inpoint2 = new GlobalCoordinates(quadranglePoint.get("underLeft").getLatitude(),quadranglePoint.get("underLeft").getLongitude());
            outpoint1 = new GlobalCoordinates(quadranglePoint.get("upRight").getLatitude(),quadranglePoint.get("upRight").getLongitude());
            outpoint2 = new GlobalCoordinates(quadranglePoint.get("underRight").getLatitude(),quadranglePoint.get("underRight").getLongitude());

        }
        Map<String,Object> inPoint = midPoint(inpoint1.getLatitude(), inpoint1.getLongitude(), inpoint2.getLatitude(), inpoint2.getLongitude());
        inPoint.put("key","inPoint");

        // A fresh LinkedList is built because getCenterPoint empties the list it is given.
        LinkedList<RadiationPoint> radiationPoints = ListToLinkRadiationPoint(outLine);
        Map<String, Object> centerPoint = getCenterPoint(radiationPoints); centerPoint.put("key","centerPoint");

        Map<String, Object> outPoint = midPoint(outpoint1.getLatitude(), outpoint1.getLongitude(), outpoint2.getLatitude(), outpoint2.getLongitude());
        outPoint.put("key","outPoint");

        List<Map<String, Object>> res = new LinkedList<>();

        res.add(inPoint);
        res.add(centerPoint);
        res.add(outPoint);
        return res;
    }



    /**
     * Averages the points as unit vectors on a sphere and converts the mean back to degrees, which
     * handles the ±180 longitude seam. Example: longitudes 179 and -179 on the equator give 180,
     * where a plain mean would give 0. The given list is emptied by pollFirst.
     */
    public Map<String,Object> getCenterPoint(LinkedList<RadiationPoint> postionList) {

        int total = postionList.size();
        double X = 0;
        double Y = 0;
        double Z = 0;
        while (!postionList.isEmpty()) {
            RadiationPoint g = postionList.pollFirst();
            if (g!=null) {
                double lat = g.getLatitude() * Math.PI / 180;
                double lon = g.getLongitude() * Math.PI / 180;
                double x = Math.cos(lat) * Math.cos(lon);
                double y = Math.cos(lat) * Math.sin(lon);
                double z = Math.sin(lat);
                X += x;
                Y += y;
                Z += z;
            }

        }
        // Dividing by total does not change the atan2 angles below, so skipped null entries do not
        // bias the result; an empty list gives 0 / 0 and thus NaN.
        X = X / total;
        Y = Y / total;
        Z = Z / total;

        double Lon = Math.atan2(Y, X);
        double Hyp = Math.sqrt(X * X + Y * Y);
        double Lat = Math.atan2(Z, Hyp);

        double longitude = Lon*180/Math.PI;
        double latitude = Lat*180/Math.PI;
        Map<String, Object> map = new HashMap<>();
        map.put("longitude",longitude);map.put("latitude",latitude);
        return map;
    }

    /**
     * Builds a LinkedList, the type getCenterPoint consumes with pollFirst; only latitude and
     * longitude are copied.
     */
    private LinkedList<RadiationPoint> ListToLinkRadiationPoint(List<Map<String,Object>> outLine){
        LinkedList<RadiationPoint> list = new LinkedList<>();
        for (Map<String,Object> map:
             outLine) {
            RadiationPoint radiationPoint = new RadiationPoint();
            radiationPoint.setLatitude(Double.parseDouble(map.get("latitude").toString()));
            radiationPoint.setLongitude(Double.parseDouble(map.get("longitude").toString()));
            list.add(radiationPoint);
        }
        return list;
    }

    /**
     * Keeps only longitude and latitude; grid, layer and weight are dropped.
     */
    private List< Map<String,Object>> RadiationPointToList(List<RadiationPoint> radiationPoints){
        List<Map<String,Object>> list = new ArrayList<>();
        for (RadiationPoint radiationPoint:
                radiationPoints) {
            Map<String,Object> map = new HashMap<>();
            map.put("longitude", radiationPoint.getLongitude());
            map.put("latitude", radiationPoint.getLatitude());
            list.add(map);
        }
        return list;
    }

    private List<RadiationPoint> ListToRadiationPoint(List<Map<String,Object>> outLine){
        List<RadiationPoint> list = new ArrayList<>();
        for (Map<String,Object> map:
                outLine) {
            RadiationPoint radiationPoint = new RadiationPoint();
            radiationPoint.setLatitude(Double.parseDouble(map.get("latitude").toString()));
            radiationPoint.setLongitude(Double.parseDouble(map.get("longitude").toString()));
            list.add(radiationPoint);
        }
        return list;
    }

    /**
     * Spherical midpoint of two points given in degrees. Example: (0, 0) and (0, 90) give dLon =
     * π/2, Bx = 0, By = 1, so lat3 = atan2(0, √2) = 0 and lon3 = atan2(1, 1) = 45 degrees.
     */
    private Map<String,Object> midPoint(double lat1, double lon1, double lat2, double lon2) {
        
        double dLon = Math.toRadians(lon2 - lon1);
        

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);
        

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);
        
        Map<String,Object> res = new HashMap<>();
        res.put("latitude",Math.toDegrees(lat3));
        res.put("longitude",Math.toDegrees(lon3));
        return res;
    }

    /**
     * Converts the outline to LatLng values and returns CalculateArea.planarPolygonAreaMeters2's
     * result unchanged.
     */
    private Double computArea(List<Map<String,Object>> outLine){
        List< LatLng> pointList = new ArrayList<>();
        for (Map<String,Object> tmp:
        outLine) {
            LatLng latLng = new LatLng(Double.parseDouble(tmp.get("latitude").toString()),Double.parseDouble(tmp.get("longitude").toString()));
            pointList.add(latLng);
        }
        return CalculateArea.planarPolygonAreaMeters2(pointList);
    }

    /**
     * Returns 2 when either side of the bounding box is no longer than the footprint width,
     * otherwise 3. Example: hight 100 and Fov 60 give ≈ 115.47, so a 500 by 100 box scores 2.
     */
    private int couputShape(List<Map<String,Object>> outLine,double hight,double Fov){
        Map<String, GlobalCoordinates> quadranglePoint = computQuadranglePoint(outLine);
        Double span = CoordinateUtils.computDistance(quadranglePoint.get("upLeft").getLongitude(),quadranglePoint.get("upLeft").getLatitude(),quadranglePoint.get("upRight").getLongitude(),quadranglePoint.get("upRight").getLatitude());
        Double otherspan = CoordinateUtils.computDistance(quadranglePoint.get("upLeft").getLongitude(),quadranglePoint.get("upLeft").getLatitude(),quadranglePoint.get("underLeft").getLongitude(),quadranglePoint.get("underLeft").getLatitude());
        double  fovArea = fovArea(hight,Fov);
        if (span<=fovArea || otherspan<= fovArea){
            return 2;
        }
        return 3;
    }

    /**
     * Feeds points to AlphaShape as x = longitude, y = latitude and flattens all returned boundary
     * lists into one list in order, so several boundaries end up concatenated.
     */
    public List<Map<String,Object>> outLineByRollBall(List<Map<String, Object>> groupPoint){


        AlphaShape alphaShape = new AlphaShape(minDistance);
        List<Vector2D> points = new ArrayList<>();
        for (Map<String, Object> temp :
                groupPoint) {
            Vector2D vector2D = new Vector2D(Double.parseDouble(temp.get("longitude").toString()), Double.parseDouble(temp.get("latitude").toString()));
            points.add(vector2D);
        }
        List<List<Vector2D>> restemp = alphaShape.boundaryPoints(points);

        List<Map<String, Object>> outLine = new ArrayList<>();
        for (List<Vector2D> temp :
                restemp) {
            for (Vector2D vector2D :
                    temp) {
                Map<String, Object> map = new HashMap<>();
                map.put("longitude", vector2D.getX());
                map.put("latitude", vector2D.getY());
                outLine.add(map);
            }
        }
        return outLine;
    }

    /**
     * Returns the footprint width 2 * tan(Fov / 2) * hight with Fov in degrees, not an area; abs
     * keeps it positive for negative inputs.
     */
    private double fovArea(double hight,double Fov){
        Fov = 0.017453292519943295 * Fov;
        double R = 2 * Math.tan(Fov / 2) * hight;
        return  Math.abs(R);
    }
    /**
     * 计算目前点的面积
     * @param targetPoint
     * @return
     */
    public double targetArea(List<Map<String,Object>> targetPoint){
        // One grid cell per point: 7 points give 7 * 100 = 700 with the default cell size.
        return targetPoint.size() * gridSize * gridSize;
    }

    /*轨迹化转坐标实体*/
    public List<GlobalCoordinates>radiationPointToGlobalCoordinates(List<RadiationPoint> radiationPoints){
        List<GlobalCoordinates> globalCoordinates = new ArrayList<>();
        for (RadiationPoint radiationPoint:radiationPoints){
            // GlobalCoordinates takes latitude first, while the RadiationPoint two-argument
            // constructor used elsewhere takes longitude first.
            GlobalCoordinates globalCoordinates1 = new GlobalCoordinates(radiationPoint.getLatitude(), radiationPoint.getLongitude());
            globalCoordinates.add(globalCoordinates1);
        }
        return globalCoordinates;
    }

    /*坐标实体转轨迹*/
    public List<RadiationPoint> globalCoordinatesToRadiationPoint(List<GlobalCoordinates> globalCoordinates){
        List<RadiationPoint> radiationPoints = new ArrayList<>();
        for(GlobalCoordinates globalCoordinates1:globalCoordinates){
            RadiationPoint radiationPoint = new RadiationPoint(globalCoordinates1.getLongitude(),globalCoordinates1.getLatitude());
            radiationPoints.add(radiationPoint);
        }
        return radiationPoints;
    }

    /**
     * 调整规划路线，排斥禁飞区
     * @param wholePlanPoint 规划路线
     * @param noFlyingZone 禁飞区域点集
     * @return List<GlobalCoordinates> 调整后的规划路线
     */
    public List<GlobalCoordinates> couputWholePlanByNoFlyig(List<GlobalCoordinates> wholePlanPoint, List<GlobalCoordinates> noFlyingZone){
        //禁飞区生成直线集合
        List<Line> NoFlyigLines = PointToLine(noFlyingZone);
        //规划路线生成直线集合
        List<Line> wholePlanLines =PointToLine(wholePlanPoint);
        // The route's edge list is closed by PointToLine, so its last edge (last point back to
        // first) is dropped. Every zone edge is then tested against every remaining leg, and each
        // crossing makes alertAndAddPoint insert two corners of the expanded zone box into
        // wholePlanPoint in place; the legs were built beforehand, so inserted points are never
        // tested.
        wholePlanLines.remove(wholePlanLines.size() -1);

        //禁飞区计算包络矩形
        List<GlobalCoordinates> noFlySquPoint = computQuadranglePointExpand(noFlyingZone);
        PointToLine(noFlySquPoint);
        for (Line noFlyingLine:
        NoFlyigLines) {
            for (Line wholePlanLine:
            wholePlanLines) {
                // A leg that enters and leaves the zone crosses two zone edges, so
                // alertAndAddPoint runs twice for it.
                Boolean isintersect = checkIntersect(noFlyingLine.getPoint1(),noFlyingLine.getPoint2(),wholePlanLine.getPoint1(),wholePlanLine.getPoint2());
                if (isintersect){
                    Line intersectPlanLine = wholePlanLine;
                    RadiationPoint radiationPoint = interSectPoint(noFlyingLine.getPoint1(),noFlyingLine.getPoint2(),wholePlanLine.getPoint1(),wholePlanLine.getPoint2(),flagforward);
                    GlobalCoordinates intersectpoint = new GlobalCoordinates(radiationPoint.getLatitude(),radiationPoint.getLongitude());
                    alertAndAddPoint(wholePlanPoint,intersectPlanLine,intersectpoint,noFlySquPoint);
                }
            }
        }

        return wholePlanPoint;
    }


    /**
     * 相交处理函数(统计所有与 相交线段P所在直线 相交的线段Line 的交点, 把第2个交点在规划路线中排除到矩形禁飞区内)
     * @param wholePlanPoint 原始规划路线
     * @param intersectPlanLine 相交规划路线
     * @param intersectpoint 相交点坐标
     * @param noFlySquPoint 禁飞区包络矩形顶点
     */
    private boolean alertAndAddPoint(List<GlobalCoordinates> wholePlanPoint,Line intersectPlanLine,GlobalCoordinates intersectpoint,List<GlobalCoordinates> noFlySquPoint){
        // Collects the expanded box edges that the route leg crosses. Two crossed edges that meet
        // each other are adjacent and used directly; two opposite edges are swapped for the other
        // two. The candidate nearest the leg start is chosen and its corners are inserted before
        // the leg end, farther corner first.
        System.out.println("相交处理");

        List<Line>  squlin = PointToLine(noFlySquPoint);//计算包矩边线


        List<Line> sideInterSectLine = new ArrayList<>();//实际相交线段
        List<Line> siteline  = new ArrayList<>(); //实际计算线段

        GlobalCoordinates point1 = intersectPlanLine.getPoint1();
        GlobalCoordinates point2 = intersectPlanLine.getPoint2();


        // 找到和intersectPlanLine 相交的边
        for (Line itme:
             squlin) {
            boolean b = checkIntersect(intersectPlanLine.getPoint1(),intersectPlanLine.getPoint2(),itme.getPoint1(),itme.getPoint2());
            if (b){
                sideInterSectLine.add(itme);
            }
        }

        // Adjacent crossed edges share a corner, so checkIntersect on them returns true; opposite
        // edges are parallel and do not meet.
        if (sideInterSectLine.size() ==2){
            if (checkIntersect(sideInterSectLine.get(0).getPoint1(),sideInterSectLine.get(0).getPoint2(),sideInterSectLine.get(1).getPoint1(),sideInterSectLine.get(1).getPoint2())){
                siteline = sideInterSectLine;
            }else {
                squlin.remove(sideInterSectLine.get(0)); squlin.remove(sideInterSectLine.get(1));
                siteline = squlin;
            }
        }else if (sideInterSectLine.size()<=2){
            return true;
        }else {
            siteline = sideInterSectLine;
        }

         // Ranks candidate edges by the distance from the leg start to their line.
         Line minDistanceLine = siteline.stream().min(Comparator.comparing(thee -> pointToLineDistanc(point1,thee))).get();

        // point2 comes from the edge list built from this route, so indexOf finds it; -1 would
        // make add throw IndexOutOfBoundsException.
        int index = wholePlanPoint.indexOf(point2);
        List<GlobalCoordinates> itt = new ArrayList<>();
        itt.add(minDistanceLine.getPoint1()); itt.add(minDistanceLine.getPoint2());
        System.out.println("---the line of final="+minDistanceLine.getPoint1().getLongitude()+","+minDistanceLine.getPoint1().getLatitude() +" ||||| "+ minDistanceLine.getPoint2().getLongitude()+","+minDistanceLine.getPoint2().getLatitude());
        GlobalCoordinates pointfirst =  itt.stream().min(Comparator.comparing(thee -> CoordinateUtils.computDistance(point2.getLongitude(), point2.getLatitude(), thee.getLongitude(), thee.getLatitude()))).get();
        GlobalCoordinates second =  itt.stream().max(Comparator.comparing(thee -> CoordinateUtils.computDistance(point2.getLongitude(), point2.getLatitude(), thee.getLongitude(), thee.getLatitude()))).get();


        // Inserting the farther corner at index and the nearer at index + 1 gives point1, far
        // corner, near corner, point2.
        wholePlanPoint.add(index,second);
        wholePlanPoint.add(index+1,pointfirst);
        return true;
    }



    /**
     * 获取两条直线之间的夹角
     * @param lin1_point1
     * @param lin1_point2
     * @param lin2_point1
     * @param lin2_point2
     * @return
     */
    public double getjAngle(GlobalCoordinates lin1_point1, GlobalCoordinates lin1_point2, GlobalCoordinates lin2_point1, GlobalCoordinates lin2_point2) {
        // 6378137.0 is the WGS-84 equatorial radius; each point is placed in Earth-centred x and y
        // only, so the lines are compared in their projection onto the equatorial plane.
        final double EARTH_RADIUS = 6378137.0;

        // 将 lin1_point1 和 lin1_point2 的经纬度转换为弧度
        double longitudeRad11 = Math.toRadians(lin1_point1.getLongitude());
        double latitudeRad11 = Math.toRadians(lin1_point1.getLatitude());

        // 计算 lin1_point1 和 lin1_point2 的笛卡尔坐标
        double x1 = EARTH_RADIUS * Math.cos(latitudeRad11) * Math.cos(longitudeRad11);
        double y1 = EARTH_RADIUS * Math.cos(latitudeRad11) * Math.sin(longitudeRad11);

        double longitudeRad12 = Math.toRadians(lin1_point2.getLongitude());
        double latitudeRad12 = Math.toRadians(lin1_point2.getLatitude());
        double x2 = EARTH_RADIUS * Math.cos(latitudeRad12) * Math.cos(longitudeRad12);
        double y2 = EARTH_RADIUS * Math.cos(latitudeRad12) * Math.sin(longitudeRad12);

        // 将 lin2_point1 和 lin2_point2 的经纬度转换为弧度
        double longitudeRad21 = Math.toRadians(lin2_point1.getLongitude());
        double latitudeRad21 = Math.toRadians(lin2_point1.getLatitude());

        // 计算 lin2_point1 和 lin2_point2 的笛卡尔坐标
        double x3 = EARTH_RADIUS * Math.cos(latitudeRad21) * Math.cos(longitudeRad21);
        double y3 = EARTH_RADIUS * Math.cos(latitudeRad21) * Math.sin(longitudeRad21);

        double longitudeRad22 = Math.toRadians(lin2_point2.getLongitude());
        double latitudeRad22 = Math.toRadians(lin2_point2.getLatitude());
        double x4 = EARTH_RADIUS * Math.cos(latitudeRad22) * Math.cos(longitudeRad22);
        double y4 = EARTH_RADIUS * Math.cos(latitudeRad22) * Math.sin(longitudeRad22);

// 计算 lin1 和 lin2 的斜率
        double slope1 = (y2 - y1) / (x2 - x1);
        double slope2 = (y4 - y3) / (x4 - x3);

// 计算 lin1 和 lin2 之间的夹角
        double angle = Math.atan((slope2 - slope1) / (1 + slope1 * slope2));

// 将夹角转换为角度表示
        double angleInDegrees = Math.toDegrees(angle);
        return Math.abs(angleInDegrees);
    }

    /**
     * 计算某组最小四边形的四个顶点,边上有扩张
     *
     * @param groupPoint
     * @return 顶点顺序：右上、右下、左下、左上
     */
    public List<GlobalCoordinates> computQuadranglePointExpand(List<GlobalCoordinates> groupPoint) {
        // Margin of 0.001 degrees on every side, added on top of the single-point margin when
        // there is one point.
        Double expandValue = 0.001;
        Double longitudeMax, longitudeMin, latitudeMax, latitudeMin;
        if (groupPoint.size() == 1) {
            Double magainDistinct = (gridSize / 2) * 0.000006;
            longitudeMax = groupPoint.get(0).getLongitude() + magainDistinct;
            longitudeMin = groupPoint.get(0).getLongitude() - magainDistinct;
            latitudeMax = groupPoint.get(0).getLatitude() + magainDistinct;
            latitudeMin = groupPoint.get(0).getLatitude() - magainDistinct;
        } else {
            longitudeMax = groupPoint.stream().mapToDouble(s -> s.getLongitude()).max().getAsDouble();
            longitudeMin = groupPoint.stream().mapToDouble(s -> s.getLongitude()).min().getAsDouble();
            latitudeMax = groupPoint.stream().mapToDouble(s -> s.getLatitude()).max().getAsDouble();
            latitudeMin = groupPoint.stream().mapToDouble(s -> s.getLatitude()).min().getAsDouble();
        }
        longitudeMax = longitudeMax + expandValue;
        longitudeMin = longitudeMin - expandValue;
        latitudeMax = latitudeMax + expandValue;
        latitudeMin = latitudeMin - expandValue;
        GlobalCoordinates upLeft = new GlobalCoordinates(latitudeMax, longitudeMin);
        GlobalCoordinates upRight = new GlobalCoordinates(latitudeMax, longitudeMax);
        GlobalCoordinates underRight = new GlobalCoordinates(latitudeMin, longitudeMax);
        GlobalCoordinates underLeft = new GlobalCoordinates(latitudeMin, longitudeMin);

        List<GlobalCoordinates> res = new ArrayList<>();

        // Order upRight, underRight, underLeft, upLeft walks the box around in sequence, so
        // PointToLine yields its four edges.
        res.add(upRight);
        res.add(underRight);
        res.add(underLeft);
        res.add(upLeft);
        return res;
    }


    /**
     * 计算起始点到结束点的偏航角(从正北方向计算跟north-west 是有些区别的)
     * @param startLat     起始点
     * @param startLng
     * @param endLat       目的点
     * @param endLng
     * @return
     */
    public static double computAngleWest(double startLat, double startLng, double endLat, double endLng) {
        // Works on plain radian differences without scaling longitude by latitude.
        double startRadianLat = Math.toRadians(startLat);
        double startRadianLng = Math.toRadians(startLng);
        double endRadianLat = Math.toRadians(endLat);
        double endRadianLng = Math.toRadians(endLng);

        double latDiff = endRadianLat - startRadianLat;
        double lngDiff = endRadianLng - startRadianLng;

        // atan2(-dLng, dLat) makes 0 north and positive angles turn toward west: due east gives
        // -90, due west gives +90, range -180 to 180.
        double offsetAngle = Math.atan2(-lngDiff, latDiff);

        return Math.toDegrees(offsetAngle);
    }

    /**
     * 低空自动分配(最能效）
     * @return
     */
    public List<LAL> lowAltitudeAutoAllocation(List<Map<String, Object>> uavlst, List<Map<String, Object>> targetPoint,GlobalCoordinates startPoint,GlobalCoordinates endpoint){
        // Target maps need latitude, longitude and id, UAV maps need wRange and id; both lists are
        // changed in place as entries are assigned.
        if (uavlst == null || targetPoint==null){
            throw new NullPointerException();
        }
        // Each target gets startto, endto and their sum totalRoad, all from computDistance2, for
        // ranking targets and costing routes later.
        targetPoint.stream().forEach(map -> {
            GlobalCoordinates thisTagetPoint = new GlobalCoordinates(Double.parseDouble(map.get("latitude").toString()),Double.parseDouble(map.get("longitude").toString()));
            Double stt = CoordinateUtils.computDistance2(startPoint,thisTagetPoint);
            Double tte = CoordinateUtils.computDistance2(thisTagetPoint,endpoint);
            Double totalRoad = stt + tte;
            map.put("totalRoad",totalRoad);map.put("startto",stt);map.put("endto",tte);
        });

        List<LAL> lals = new ArrayList<>();
        // Equal counts pair one target per UAV. Two empty lists take this branch too, where
        // makeLAL receives null and throws NullPointerException.
        if (uavlst.size() == targetPoint.size()){
            itEqueSort(uavlst,targetPoint,lals,startPoint,endpoint);
        }else if (uavlst.size() >targetPoint.size()){
            // Example: 5 UAVs and 3 targets give differ 2, so the two UAVs with the smallest
            // wRange are dropped before pairing.
            int differ = uavlst.size() - targetPoint.size();
            for (int i = 0 ; i<differ;i++){
                Map<String,Object> maxUavMap = uavlst.stream().min(Comparator.comparingDouble(map -> Double.parseDouble(map.get("wRange").toString()))).orElse(null);
                uavlst.remove(maxUavMap);
            }
            itEqueSort(uavlst,targetPoint,lals,startPoint,endpoint);
        }else {
            // Fewer UAVs than targets: each UAV takes several; an empty UAV list with targets
            // makes moreAssign divide by zero.
            moreAssign(uavlst,targetPoint,lals,startPoint,endpoint);
        }

        return lals;

    }

    private void itEqueSort(List<Map<String, Object>> uavlst, List<Map<String, Object>> targetPoint, List<LAL> lals,GlobalCoordinates startPoint,GlobalCoordinates endpoint){
        // Pairs the UAV with the largest wRange with the target with the largest totalRoad,
        // removes both and recurses until the UAVs run out. Example: ranges 10k, 8k, 5k and roads
        // 9k, 4k, 6k pair 10k–9k, 8k–6k, 5k–4k.
        Map<String,Object> maxUavMap = uavlst.stream().max(Comparator.comparingDouble(map -> Double.parseDouble(map.get("wRange").toString()))).orElse(null);
        Map<String,Object> maxTargetMap = targetPoint.stream().max(Comparator.comparingDouble(map -> Double.parseDouble(map.get("totalRoad").toString()))).orElse(null);
        List<Map<String, Object>> TargetMaps = new ArrayList<>(); TargetMaps.add(maxTargetMap);
        LAL lal = makeLAL(maxUavMap,TargetMaps,startPoint,endpoint);
        lals.add(lal);
        uavlst.remove(maxUavMap);
        targetPoint.remove(maxTargetMap);

        if (uavlst == null || uavlst.isEmpty()){
            return ;
        }
        itEqueSort(uavlst,targetPoint,lals,startPoint,endpoint);
    }

    private void moreAssign(List<Map<String, Object>> uavlst, List<Map<String, Object>> targetPoint, List<LAL> lals,GlobalCoordinates startPoint,GlobalCoordinates endpoint){
        // Example: 7 targets and 3 UAVs give peirNum 2 and remainder 1, so the counts are 3, 2, 2
        // and add up to the target count.
        int peirNum = targetPoint.size() / uavlst.size();
        int remainder = targetPoint.size() % uavlst.size();
        // Sorted into a new list by wRange descending, so the UAVs with the longest range take the
        // extra targets; the caller's list order is untouched.
        uavlst = uavlst.stream().sorted(Comparator.comparing((Map<String, Object> m) -> Double.parseDouble(m.get("wRange").toString())).reversed()).collect(Collectors.toList());

        for (int i = 0 ; i<uavlst.size();i++){
            Map<String,Object> uav = uavlst.get(i);
            int uavTargetNum = i<remainder ? (peirNum+1) : peirNum;

            List<Map<String,Object>> gropTarget = getPeirpreGroup(targetPoint,uavTargetNum);

            // Each UAV's targets are reordered by distance from startPoint before the route is
            // costed.
            gropTarget = gropTarget.stream().sorted(Comparator.comparing(m -> CoordinateUtils.computDistance(Double.parseDouble(m.get("longitude").toString()), Double.parseDouble(m.get("latitude").toString()), startPoint.getLongitude(), startPoint.getLatitude()))).collect(Collectors.toList());
            System.out.println("sourted=======================");

            LAL lal = makeLAL(uav,gropTarget,startPoint,endpoint);
            lals.add(lal);
        }

    }

    private List<Map<String,Object>> getPeirpreGroup(List<Map<String,Object>> targetPoint,int peirpre){
        List<Map<String,Object>> res = new ArrayList<>();
        // Seeds the chunk with the remaining target of smallest totalRoad, then adds the nearest
        // remaining target to the last one picked, removing each from targetPoint. The "ds" key
        // written into every remaining map stays behind after the call.
        Map<String, Object> minTarget = targetPoint.stream().min(Comparator.comparingDouble(map1 -> Double.parseDouble(map1.get("totalRoad").toString()))).orElse(null);
        targetPoint.remove(minTarget);
        res.add(minTarget);

        Map<String,Object> preTarget  = minTarget;

        for (int i = 1;i<peirpre;i++){
            for (Map<String,Object> map :targetPoint){
                Double ds = CoordinateUtils.computDistance(Double.parseDouble(preTarget.get("longitude").toString()),Double.parseDouble(preTarget.get("latitude").toString()),Double.parseDouble(map.get("longitude").toString()),Double.parseDouble(map.get("latitude").toString()));
                map.put("ds",ds);
            }
            Map<String,Object> minitem = targetPoint.stream().min(Comparator.comparingDouble(map1 -> Double.parseDouble(map1.get("ds").toString()))).orElse(null);
            preTarget = minitem;
            res.add(minitem);
            targetPoint.remove(minitem);
        }


        return res;
    }

    /**
     * Writes "neard" into every target and returns the nearest one to minTargetMap, or null for an
     * empty list.
     */
    private Map<String,Object> nearTarget(Map<String,Object> minTargetMap,List<Map<String,Object>> targetPoint){
        targetPoint.forEach(target -> {
            Double neard = CoordinateUtils.computDistance(Double.parseDouble(minTargetMap.get("longitude").toString()),Double.parseDouble(minTargetMap.get("latitude").toString()),Double.parseDouble(target.get("longitude").toString()),Double.parseDouble(target.get("latitude").toString()));
            target.put("neard",neard);
        });
        Map<String,Object> re = targetPoint.stream().min(Comparator.comparingDouble(map -> Double.parseDouble(map.get("neard").toString()))).orElse(null);
        return re;
    }

    private LAL makeLAL(Map<String, Object> UavMap, List<Map<String,Object>> TargetMaps, GlobalCoordinates startPoint,GlobalCoordinates endpoint){
        // Path is start, then the targets in the given order, then end. Voyage is the first
        // target's startto, plus each leg between targets, plus the last target's endto; a single
        // target therefore costs its totalRoad.
        LAL lal = new LAL();
        Double wRangeMax = Double.parseDouble(UavMap.get("wRange").toString());
        lal.setUavid(UavMap.get("id").toString());

        List<GlobalCoordinates> path = new ArrayList<>();
        List< Integer> integers = new ArrayList<>();

        path.add(startPoint);
        Map<String,Object> firstTarget=null;
        Map<String,Object> prev = null;
        Double countRoad  = 0.0;
        for (int i = 0 ; i <TargetMaps.size() ; i++){
            path.add(new GlobalCoordinates(Double.parseDouble(TargetMaps.get(i).get("latitude").toString()),Double.parseDouble(TargetMaps.get(i).get("longitude").toString())));
            integers.add(Integer.parseInt(TargetMaps.get(i).get("id").toString()));

            if (i ==0){
                firstTarget =TargetMaps.get(i);
                prev = TargetMaps.get(i);
                countRoad = Double.parseDouble(TargetMaps.get(i).get("startto").toString());
            }
            if (i>0){
                Double roadItem = CoordinateUtils.computDistance(Double.parseDouble(prev.get("longitude").toString()),Double.parseDouble(prev.get("latitude").toString()),Double.parseDouble(TargetMaps.get(i).get("longitude").toString()),Double.parseDouble(TargetMaps.get(i).get("latitude").toString()));
                countRoad = countRoad+roadItem;
                prev = TargetMaps.get(i);
            }
            if (i==TargetMaps.size()-1){
                countRoad = countRoad + Double.parseDouble(TargetMaps.get(i).get("endto").toString());
            }
        }
        path.add(endpoint);

        // Example: startto 3, one leg of 2, endto 4 give voyage 9; wRange 10 gives status 1,
        // wRange 8 gives 0.
        int status = wRangeMax >=countRoad ? 1 :0;
        lal.setVoyage(countRoad);
        lal.setStatus(status);
        lal.setTagetids(integers);
        lal.setPath(path);

        return lal;
    }


    public static double computAngel(GlobalCoordinates nw,GlobalCoordinates ne,GlobalCoordinates sw){

        // Tolerance 0.00001 degrees for treating the nw–ne edge as level or upright.
        Double justAC = 0.00001;
        Double dlat = nw.getLatitude() - ne.getLatitude();
        Double dlng = nw.getLongitude() - ne.getLongitude();
        System.out.println("dlat="+dlat);
        System.out.println("dlng="+dlng);

        // Level edge: 0 when nw lies north of sw, 180 when south; equal latitudes fall through to
        // the next checks.
        if (dlat <justAC && dlat >-justAC){
            System.out.println("nwlat="+nw.getLatitude() +"swlat= "+sw.getLatitude());
            if (nw.getLatitude()>sw.getLatitude()){
                return 0;
            }else if (nw.getLatitude()<sw.getLatitude()){
                return 180.0;
            }
        }
        // Upright edge: 90 when nw lies east of sw, 270 when west.
        if (dlng <justAC && dlng >-justAC){
            if (nw.getLongitude()>sw.getLongitude()){
                return 90.0;
            }else if (nw.getLongitude()<sw.getLongitude()){
                return 270.0;
            }
        }
        // Example: dlat = dlng = 0.001 gives Tangle 45; the first two branches fail on their
        // tolerance tests and the third returns 180 - 45 = 135.
        Double Tangle = Math.abs(Math.toDegrees(Math.atan(dlat/dlng)));

        if (dlat>justAC && dlng<justAC && nw.getLongitude()>sw.getLongitude()){
            return Tangle;
        }else if (dlat<justAC && dlng>justAC && nw.getLongitude()<sw.getLongitude()){
            return Tangle +180;
        }else if (dlat>justAC && dlng>justAC){
            return 180-Tangle;
        }else if (dlat<justAC && dlng<justAC){
            return 360-Tangle;
        }
        return 0;
    }


    /**
     * 计算某组最小四边形的四个顶点*
     *
     * @param groupPoint
     * @return 顶点顺序：右上、右下、左下、左上
     */
    public static List<GlobalCoordinates> computQuadranglePointNew(List<GlobalCoordinates> groupPoint) {
        // Plain bounding box with no margin; a single point gives four equal corners. Corner order
        // matches computQuadranglePointExpand.
        Double longitudeMax, longitudeMin, latitudeMax, latitudeMin;
        if (groupPoint.size() == 1) {
            longitudeMax = groupPoint.get(0).getLongitude();
            longitudeMin = groupPoint.get(0).getLongitude();
            latitudeMax = groupPoint.get(0).getLatitude();
            latitudeMin = groupPoint.get(0).getLatitude();
        } else {
            longitudeMax = groupPoint.stream().mapToDouble(s -> s.getLongitude()).max().getAsDouble();
            longitudeMin = groupPoint.stream().mapToDouble(s -> s.getLongitude()).min().getAsDouble();
            latitudeMax = groupPoint.stream().mapToDouble(s -> s.getLatitude()).max().getAsDouble();
            latitudeMin = groupPoint.stream().mapToDouble(s -> s.getLatitude()).min().getAsDouble();
        }
        GlobalCoordinates upLeft = new GlobalCoordinates(latitudeMax, longitudeMin);
        GlobalCoordinates upRight = new GlobalCoordinates(latitudeMax, longitudeMax);
        GlobalCoordinates underRight = new GlobalCoordinates(latitudeMin, longitudeMax);
        GlobalCoordinates underLeft = new GlobalCoordinates(latitudeMin, longitudeMin);

        List<GlobalCoordinates> res = new ArrayList<>();

        res.add(upRight);
        res.add(underRight);
        res.add(underLeft);
        res.add(upLeft);
        return res;
    }

    public static List<Map<String,Object>> maxfyOutLine2(List<Map<String,Object>> groupPoint,Double expandDistance){

        // Lists of zero or one point are returned as the same list; otherwise points are converted
        // and DistanceUtil.expansion's result is returned as new maps.
        if (groupPoint.size() <=1){
            return groupPoint;
        }
        List<norberix.http.modulars.geomath.extend.Point> points = new ArrayList<>();
        for (Map<String,Object> item:
             groupPoint) {
            norberix.http.modulars.geomath.extend.Point point = new norberix.http.modulars.geomath.extend.Point();
            point.setLongitude(Double.parseDouble(item.get("longitude").toString()));
            point.setLatitude(Double.parseDouble(item.get("latitude").toString()));
            points.add(point);
        }
        List<norberix.http.modulars.geomath.extend.Point> repoints = DistanceUtil.expansion(points,expandDistance);
        List<Map<String,Object>> reslist = new ArrayList<>();

        for (norberix.http.modulars.geomath.extend.Point p: repoints
             ) {
            Map<String,Object> mp = new HashMap<>();
            mp.put("longitude", p.getLongitude());
            mp.put("latitude", p.getLatitude());
            reslist.add(mp);
        }

        return reslist;

    }
    /**
     * 扩张轮廓点集合（闭合后做缓冲区扩张）
     * @param groupPoint
     * @param expandDistance
     * @return 扩张后的轮廓点
     */
    public static List<Map<String,Object>> maxfyOutLine(List<Map<String,Object>> groupPoint,Double expandDistance){
        // Zero or one point is returned unchanged; otherwise the ring is closed, buffered and read
        // back as a point list.
        if ( groupPoint.size() <=1){
            return groupPoint;
        }
        // Appends the first point to the caller's own list to close the ring; JTS rings need at
        // least 4 coordinates, so two input points make createPolygon throw
        // IllegalArgumentException.
        groupPoint.add(groupPoint.get(0));
        List<Coordinate> coordinates = new ArrayList<>();
        for (Map<String,Object> temp :
                groupPoint) {
            Coordinate coordinate = new Coordinate(Double.parseDouble(temp.get("longitude").toString()),Double.parseDouble(temp.get("latitude").toString()));
            coordinates.add(coordinate);
        }
        Polygon polygon = geometryFactory().createPolygon(coordinates.toArray(new Coordinate[0]));
        // JTS buffers in coordinate units, here degrees of longitude and latitude, so
        // expandDistance is in degrees; SRID 4326 does not change this.
        Geometry expandedPolygon = polygon.buffer(expandDistance);
        return geometrytoListObj(expandedPolygon);

    }

    private static List<Map<String, Object>> geometrytoListObj(Geometry geometry) {
        // Handles only a single Polygon; any other geometry type returns an empty list and prints
        // to stderr. Coordinates come shell first, then any holes, and the shell's first point
        // repeats at its end.
        List<Map<String, Object>> result = new ArrayList<>();
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            System.out.println("============="+polygon.getNumPoints());
            for (int i = 0; i < polygon.getNumPoints(); i++) {
                Coordinate coordinate = polygon.getCoordinates()[i];
                Map<String, Object> pointMap = new HashMap<>();
                pointMap.put("longitude", coordinate.x);
                pointMap.put("latitude", coordinate.y);
                result.add(pointMap);
            }
        } else {
            System.err.println("get a error when extend outline to convert geometry as list");
        }

        return result;
    }


    private static GeometryFactory geometryFactory() {
        // PrecisionModel() is full floating precision; the SRID is only a label on geometries made
        // by this factory.
        return new GeometryFactory(new PrecisionModel(), 4326);
    }
}
