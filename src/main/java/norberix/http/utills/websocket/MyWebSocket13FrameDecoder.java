package norberix.http.utills.websocket;

/**
 * Decodes a web socket frame from wire protocol version 13 format. V13 is essentially the same as
 * V8.
 */
public class MyWebSocket13FrameDecoder extends MyWebSocket08FrameDecoder {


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
        this(MyWebSocketDecoderConfig.newBuilder()
                .expectMaskedFrames(expectMaskedFrames)
                .allowExtensions(allowExtensions)
                .maxFramePayloadLength(maxFramePayloadLength)
                .allowMaskMismatch(allowMaskMismatch)
                .build());
    }

    /**
     * Every other constructor ends here, handing the built config to the parent decoder.
     */
    public MyWebSocket13FrameDecoder(MyWebSocketDecoderConfig decoderConfig) {
        super(decoderConfig);
    }
}
