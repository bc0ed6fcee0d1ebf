/*
 * Declares what a handler can do with one HTTP response: send a byte range of a file, a string, a
 * stream, an image or raw bytes, finish a streamed answer, and reach the Netty channel context.
 */
package norberix.http.apps.response;

import io.netty.channel.ChannelHandlerContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public interface HttpResponseMain {
    void write(File file, long start, long length);

    void end();

    void printStr(String str) throws UnsupportedEncodingException;

    void printStream(OutputStream outputStream);

    void printImage(BufferedImage image);

    void printBytes(byte[] bytes);

    ChannelHandlerContext getContext();
}
