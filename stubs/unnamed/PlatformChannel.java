// Stand-in for the Flutter engine's method channel: not rebuilt, calls to the Dart side go to the log.
package unnamed;

import android.util.Log;

public final class PlatformChannel {
    public final String name;
    public MethodCallHandler handler;

    public interface MethodCallHandler {
        Object onMethodCall(String method, Object arguments);
    }

    public PlatformChannel(String name) {
        this.name = name;
    }

    public final void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /**
     * The callback is ignored and nothing reaches Dart, unlike Flutter's MethodChannel, which
     * delivers the call.
     */
    public final void invokeMethod(String method, Object arguments, Object callback) {
        Log.i(name, method + " " + arguments);
    }

    public final Object call(String method, Object arguments) {
        return handler.onMethodCall(method, arguments);
    }
}
