/*
 * Converts between GPS positions and a regular grid measured in metres from a north-west origin,
 * and measures geodesic distances between points and cells. Distances and projected points come
 * from the geodesy library's GeodeticCalculator, so east-west and north-south offsets are measured
 * as separate ellipsoidal distances rather than by subtracting degrees. Grid IDs have the form
 * G_<lonIndex>_<latIndex>: calGridID builds them, calIndexByGridID parses them back,
 * calCenterByGridID turns them into cell-centre coordinates, and getDistanceBetweenGrid measures
 * between those centres. The hasIntersection_surface overloads reduce circles and corner pairs to
 * latitude/longitude boxes and test them for overlap.
 */
package norberix.http.modulars.geomath;

import java.awt.geom.Point2D;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticCurve;
import org.gavaghan.geodesy.GlobalCoordinates;

//栅格ID计算逻辑均假设网格起点为西北角（左上角）
public class CoordinateUtils{

	//计算栅格间的距离（米）
	public static Double getDistanceBetweenGrid(String gridID1,String gridID2,Double top_left_longitude,Double top_left_latitude,Double septLon,Double septLat){
        // Both IDs are parsed first only to reject malformed ones early; the centres are then
        // rebuilt from the same strings. Example: G_1_1 and G_2_1 with 100 m spacing give centres
        // 50 m and 150 m east of the origin, both 50 m south, so about 100 m apart.
        Integer[] gridIDInt1 = CoordinateUtils.calIndexByGridID(gridID1);
        Integer[] gridIDInt2 = CoordinateUtils.calIndexByGridID(gridID2);
        if(gridIDInt1 == null || gridIDInt2 == null || gridIDInt1.length != 2 || gridIDInt2.length != 2)
	    	return null;
        // NaN or non-positive spacing falls back to 1 m. The value is unboxed here, so a null
        // spacing throws NullPointerException instead.
        if(Double.isNaN(septLon) || septLon <= 0){
        	septLon = 1d;
        }
		if(Double.isNaN(septLat) || septLat <= 0){
        	septLat = 1d;
        }
        GlobalCoordinates center1 = CoordinateUtils.calCenterByGridID(gridID1, top_left_longitude, top_left_latitude, septLon, septLat);
        GlobalCoordinates center2 = CoordinateUtils.calCenterByGridID(gridID2, top_left_longitude, top_left_latitude, septLon, septLat);
        if(center1 == null || center2 == null)
        	return null;
        return CoordinateUtils.getDistanceMeter(center1, center2);
	}
	
	/**
	 * Shared, reassignable ellipsoid read by the two-argument and four-Double getDistanceMeter and
	 * by both getGlobalCoordinates; computDistance and computDistance2 pass WGS84 directly and
	 * ignore it.
	 */
	public static Ellipsoid ellipsoid = Ellipsoid.WGS84;
	//计算GPS坐标对应的栅格ID
	public static String calGridID(Double longitude,Double latitude,Double taskMinLon,Double taskMaxLat,Double septLon,Double septLat){
		//超过边界则跳出；保留0点上侧和左侧的坐标，对应的index=1
		if(longitude < taskMinLon)
			return null;
		// Only points west or north of the origin are rejected; nothing bounds the east or south
		// side, so points past it simply get larger indexes. The comparisons unbox, so null
		// coordinates throw.
		if(latitude > taskMaxLat)
			return null;
		
		//X为东西方向（经度）, Y为南北（纬度）
		double distance_lon_m = CoordinateUtils.getDistanceMeter(longitude, taskMaxLat,
				taskMinLon, taskMaxLat);
		
		//经度固定为原点经度，只计算纬度方向的距离
		double distance_lat_m = CoordinateUtils.getDistanceMeter(taskMinLon, latitude,
								taskMinLon, taskMaxLat);
		
        // The east-west distance above is measured along the origin's latitude, not the point's,
        // so a cell's width in degrees is the same on every row.
        if(Double.isNaN(septLon) || septLon <= 0){
        	septLon = 1d;
        }
		if(Double.isNaN(septLat) || septLat <= 0){
        	septLat = 1d;
        }
       
		// Both distances are unsigned geodesic lengths and never negative here, so the int cast
		// truncates like floor. Example: a point 250 m east and 120 m south with 100 m spacing
		// gives 1+2=3 and 1+1=2, so G_3_2; a point on the origin gives G_1_1.
		String gridId = "G_";
		
      //栅格化处理（在栅格内的点属于同一格）； 栅格ID从1开始计数
        int lon_index = 1 + (int)(1d * distance_lon_m / septLon);
        int lat_index = 1 + (int)(1d * distance_lat_m / septLat);
        gridId += lon_index + "_" + lat_index;
        
		return gridId;
	}
	
