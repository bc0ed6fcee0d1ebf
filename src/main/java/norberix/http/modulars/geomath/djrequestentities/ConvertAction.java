/*
 * Holds one boolean, auto_push_stream, which the constructor sets and the setter and getter change
 * or read; there is no no-argument constructor.
 */
package norberix.http.modulars.geomath.djrequestentities;

public class ConvertAction {

    /*
    * auto_push_stream；Boolean；true - 未/不连接转发，未/不接入直播时将销毁推流通道
    false - 未/不连接转发，未/不接入直播时将保持通道持续可用
    * */
    boolean auto_push_stream;

    public ConvertAction(boolean auto_push_stream) {
        this.auto_push_stream = auto_push_stream;
    }

    public boolean isAuto_push_stream() {
        return auto_push_stream;
    }

    public void setAuto_push_stream(boolean auto_push_stream) {
        this.auto_push_stream = auto_push_stream;
    }
}
