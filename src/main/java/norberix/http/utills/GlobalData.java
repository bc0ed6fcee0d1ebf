/*
 * Holds process-wide state in public static fields that other classes read and assign directly: an
 * RPC endpoint string, parsed configuration objects, database and Redis handles, name-keyed maps
 * of dynamically loaded classes, and IP allow and deny sets. No field here initializes the
 * handles, so each stays null until other code assigns it; RedisUtil.init dereferences
 * server_conf_dom4j and fails if it is still unset.
 */
package norberix.http.utills;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import norberix.http.apps.dbnet.DatabasePool;
import norberix.http.utills.cach.BeeCache;
import norberix.http.utills.entity.CModel;
import norberix.http.utills.xmlparser.Mtmapping_Dom4j;
import norberix.http.utills.xmlparser.Server_Conf_Dom4j;

public class GlobalData {

	public static String RPCPATH = "https://www.rpc-host.example/app/apps/common/common/accese";
	public static String HorpcService;
	public static String Horpcitfs;
	public static Mtmapping_Dom4j mtmapping_dom4j;

	public static Server_Conf_Dom4j server_conf_dom4j;

	public static DatabasePool databasePool;
	public static Connection DBconnection;
	public static RedisUtil redisUtil;

	public static Map<String, Class> dynamicClass = new HashMap<>();
	public static Map<String, Class> dynamicControllerClass = new HashMap<>();

	public static List<String> dynamicClassname = new ArrayList<>();
	/**
	 * Keyed by simple class name; RejectionUtil looks up an annotated field's type name here.
	 */
	public static Map<String, Class> dynamicModelClass = new HashMap<>();
	public static BeeCache beeCache;

	public static Map<String, CModel> mdMapTname = new HashMap<>();

	/**
	 * Only this set is wrapped for synchronized access; DENYIP and the maps are plain hash
	 * collections.
	 */
	public static Set<String> ALLOWEIP = java.util.Collections.synchronizedSet(new HashSet<>());
	public static Set<String> DENYIP = new HashSet<>();



}
