/*
 * Describes a stream converter for one drone camera. The constructor takes the SN and camera index
 * and always attaches a Schema_Option holding a fixed RTMP URL, while the name and schema come
 * from field defaults. Schema_Option is a non-static inner class, so each instance is tied to an
 * enclosing LiveSteamConverter.
 */
package norberix.http.modulars.geomath.djrequestentities;

import norberix.http.utills.TimeUtill;

public class LiveSteamConverter {

    //转发器名称；
    private String converter_name = "G码流转发器"+ TimeUtill.nowUnix();

    //无人机SN码（必填  string）；
    private String sn;

    //载荷的挂点位置（必填  不同sn对应的有各个不同的值）；
    private  String camera_index;

    //Schema类型（必填  string）；
    private  String schema = "rtmp";

    //转发目标地址配置项。
    private Schema_Option schema_option;

    public LiveSteamConverter(String sn, String camera_index) {
        this.schema_option = new Schema_Option("rtmp://203.0.113.1:10035/live/dj001?sign=SIGN_PLACEHOLDER");
        this.sn = sn;
        this.camera_index = camera_index;
    }

    public String getConverter_name() {
        return converter_name;
    }

    public void setConverter_name(String converter_name) {
        this.converter_name = converter_name;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getCamera_index() {
        return camera_index;
    }

    public void setCamera_index(String camera_index) {
        this.camera_index = camera_index;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public Schema_Option getSchema_option() {
        return schema_option;
    }

    public void setSchema_option(Schema_Option schema_option) {
        this.schema_option = schema_option;
    }

    /**
     * Being non-static, it can only be built with an outer instance, as in converter.new
     * Schema_Option(url).
     */
    public final class Schema_Option
    {
        private String url;

        public Schema_Option(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