	//根据栅格ID获取ID中的index，返回index[lon,lat]，从1开始
	public static Integer[] calIndexByGridID(String gridID){
		// Parses G_3_2 into {3, 2}. Only the number of underscore-separated parts is checked, not
		// the prefix, so X_3_2 also parses, and negative indexes such as G_-1_0 parse too. Null,
		// empty or malformed IDs, empty parts and non-integer parts all give null.
		if(gridID == null || gridID.isEmpty()){
			return null;
		}
		String[] grids = gridID.split("_");
		if(grids.length != 3 || grids[1].isEmpty() || grids[2].isEmpty()){
			return null;
		}
		try{
			Integer[] result = new Integer[2];
			result[0] = Integer.valueOf(grids[1]);
			result[1] = Integer.valueOf(grids[2]);
			return result;
		}catch (Exception e){
			return null;
		}
	}
	
	//计算栅格ID对应的中心位置GPS
	public static GlobalCoordinates calCenterByGridID(String gridID,Double top_left_longitude,Double top_left_latitude,Double septLon,Double septLat){
		Integer[] grid = CoordinateUtils.calIndexByGridID(gridID);
		if(grid == null || grid.length != 2 ||  top_left_longitude == null || top_left_latitude == null){
			return null;
		}
        if(Double.isNaN(septLon) || septLon <= 0){
        	septLon = 1d;
        }
		if(Double.isNaN(septLat) || septLat <= 0){
        	septLat = 1d;
        }
		Integer grid_lon = grid[0];
		Integer grid_lat = grid[1];	
        // GlobalCoordinates takes latitude first, so the order is swapped relative to this
        // method's longitude-first parameters.
        GlobalCoordinates topLeft = new GlobalCoordinates(top_left_latitude, top_left_longitude);
		//中间位置的x,y值=lon-1/2栅格间距;栅格间隔对应距离
        double distance_lon = (grid_lon-0.5)*septLon;
        // The centre lies half a cell back from the far edge: G_3_2 with 100 m spacing is 250 m
        // east and 150 m south of the top-left corner.
        double distance_lat = (grid_lat-0.5)*septLat;
		// The south offset is passed before the east offset.
		return CoordinateUtils.getOppositeCoordinates(topLeft,distance_lat,distance_lon);
	}
	
	//计算point_o和point的相对X、Y坐标
	public static Point2D.Double getRelativeCoordinates(Double longitude_origin, Double latitude_origin, Double longitude, Double latitude){
		// Both components are unsigned distances, so a point west or south of the origin gets the
		// same values as its mirror image east or north; the caller must know the quadrant. Any
		// null argument gives null.
		if(longitude_origin == null || latitude_origin == null || longitude == null || latitude == null)
			return null;
		//先算出relative_xy
		double rela_lon = CoordinateUtils.getDistanceMeter(longitude_origin, latitude_origin, longitude, latitude_origin);	//上下两个点平行于横坐标（经度-X轴），同latitude
		double rela_lat = CoordinateUtils.getDistanceMeter(longitude_origin, latitude, longitude_origin, latitude_origin);	//同longitude_origin，两点在y轴的距离为latitude差值
		
		return new Point2D.Double(rela_lon, rela_lat); //注意经度对应x，纬度对应y
	}

	//计算point_o和point的相对X、Y坐标
	public static Point2D.Double getRelativeCoordinates(GlobalCoordinates origin, GlobalCoordinates point){
		// Same computation as the Double overload, on GlobalCoordinates; a null origin or point
		// gives null.
		if(origin == null || point == null)
			return null;
		//先算出relative_xy
		double rela_lon = CoordinateUtils.getDistanceMeter( origin.getLongitude(), origin.getLatitude(),
				point.getLongitude(), origin.getLatitude());	//上下两个点平行于横坐标（经度-X轴），同latitude
		double rela_lat = CoordinateUtils.getDistanceMeter(     origin.getLongitude(), point.getLatitude(),
				origin.getLongitude(), origin.getLatitude() );	//同longitude_origin，两点在y轴的距离为latitude差值

		return new Point2D.Double(rela_lon, rela_lat); //注意经度对应x，纬度对应y
	}
	//计算两点间距离（米）
	public static double getDistanceMeter(Double longitude_from, Double latitude_from, Double longitude_to, Double latitude_to){
		// Returns -1 rather than throwing when any coordinate is null, so callers must treat a
		// negative result as missing input.
		if(longitude_from == null || latitude_from == null || longitude_to == null || latitude_to == null)
			return -1;
        GlobalCoordinates source = new GlobalCoordinates(latitude_from, longitude_from);
		GlobalCoordinates target = new GlobalCoordinates(latitude_to, longitude_to);

        return getDistanceMeter(source, target, ellipsoid);
	}
 
