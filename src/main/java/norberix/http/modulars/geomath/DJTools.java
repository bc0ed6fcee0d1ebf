/*
 * Wraps an HTTP JSON API that lists projects, devices and waylines, uploads wayline files, submits
 * flight tasks and controls live streams. The openapi methods each build a synchronous OkHttp
 * request with a fresh request id, a language header, the user token and usually the project uuid.
 * Each then parses the reply into the code/message/data envelope of FormatEntity and decodes data
 * into a map or list only when code is 0. The constructor fixes projectUUID once, fetching the
 * first project when none is given, and later calls reuse it. Uploading a wayline takes three
 * steps: getUploadToken, then a storage upload, then sendAirLineFinishedNotic, which returns the
 * new wayline id.
 */
package norberix.http.modulars.geomath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import norberix.dj.kml.KmlInfo;
import norberix.dj.util.RouteFileUtils;
import norberix.http.modulars.geomath.djrequestentities.ConvertAction;
import norberix.http.modulars.geomath.djrequestentities.DJTask;
import norberix.http.modulars.geomath.djrequestentities.LiveSteamConverter;
import norberix.http.modulars.geomath.djrequestentities.LiveStreamRequest;
import norberix.http.modulars.geomath.djrequestentities.LiveStreaming;
import norberix.http.utills.MinioFileUtil;
import norberix.http.utills.TimeUtill;
import norberix.http.utills.http.OkHttpUtils;

/**
 * Every request runs synchronously on the caller's thread, and none of the methods catch network
 * failures.
 */
public class DJTools {

    /**
     * The field is static, so a constructor given a non-null host changes the base URL for every
     * instance in the JVM, not just the new one.
     */
    private static String DJ_HOST = "https://es-flight-api-cn.djigate.com";

    /**
     * Sent as X-User-Token on the /openapi paths and as X-Organization-Key on the /manage paths.
     */
    private static final String User_Token = "YOUR_USER_TOKEN";
    /**
     * Used in the X-Project-Uuid header. Methods that take an objId fall back to it when objId is
     * null; the other project-scoped methods always use it.
     */
    private String projectUUID = null;
    /**
     * When true, getFormat prints the raw response of each enveloped call.
     */
    private boolean debug = false;

    /**
     *
     * @param debug
     * @param DJ_HOST
     * @param projectUUID --  it's can be null - then use first project
     */
    public  DJTools(boolean debug,String DJ_HOST , String projectUUID){
        // A null host keeps the current static value instead of clearing it.
        if (DJ_HOST != null){
            this.DJ_HOST = DJ_HOST;
        }
        this.debug=debug;
        // With no uuid given, the constructor itself makes a blocking project-list request and
        // takes the first project.
        if (projectUUID == null){
            initProjectUUID();
        }else{
            this.projectUUID = projectUUID;
        }
        System.out.println("projectUUID===="+this.projectUUID);
        if (this.projectUUID == null) System.err.println("projectUUID of sikong2  did not get");
    }

