/*
 * Carries four stream request values, all set together by the only constructor and each
 * replaceable through its setter; nothing is validated or defaulted.
 */
package norberix.http.modulars.geomath.djrequestentities;

public class LiveStreamRequest {
    //无人机SN码；
    private String sn;
    //载荷的挂点位置（必填  不同sn对应的有各个不同的值）；
    private  String camera_index;
    //视频及协议过期时间；
    private  int video_expire;
    //视频流清晰度；
    private  String video_quality;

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

    /**
     * Primitive int, so it is never null; it holds whatever the constructor or setter gave, 0
     * included.
     */
    public int getVideo_expire() {
        return video_expire;
    }

    public void setVideo_expire(int video_expire) {
        this.video_expire = video_expire;
    }

    public String getVideo_quality() {
        return video_quality;
    }

    public void setVideo_quality(String video_quality) {
        this.video_quality = video_quality;
    }

    /**
     * Stores the arguments exactly as passed, so a null sn or camera_index stays null.
     */
    public LiveStreamRequest(String sn, String camera_index, int video_expire, String video_quality) {
        this.sn = sn;
        this.camera_index = camera_index;
        this.video_expire = video_expire;
        this.video_quality = video_quality;
    }
}