    // 计算两点间距离（米）
    public static double getDistanceMeter(GlobalCoordinates gpsFrom, GlobalCoordinates gpsTo) {
    	
    	// Uses the shared ellipsoid field; a new calculator is built on each call.
    	GeodeticCurve geoCurve = new GeodeticCalculator().calculateGeodeticCurve(ellipsoid, gpsFrom, gpsTo);
    	
		return geoCurve.getEllipsoidalDistance(); // 单位为米
}
    
    // 计算两点间距离（米）
    public static double getDistanceMeter(GlobalCoordinates gpsFrom, GlobalCoordinates gpsTo, Ellipsoid ellipsoid) {
    	
    	// The caller chooses the ellipsoid; computDistance uses this overload to fix WGS84.
    	GeodeticCurve geoCurve = new GeodeticCalculator().calculateGeodeticCurve(ellipsoid, gpsFrom, gpsTo);
    	
		return geoCurve.getEllipsoidalDistance(); // 单位为米
}

    
    /**
     * Makes two separate geodesic moves from the same start, one east by lon_dis and one south by
     * lat_dis, then pairs the southward latitude with the eastward longitude. Note that the
     * latitude offset comes first in the parameters. Example: from the grid origin, 150 south and
     * 250 east gives the centre of G_3_2 at 100 m spacing.
     */
    public static GlobalCoordinates getOppositeCoordinates(GlobalCoordinates from, double lat_dis, double lon_dis){
		
		// 分别向正东、正南偏移对应的米数，取组合后的经纬度
		GlobalCoordinates lon_add = CoordinateUtils.getGlobalCoordinates(from, 90, lon_dis);
		GlobalCoordinates lat_add = CoordinateUtils.getGlobalCoordinates(from, 180, lat_dis);
		
		return new GlobalCoordinates(lat_add.getLatitude(), lon_add.getLongitude());
    }
    
    //按对角线距离（边长的√2倍）计算对角位置
    public static GlobalCoordinates getOppositeCoordinates(double lon_from, double lat_from, double angle, double distance){
    	// With bearing 135 and distance 100 this travels about 141.4 m south-east, landing roughly
    	// 100 m east and 100 m south of the start.
    	double disNew = Math.sqrt(2.0) * distance;    	
    	return getGlobalCoordinates(lon_from,lat_from,angle,disNew);
    }
    
    //根据距离和角度计算目标
    public static GlobalCoordinates getGlobalCoordinates(double lon_from, double lat_from, double startAngle, double distance) {
    	GlobalCoordinates start = new GlobalCoordinates(lat_from, lon_from);

    	// Bearings are in degrees clockwise from north, so 90 is east and 180 is south;
    	// getOppositeCoordinates and the intersection checks choose directions this way.
    	return new GeodeticCalculator().calculateEndingGlobalCoordinates(ellipsoid, start, startAngle, distance);
    }
    
    //根据距离和角度计算目标
    public static GlobalCoordinates getGlobalCoordinates(GlobalCoordinates from, double startAngle, double distance) {
    	return new GeodeticCalculator().calculateEndingGlobalCoordinates(ellipsoid, from, startAngle, distance);
    }