    private void initProjectUUID(){
        // Index 0 means the first entry in the order the API returns.
        int getidx = 0;//--mean default get first project
        List<Map<String, Object>> objlist = getProjectListInfoToApi();
        // If the project request fails or returns no data, projectUUID stays null and the
        // constructor reports it.
        if (objlist != null && objlist.size() > getidx)
            projectUUID = objlist.get(getidx).get("uuid").toString();
    }
    /**
     * 获取项目列表
     */
    private List<Map<String, Object>> getProjectListInfoToApi() {
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // The project list is the one call sent without X-Project-Uuid, because it is how a
        // project uuid is found.
        String api = "/openapi/v0.1/project";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST + api)
                .addHeader("X-Request-Id", reQid)
                .addHeader("X-Language", "zh")
                .addHeader("X-User-Token", User_Token)
                .get()
                .sync();
        FormatEntity formatEntity = getFormat(res, api);
        // A non-zero code returns this empty list. A code of 0 whose data is empty or null returns
        // null from dataToListMap, so callers must handle both results.
        List<Map<String, Object>> data = new ArrayList<>();
        if (formatEntity.code == 0)
            data = dataToListMap(formatEntity.data);
        return data;
    }


    /**
     * Same request as projectList; both just delegate to getProjectListInfoToApi.
     */
    public List<Map<String, Object>> getProjectList() {
        return getProjectListInfoToApi();
    }

    private String getRequestId() {
        // A new random v4 UUID is used for each request, so no two calls share an X-Request-Id.
        return UUID.randomUUID().toString();
    }

    /**
     * dataToMap  FormatEntity parseobject from keyjson data json
     *
     * @param datajson
     * @return
     */
    public static Map<String, Object> dataToMap(String datajson) {
        // The anonymous TypeReference subclass keeps the generic type for fastjson. Nested objects
        // come back as fastjson JSON values, whose toString gives JSON text that can be fed back
        // into this method.
        Map<String, Object> map = JSON.parseObject(datajson, new TypeReference<Map<String, Object>>() {
        });
        return map;
    }

    /**
     * List forma map
     *
     * @param datajson
     * @return
     */
    public static List<Map<String, Object>> dataToListMap(String datajson) {
        // Expects data shaped like {"list":[...]}. For example, {"list":[{"uuid":"a"}]} yields one
        // map whose uuid is "a". A null or empty data object returns null.
        Map<String, Object> listData = dataToMap(datajson);
        if (listData == null || listData.equals("{}") || listData.isEmpty())
            return null;
        List<Map<String, Object>> list = JSON.parseObject(listData.get("list").toString(), new TypeReference<List<Map<String, Object>>>() {
        });
        return list;
    }

    /**
     * Parses the outer envelope only; data stays unparsed text until a caller decodes it.
     */
    private FormatEntity getFormat(String responseWithAPI, String apiName) {
        if (debug) System.out.println("Sikong2 api " + apiName + " returns data：" + responseWithAPI);
        FormatEntity formatEntity = JSON.parseObject(responseWithAPI, FormatEntity.class);
        return formatEntity;
    }

    /**
     * fastjson fills this holder through its setters. code 0 means success, and data keeps the
     * payload as raw JSON text.
     */
    private static final class FormatEntity {
        //        本次访问的结果状态码。接口返回的状态码标识（code）包括 0 和非 0 。
        //                -当 code 为 0 时，表示 API 访问成功。data 字段将包含返回内容。
        //                -当 code 为 非0时，表示 API 访问失败。data 字段可能为空。
        private int code;
        private String message;
        private String data;// maybe json

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }


    /**
     * 获取项目列表
     */
    public List<Map<String, Object>> projectList() {
        return getProjectListInfoToApi();
    }

    /**
     * 通过项目id，获取设备列表
     *
     * @param objId
     */
    public List<Map<String, Object>> getDeviceListByOBJID(String objId) {
        // A non-null objId queries that project instead of the default one.
        String Project_Uuid = (objId == null ? projectUUID : objId);
        //请求标识符：uuid v4
        String reQid = getRequestId();
        String api = "/openapi/v0.1/project/device";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST + api)
                .addHeader("X-Request-Id", reQid)
                .addHeader("X-Language", "zh")
                .addHeader("X-User-Token", User_Token)
                .addHeader("X-Project-Uuid", Project_Uuid)
                .get()
                .sync();
        FormatEntity formatEntity = getFormat(res, api);
        List<Map<String, Object>> data = new ArrayList<>();
        if (formatEntity.code == 0)
            data = dataToListMap(formatEntity.data);
        return data;
    }

    /**
     * 获取上传token
     *
     * @param objId
     * @return
     */
    public Map<String, Object> getUploadToken(String objId) {
        // On success, the map holds bucket, endpoint, object_key_prefix and a nested credentials
        // object, which the two upload methods read.
        String Project_Uuid = (objId == null ? projectUUID : objId);
        //请求标识符：uuid v4
        String reQid = getRequestId();
        String api = "/openapi/v0.1/project/sts-token";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST + api)
                .addHeader("X-Request-Id", reQid)
                .addHeader("X-Language", "zh")
                .addHeader("X-User-Token", User_Token)
                .addHeader("X-Project-Uuid", Project_Uuid)
                .get()
                .sync();
        FormatEntity formatEntity = getFormat(res, api);
        Map<String, Object> data = new HashMap<>();
        if (formatEntity.code == 0)
            data = dataToMap(formatEntity.data);
        return data;
    }

    /**
     * 上传kmz文件到MinIO
     *
     * @param endpoint  MinIO服务器地址，例如： http://localhost:9000
     * @param accessKey MinIO访问密钥
     * @param secretKey MinIO安全密钥
     * @param bucketName 存储桶名称
     * @param filePath 要上传的KMZ文件路径
     * @return 上传结果
     * @throws Exception 如果上传过程中出现异常
     */
    public Map<String,String> uploadToOSSFile(String endpoint,String accessKey,String secretKey,String bucketName,String filePath) throws Exception {
        // A new client is built per call from the temporary credentials. Callers read the
        // "objectName" entry of the returned map as the stored object key.
        MinioFileUtil minioFileUtil = new MinioFileUtil(endpoint,accessKey,secretKey,bucketName);
        Map<String,String> res = minioFileUtil.uploadFile(filePath);
        return res;
    }

    /**
     * 航线文件上传完成通知
     * @param name  航线kmz文件名称
     * @param object_key 上传成功返回的key
     * @param objId 项目id
     * @return
     */
    public String sendAirLineFinishedNotic(String name,String object_key,String objId) {
        // Registers an already uploaded object as a wayline. It sends name and object_key as
        // request parameters and returns the uuid from data.
        String Project_Uuid = (objId == null ? projectUUID : objId);
        //请求标识符：uuid v4
        String reQid = getRequestId();
        String api = "/openapi/v0.1/wayline/finish-upload";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST+api)
                .addHeader("X-Request-Id",reQid)
                .addHeader("X-Language","zh")
                .addHeader("X-User-Token",User_Token)
                .addHeader("X-Project-Uuid",Project_Uuid)
                .addParam("name", name) // 航线的名称
                .addParam("object_key", object_key) // 上传成功返回的key
                .post(true)
                .sync();
        FormatEntity formatEntity = getFormat(res, api);
        Map<String, Object> data = new HashMap<>();
        if (formatEntity.code == 0)
            data = dataToMap(formatEntity.data);
        // When code is non-zero, data stays an empty map and null is returned. The same holds for
        // task_uuid and converter_id below.
        return data.get("uuid") == null ? null : data.get("uuid").toString();
    }


    /**
     * 给大疆发送航线文件
     * @param name 航线文件名称
     * @param airlinePath airline文件本地路径
     * @return
     */
    public String sendAirlineToDJ(String name,String airlinePath){
        /**1.先获取上传授权*/
        Map<String, Object> tokenData = getUploadToken(null);
        // Assumes the token call succeeded and returned all four keys; after a failure tokenData
        // is empty.
        String bucketName = tokenData.get("bucket").toString();
        String endpoint = tokenData.get("endpoint").toString();
        String object_key_prefix = tokenData.get("object_key_prefix").toString();
        String  credentials_js = tokenData.get("credentials").toString();
        // credentials arrives as a nested object, so it is turned back into text and parsed again
        // to reach the key fields.
        Map<String,Object> credentials = dataToMap(credentials_js);
        String accessKey = credentials.get("access_key_id").toString();
        String secretKey = credentials.get("access_key_secret").toString();
        String security_token = credentials.get("security_token").toString();
        System.out.println("accessKey=="+accessKey);
        /**2.调用minio类上传文件到大疆的oss系统*/
        Map<String,String> upres = null;
        try {
            // The checked upload exception is rethrown unchecked, so this method declares no
            // exceptions.
            upres = uploadToOSSFile(endpoint,accessKey,secretKey,bucketName,airlinePath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The stored object name becomes the object_key in the finish-upload notice.
        String objectName = upres.get("objectName");
        // Passing null registers the wayline in the default projectUUID.
        String airlineID =  sendAirLineFinishedNotic(name,objectName,null);
        return airlineID;
    }


    /**
     * 给大疆发送航线文件
     * @param name 航线文件名称
     * @param airlinePath airline文件本地路径
     * @return
     */
    public String sendAirlineToDJByAli(String name,String airlinePath){
        /**1.先获取上传授权*/
        Map<String, Object> tokenData = getUploadToken(null);
        // Reads the same token fields as sendAirlineToDJ, but this path also uses the security
        // token and key prefix for the upload.
        String bucketName = tokenData.get("bucket").toString();
        String endpoint = tokenData.get("endpoint").toString();
        String object_key_prefix = tokenData.get("object_key_prefix").toString();
        String  credentials_js = tokenData.get("credentials").toString();
        Map<String,Object> credentials = dataToMap(credentials_js);
        String accessKey = credentials.get("access_key_id").toString();
        String secretKey = credentials.get("access_key_secret").toString();
        String security_token = credentials.get("security_token").toString();
        /**2.上传文件到大疆的oss系统*/
        String upres = null;
        try {
            // uploadFileToAliOSS returns the object key as a String, which goes straight into the
            // finish-upload notice.
            upres = MinioFileUtil.uploadFileToAliOSS(endpoint,accessKey,secretKey,bucketName,security_token,airlinePath,object_key_prefix);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String airlineID =  sendAirLineFinishedNotic(name,upres,null);
        return airlineID;
    }

    /**
     * 生成航线文件
     *
     * @param kmlJson
     * @param wpmJson
     * @return
     */
    public static String generateAirlineFileKMLAndWPM(String kmlJson, String wpmJson) {
        // Both JSON inputs map onto KmlInfo. One describes the template and one the waylines, and
        // RouteFileUtils.buildKmz combines them.
        KmlInfo kmlInfo = JSONObject.parseObject(kmlJson, KmlInfo.class);
        KmlInfo wpmlInfo = JSONObject.parseObject(wpmJson, KmlInfo.class);
        // The name is "airline_" plus TimeUtill.nowUnix(), so two calls in the same time unit get
        // the same name.
        String fileName = "airline_" + TimeUtill.nowUnix();
        // Returns the local path of the built kmz, which can be passed as airlinePath to
        // sendAirlineToDJ.
        String filePath = RouteFileUtils.buildKmz(fileName,kmlInfo,wpmlInfo);
        return filePath;
    }

    /**
     * 发送生成的航线文件信息到大疆平台
     * @param djTask DJ航线任务
     * @return
     */
    public String sendTaskToDj(DJTask djTask){

        //请求标识符：uuid v4
        String reQid = getRequestId();
        // The DJTask is serialized as the JSON body and submitted under the default projectUUID.
        String api = "/openapi/v0.1/flight-task";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST+api)
                .addHeader("X-Request-Id",reQid)
                .addHeader("X-Language","zh")
                .addHeader("X-User-Token",User_Token)
                .addHeader("X-Project-Uuid",projectUUID)
                .postJsonEntity(djTask)
                .sync();
        // Prints the request id and raw reply whether or not debug is set.
        System.out.println("reqstid="+reQid);
        System.out.println("============"+res);
        FormatEntity formatEntity = getFormat(res, api);
        Map<String,Object> data =new HashMap<>();
        if (formatEntity.code == 0)
            data = dataToMap(formatEntity.data);
        //task_uuid是任务id
        return data.get("task_uuid") == null ? null : data.get("task_uuid").toString();
    }
    
    /**
     * 启动直播推流
     * @param sn 无人机设备号
     * @param camera_index 无人机相机索引，例如：设备中有两个相机，选择相机1就传1，选择相机2就传2
     * @param video_expire 视频流有效时间（单位：分钟），用于计算视频流的过期时间
     * @param video_quality 视频质量
     * @return 返回url webrtc、rtmp、rtsp
     */
    public Map<String, Object> startStream(String sn,String camera_index,int video_expire,String video_quality){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // The body carries sn, camera index, expiry in minutes and quality. On success, data holds
        // the stream addresses; on failure the map is empty.
        String api = "/openapi/v0.1/live-stream/start";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST+api)
                .addHeader("X-Request-Id",reQid)
                .addHeader("X-Language","zh")
                .addHeader("X-User-Token",User_Token)
                .addHeader("X-Project-Uuid",projectUUID)
                .postJsonEntity(new LiveStreamRequest(sn,camera_index,video_expire,video_quality))
                .sync();
        FormatEntity formatEntity = getFormat(res, api);
        Map<String, Object> data = new HashMap<>();
        if (formatEntity.code == 0)
            data = dataToMap(formatEntity.data);
        return data;
    }

    /**
     * 获取航线列表
     * @return wayline_list 航线列表
     */
    public List<Map<String, Object>> getAirLineListByObjectId(){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // Takes no id and always lists the waylines of the default projectUUID.
        String api = "/openapi/v0.1/wayline";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST + api)
                .addHeader("X-Request-Id", reQid)
                .addHeader("X-Language", "zh")
                .addHeader("X-User-Token", User_Token)
                .addHeader("X-Project-Uuid", projectUUID)
                .get()
                .sync();
        FormatEntity formatEntity = getFormat(res, api);
        List<Map<String, Object>> data = new ArrayList<>();
        if (formatEntity.code == 0)
            data = dataToListMap(formatEntity.data);
        return data;
    }

    /**
     * 获取航线飞行轨迹
     * @param task_uuid 任务唯一索引
     * @return
     */
    public Map<String,Object> getPointByTaskuuid(String task_uuid){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // task_uuid is placed into the path as given, without URL encoding.
        String api = "/openapi/v0.1/flight-task/" + task_uuid + "/track";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST+api)
                .addHeader("X-Request-Id",reQid)
                .addHeader("X-Language","zh")
                .addHeader("X-User-Token",User_Token)
                .addHeader("X-Project-Uuid",projectUUID)
                .get()
                .sync();
        FormatEntity formatEntity = getFormat(res,api);
        Map<String,Object> data = new HashMap<>();
        // An empty map means the request failed or returned no track.
        if (formatEntity.code == 0){
            data = dataToMap(formatEntity.data);
        }
        return data;
    }

    /**
     * 大疆平台推流服务
     * @param sn 无人机设备号
     * @param camera_index 无人机相机索引，例如：设备中有两个相机，选择相机1就传1，选择相机2就传2
     * @return 实时流转换ID
     */
    public String createStreamConverter(String sn,String camera_index){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // Creates a converter for one drone camera. The returned converter_id is what
        // startConverterPushStream needs.
        String api = "/openapi/v0.1/live-stream/converter";
        String res = OkHttpUtils.builder()
                .url(DJ_HOST+api)
                .addHeader("X-Request-Id",reQid)
                .addHeader("X-Language","zh")
                .addHeader("X-User-Token",User_Token)
                .addHeader("X-Project-Uuid",projectUUID)
                .postJsonEntity(new LiveSteamConverter(sn,camera_index))
                .sync();
        FormatEntity formatEntity = getFormat(res,api);
        Map<String,Object> data = new HashMap<>();
        if (formatEntity.code == 0){
            data = dataToMap(formatEntity.data);
        }
        return data.get("converter_id") == null ? null : data.get("converter_id").toString();
    }

    /**
     * 启动推流服务
     * @param convert_id
     * @return  data:{}
     */
    public boolean startConverterPushStream(String convert_id){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // PUTs ConvertAction(true) to the converter chosen in the path.
        String api = "/openapi/v0.1/live-stream/converter/" + convert_id;
        String res = OkHttpUtils.builder()
                .url(DJ_HOST+api)
                .addHeader("X-Request-Id",reQid)
                .addHeader("X-Language","zh")
                .addHeader("X-User-Token",User_Token)
                .addHeader("X-Project-Uuid",projectUUID)
                .putJsonEntity(new ConvertAction(true))
                .sync();
        System.out.println(api+"启动推流返回"+res);
        // The raw reply is parsed directly instead of through getFormat, so the debug flag has no
        // effect here. fastjson yields the code as an Integer, which is why equals(0) matches. For
        // example, {"code":0,"data":{}} returns true.
        Map<String ,Object> data = dataToMap(res);
        if (data.get("code").equals(0)){
            return true;
        }
        // For a non-zero code, the API message is printed and false is returned.
        System.out.println("启动推流提示信息："+data.get("message"));
        return false;

    }






    /********************************************直播接口****************************************************/
    /**
     * 启动无人机到rtmp流转换
     * @param sn
     * @param camera_inde
     * @return
     */
    public Map<String,Object> startConvertToRTMP(String sn,String camera_inde){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // The /manage endpoints authenticate only with X-Organization-Key and send no request id,
        // language or project header. Their replies still go through the same envelope parsing.
        String api = "/manage/api/v1.0/stream-converters";
        //获取无人机转换rtmp视频流
        String res = OkHttpUtils.builder()
                .url(DJ_HOST + api)
                .addHeader("X-Organization-Key", User_Token)
                .postJsonEntity(new LiveStreaming(sn, camera_inde))
                .sync();
        FormatEntity formatEntity = getFormat(res, api);
        Map<String, Object> data = new HashMap<>();
        if (formatEntity.code == 0)
            data = dataToMap(formatEntity.data);
        return data;
    }

    /**
     * 关闭rtmp流转换
     * @param converter_id 必传
     * @return
     */
    public Map<String,Object> closeConvertToRTMP(String converter_id){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // The converter id goes into the path, and the request uses HTTP DELETE.
        String api ="/manage/api/v1.0/stream-converters/" + converter_id;
        String res = OkHttpUtils.builder()
                .url(DJ_HOST + api)
                .addHeader("X-Organization-Key",User_Token)
                .del()
                .sync();
        FormatEntity formatEntity = getFormat(res,api);
        Map<String,Object> data = new HashMap<>();
        // A non-zero code returns an empty map rather than null.
        if (formatEntity.code == 0)data = dataToMap(formatEntity.data);
        return data;
    }

    /**
     * 列出相应无人机上执行的所有视频转换器
     * @param sn  channel 无人飞机的序列号
     * @return  converter_id
     */
    public Map<String,Object> getAllConverters(String sn){
        //请求标识符：uuid v4
        String reQid = getRequestId();
        // The serial number is appended to the query string without encoding.
        String api ="/manage/api/v1.0/stream-converters?channel="+sn;
        String res = OkHttpUtils.builder()
                .url(DJ_HOST+api)
                .addHeader("X-Organization-Key",User_Token)
                .get()
                .sync();
        FormatEntity formatEntity = getFormat(res,api);
        Map<String,Object> data = new HashMap<>();
        // As with the other /manage calls, the data map is returned as parsed, with no extraction
        // of converter ids.
        if (formatEntity.code == 0)data= dataToMap(formatEntity.data);
        return data;
    }


}
