package norberix.http.utills.websocket;

import io.netty.handler.codec.http.websocketx.WebSocket08FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketDecoderConfig;

/**
 * Decodes a web socket frame from wire protocol version 7 format.
 */
public class MyWebSocket07FrameDecoder extends WebSocket08FrameDecoder {

    /**
     * Creates a new WebSocketFrameDecoder with the specified maximum frame allowed.
     *
     * @param maxFramePayloadLength maximum length of a frame's payload. Setting this to an
     *                              appropriate value for you application helps check for denial
     *                              of services attacks.
     */
    public MyWebSocket07FrameDecoder( boolean expectMaskedFrames, boolean allowExtensions,
                                      int maxFramePayloadLength) {
        // Adds no decoding of its own. All frame parsing is inherited, and this constructor leaves
        // allowMaskMismatch at the builder default.
        this(WebSocketDecoderConfig.newBuilder()
                .expectMaskedFrames(expectMaskedFrames)
                .allowExtensions(allowExtensions)
                .maxFramePayloadLength(maxFramePayloadLength).build());
    }

    /**
     * Same as above, but allowMaskMismatch is passed through to the config.
     */
    public MyWebSocket07FrameDecoder(
            boolean expectMaskedFrames, boolean allowExtensions, int maxFramePayloadLength,
            boolean allowMaskMismatch) {
        this(WebSocketDecoderConfig.newBuilder()
                .expectMaskedFrames(expectMaskedFrames)
                .allowExtensions(allowExtensions)
                .maxFramePayloadLength(maxFramePayloadLength)
                .allowMaskMismatch(allowMaskMismatch)
                .build());
    }

    /**
     * All other constructors funnel their settings through this one into the inherited decoder.
     */
    public MyWebSocket07FrameDecoder(WebSocketDecoderConfig decoderConfig) {
        super(decoderConfig);
    }
}