	//计算GPS坐标对应的栅格ID,以对角线原点,x轴和y轴为坐标系（与平面直角坐标系对应）
	public static String calGridID(GlobalCoordinates point, GlobalCoordinates topLeftOrigin, Double septLon, Double septLat){
		// Signed variant of calGridID: points on any side of the origin get an ID, and only a null
		// point or origin returns null.
		if(point == null || topLeftOrigin == null)
			return null;

		//X为东西方向（经度）, Y为南北（纬度）
		double distance_lon_m =getDistanceMeter(point.getLongitude(), topLeftOrigin.getLatitude(),
				topLeftOrigin.getLongitude(), topLeftOrigin.getLatitude());
		//原点左侧的点需标识为负值
		if(point.getLongitude() < topLeftOrigin.getLongitude())
			distance_lon_m = 0 - distance_lon_m;

		//经度固定为原点经度，只计算纬度方向的距离
		double distance_lat_m = getDistanceMeter(topLeftOrigin.getLongitude(), point.getLatitude(),
								topLeftOrigin.getLongitude(), topLeftOrigin.getLatitude());

		//上面的纬度距离是正数，所以纬度在上面的需标识为负值
		if(point.getLatitude() > topLeftOrigin.getLatitude())
			distance_lat_m = 0 - distance_lat_m;


		// Here only zero or NaN spacing falls back to 1 m; a negative spacing is used as given.
		if(Double.isNaN(septLon) || septLon == 0){
			septLon = 1d;
		}
		if(Double.isNaN(septLat) || septLat == 0){
			septLat = 1d;
		}

		// Unlike the other calGridID, points west or north of the origin get negative distances.
		// Rounding down keeps each cell one spacing wide: 50 m west with septLon 100 gives 1
		// + floor(-0.5) = 0, while 150 m west gives -1.
		String gridId = "G_";

		//栅格化处理（在栅格内的点属于同一格）； 栅格ID从1开始计数
		int lon_index = 1 + (int)Math.floor(1d * distance_lon_m / septLon);
		int lat_index = 1 + (int)Math.floor(1d * distance_lat_m / septLat);

		// Example: 250 m east and 120 m south with 100 m spacing still gives G_3_2, matching the
		// other calGridID for points inside the grid.
		gridId += lon_index + "_" + lat_index;

		return gridId;
	}
				
    //根据两个球的中心和半径判断是否有交集（长方形方式简化）
    public static boolean hasIntersection_surface(Double longitude1, Double latitude1, Double radius1,Double longitude2, Double latitude2, Double radius2){
    	
    	GlobalCoordinates co1 = new GlobalCoordinates(latitude1, longitude1);
    	GlobalCoordinates co2 = new GlobalCoordinates(latitude2, longitude2);

    	// Each circle becomes its bounding square: moving √2·r along bearing -45 reaches the
    	// north-west corner, and along 135 the south-east corner. Example: r = 100 moves about
    	// 141.4 m, roughly 100 m north and 100 m west of the centre.
    	GlobalCoordinates topLeft_co1 = CoordinateUtils.getGlobalCoordinates(co1, -45, Math.sqrt(2) * radius1);
    	GlobalCoordinates bottomRight_co1 = CoordinateUtils.getGlobalCoordinates(co1, 135, Math.sqrt(2) * radius1);
    	GlobalCoordinates topLeft_co2 = CoordinateUtils.getGlobalCoordinates(co2, -45, Math.sqrt(2) * radius2);
    	GlobalCoordinates bottomRight_co2 = CoordinateUtils.getGlobalCoordinates(co2, 135, Math.sqrt(2) * radius2);

    	return hasIntersection_surface(topLeft_co1, bottomRight_co1, topLeft_co2, bottomRight_co2); 	    	
    }
    
    /**
     * Mixed case: the first area is given directly as two opposite corners, and the second as a
     * circle boxed the same way.
     */
    public static boolean hasIntersection_surface(Double topLeftlongitude1, Double topLeftlatitude1, Double bottomRightlongitude1, Double bottomRightlatitude1, 
    		Double longitude2, Double latitude2, Double radius2){
    	GlobalCoordinates topLeft_co1 = new GlobalCoordinates(topLeftlatitude1, topLeftlongitude1);
    	GlobalCoordinates bottomRight_co1 = new GlobalCoordinates(bottomRightlatitude1, bottomRightlongitude1);
    	
    	GlobalCoordinates co2 = new GlobalCoordinates(latitude2, longitude2);
    	GlobalCoordinates topLeft_co2 = CoordinateUtils.getGlobalCoordinates(co2, -45, Math.sqrt(2) * radius2);
    	GlobalCoordinates bottomRight_co2 = CoordinateUtils.getGlobalCoordinates(co2, 135, Math.sqrt(2) * radius2);
    	return hasIntersection_surface(topLeft_co1, bottomRight_co1, topLeft_co2, bottomRight_co2); 	    	
    }
    

