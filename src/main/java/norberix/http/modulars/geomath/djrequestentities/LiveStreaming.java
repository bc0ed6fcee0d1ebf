/*
 * Builds a live-streaming setup for one drone camera. The constructor takes only the SN and camera
 * and fills every other field with fixed values, including a converter name stamped with
 * TimeUtill.nowUnix(). The push URL is stored twice, as rtmp_url and inside a Bypass_Option. The
 * two copies are independent, so setRtmp_url does not change the URL held by bypass_option.
 */
package norberix.http.modulars.geomath.djrequestentities;

import norberix.http.utills.TimeUtill;

public class LiveStreaming {
    //区域
    private  String region;

    private String converter_name;

    //无人机SN码；
    private String sn;
    //载荷的挂点位置（必填  不同sn对应的有各个不同的值）；
    private String camera;

    //视频流清晰度；
    private String video;

    //播主观看协议无操作超时时间，单位s；
    private  int idle_timeout;

    //视频清晰度；
    private int video_quality;

    //直播的推流地址；
    private String rtmp_url;

    /**
     * Every field except sn and camera gets a fixed value here, so callers can change those only
     * through setters afterwards; two objects built at the same nowUnix() value share a converter
     * name.
     */
    public LiveStreaming(String sn, String camera) {
        this.region = "cn";
        this.converter_name = "G码流转发"+ TimeUtill.nowUnix();
        this.sn = sn;
        this.camera = camera;
        this.video = "normal-0";
        this.idle_timeout = 500;
        this.video_quality = 0;
        this.rtmp_url = "rtmp://203.0.113.1:10035/live/dj001?sign=SIGN_PLACEHOLDER";
        this.bypass_option = new Bypass_Option("rtmp://203.0.113.1:10035/live/dj001?sign=SIGN_PLACEHOLDER");
    }

    //直播的推流地址
    private Bypass_Option bypass_option;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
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

    public String getCamera() {
        return camera;
    }

    public void setCamera(String camera) {
        this.camera = camera;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public int getIdle_timeout() {
        return idle_timeout;
    }

    public void setIdle_timeout(int idle_timeout) {
        this.idle_timeout = idle_timeout;
    }

    public int getVideo_quality() {
        return video_quality;
    }

    public void setVideo_quality(int video_quality) {
        this.video_quality = video_quality;
    }

    public String getRtmp_url() {
        return rtmp_url;
    }

    public void setRtmp_url(String rtmp_url) {
        this.rtmp_url = rtmp_url;
    }

    public Bypass_Option getBypass_option() {
        return bypass_option;
    }

    public void setBypass_option(Bypass_Option bypass_option) {
        this.bypass_option = bypass_option;
    }

    /**
     * Package-private and non-static, so it can be named only within this package and each
     * instance belongs to an enclosing LiveStreaming.
     */
    final class Bypass_Option {
        //直播的推流地址
        private String url;

        public Bypass_Option(String url) {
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
