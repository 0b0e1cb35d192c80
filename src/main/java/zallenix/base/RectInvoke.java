/*
 * Loads the cvlibbase native library and creates a native rectangle in the constructor; the set
 * and get natives take that handle.
 */
package zallenix.base;

public class RectInvoke {

    static {
        System.loadLibrary("cvlibbase");
    }

    private long nativeHandle;

    public RectInvoke() {
        nativeHandle = 0;
        nativeHandle = ncreateRect();
    }

    private static native void nsetRect(long nativeHandle, int leftTop, int[] rect);

    private static native int[] ngetRect(long nativeHandle);

    private static native long ncreateRect();

}
