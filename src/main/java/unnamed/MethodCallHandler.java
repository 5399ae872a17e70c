package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodInvocation call, Result2 result);
}