    /**
     * Returns false without comparing if any value lies outside [-180, 180] longitude or [-90, 90]
     * latitude. The checks unbox, so a null argument throws.
     */
    public static boolean hasIntersection_surface(Double area1_vertex1_longitude, Double area1_vertex1_latitude, Double area1_vertex2_longitude, Double area1_vertex2_latitude, 
    		Double area2_vertex1_longitude, Double area2_vertex1_latitude, Double area2_vertex2_longitude, Double area2_vertex2_latitude){
    	if(!validLongitude(area1_vertex1_longitude) || !validLongitude(area1_vertex2_longitude) || !validLongitude(area2_vertex1_longitude) || !validLongitude(area2_vertex2_longitude)
    			|| !validLatitude(area1_vertex1_latitude) || !validLatitude(area1_vertex2_latitude) || !validLatitude(area2_vertex1_latitude) || !validLatitude(area2_vertex2_latitude)){
    		return false;
    	}
    	GlobalCoordinates area1Vertex1 = new GlobalCoordinates(area1_vertex1_latitude, area1_vertex1_longitude);
    	GlobalCoordinates area1Vertex2 = new GlobalCoordinates(area1_vertex2_latitude, area1_vertex2_longitude);
    	GlobalCoordinates area2Vertex1 = new GlobalCoordinates(area2_vertex1_latitude, area2_vertex1_longitude);
    	GlobalCoordinates area2Vertex2 = new GlobalCoordinates(area2_vertex2_latitude, area2_vertex2_longitude);
    	return hasIntersection_surface(area1Vertex1, area1Vertex2, area2Vertex1, area2Vertex2); 	    	
    }
    
  //根据两个面的范围，判断面是否有交点（长方体方式简化），假设都是左上和右下形式(利用3d几何算法简化：长方体在一个维度上不相交则3d不相交)
    public static boolean hasIntersection_surface(GlobalCoordinates topLeft_co1, GlobalCoordinates bottomRight_co1, GlobalCoordinates topLeft_co2, GlobalCoordinates bottomRight_co2){
    	
    	// min and max normalise each corner pair, so any two opposite corners work, not only
    	// top-left with bottom-right.
    	Double min_lon1 = Math.min(topLeft_co1.getLongitude(), bottomRight_co1.getLongitude());
    	Double max_lon1 = Math.max(topLeft_co1.getLongitude(), bottomRight_co1.getLongitude());
    	Double min_lat1 =  Math.min(topLeft_co1.getLatitude(), bottomRight_co1.getLatitude());
    	Double max_lat1 =  Math.max(topLeft_co1.getLatitude(), bottomRight_co1.getLatitude());
    	
    	Double min_lon2 =  Math.min(topLeft_co2.getLongitude(), bottomRight_co2.getLongitude());
    	Double max_lon2 =  Math.max(topLeft_co2.getLongitude(), bottomRight_co2.getLongitude());
    	Double min_lat2 =  Math.min(topLeft_co2.getLatitude(), bottomRight_co2.getLatitude());
    	Double max_lat2 =  Math.max(topLeft_co2.getLatitude(), bottomRight_co2.getLatitude()); 
    	
		// The boxes must overlap strictly on both axes, so boxes that only share an edge or a
		// corner do not intersect. Example: longitudes [0, 1] and [1, 2] fail because 1 < 1 is
		// false.
		if( !(min_lon1.compareTo(max_lon2) < 0 && min_lat1.compareTo(max_lat2) < 0&& min_lon2.compareTo(max_lon1) < 0 && min_lat2.compareTo(max_lat1) < 0) )
			return false;
		else 
			return true;
    		
    }
    
    /**
     * Both bounds are inclusive, so -180 and 180 are valid.
     */
    public static boolean validLongitude(Double longitude){
    	if(longitude.compareTo(-180d) < 0 || longitude.compareTo(180d) > 0){
			return false;
		}else
    		return true;
    	
    }
    
    public static boolean validLatitude(Double latitude){
    	if(latitude.compareTo(-90d) < 0 || latitude.compareTo(90d) > 0){
			return false;
		}else
    		return true;
    	
    }

	
	//计算两点间距离
	public static Double computDistance(double longitude1,double latitude1,double longitude2,double latitude2) {
		// Always uses WGS84, whatever the shared ellipsoid field holds, and returns the distance
		// boxed as a Double.
		GlobalCoordinates source = new GlobalCoordinates(latitude1, longitude1);
		GlobalCoordinates target = new GlobalCoordinates(latitude2, longitude2);
		return getDistanceMeter(source, target, Ellipsoid.WGS84);
	}
	
	public static Double computDistance2(GlobalCoordinates source, GlobalCoordinates target) {	
		return getDistanceMeter(source, target, Ellipsoid.WGS84);
	}
	
}
