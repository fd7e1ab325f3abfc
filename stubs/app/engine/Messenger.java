package app.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's binary messenger with its method channels. A caller playing
 * the Dart side sends method calls with {@link #callFromDart} and gets the reply; the calls that
 * native code makes toward Dart with {@link #invokeMethod} reach {@link #dartSide}.
 */
public final class Messenger {
    public interface CallHandler {
        void onMethodCall(String method, Object arguments, Reply reply);
    }

    public interface Reply {
        void success(Object result);

        void error(String code, String message, Object details);
    }

    public interface DartSide {
        void onMethodCall(String channel, String method, Object arguments);
    }

    private final Map<String, CallHandler> handlers = new HashMap<>();
    public DartSide dartSide;

    public void setMethodCallHandler(String channel, CallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void callFromDart(String channel, String method, Object arguments, Reply reply) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.error("unimplemented", "No handler on channel " + channel, null);
            return;
        }
        handler.onMethodCall(method, arguments, reply);
    }

    public void invokeMethod(String channel, String method, Object arguments) {
        if (dartSide != null) {
            dartSide.onMethodCall(channel, method, arguments);
        }
    }
}
