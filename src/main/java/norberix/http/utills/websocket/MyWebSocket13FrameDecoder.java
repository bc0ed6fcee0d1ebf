package norberix.http.utills.websocket;

import io.netty.handler.codec.http.websocketx.WebSocket08FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketDecoderConfig;

/**
 * Decodes a web socket frame from wire protocol version 13 format. V13 is essentially the same as
 * V8.
 */
public class MyWebSocket13FrameDecoder extends WebSocket08FrameDecoder {


    /**
     * Adds no decoding of its own. Parsing is inherited, and this form fixes allowMaskMismatch to
     * false.
     */
    public MyWebSocket13FrameDecoder(boolean expectMaskedFrames, boolean allowExtensions,
                                     int maxFramePayloadLength) {
        this(expectMaskedFrames, allowExtensions, maxFramePayloadLength, false);
    }

    public MyWebSocket13FrameDecoder(boolean expectMaskedFrames, boolean allowExtensions,
                                     int maxFramePayloadLength, boolean allowMaskMismatch) {
        this(WebSocketDecoderConfig.newBuilder()
                .expectMaskedFrames(expectMaskedFrames)
                .allowExtensions(allowExtensions)
                .maxFramePayloadLength(maxFramePayloadLength)
                .allowMaskMismatch(allowMaskMismatch)
                .build());
    }

    /**
     * Every other constructor ends here, handing the built config to the parent decoder.
     */
    public MyWebSocket13FrameDecoder(WebSocketDecoderConfig decoderConfig) {
        super(decoderConfig);
    }
}
