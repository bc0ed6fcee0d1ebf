/*
 * Thin facade over HttpResponseMain: each method forwards to it, so handlers can write responses
 * without holding the main object.
 */
package norberix.http.apps.response;

import io.netty.channel.ChannelHandlerContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class HttpResponse {
    HttpResponseMain httpResponseMain;
    public HttpResponse(HttpResponseMain httpResponseMain){
        this.httpResponseMain = httpResponseMain;
    }
    /**
     * Writes length bytes of the file starting at offset start, then calls end; the other methods
     * here do not call end themselves.
     */
    public void resFilePrint(File file, long start, long length) {
        httpResponseMain.write(file, start, length);
        httpResponseMain.end();
    }
    public void resPrint(String res) throws UnsupportedEncodingException {
        httpResponseMain.printStr(res);
    }
    public void printStream(OutputStream outputStream) {
        httpResponseMain.printStream(outputStream);
    }
    public void printImage(BufferedImage image) {
        httpResponseMain.printImage(image);
    }
    public void printBytes(byte[] bytes) {
        httpResponseMain.printBytes(bytes);
    }
    /**
     * Exposes the Netty channel context for callers that need direct channel access.
     */
    public ChannelHandlerContext ctx() {
        return httpResponseMain.getContext();
    }
}
