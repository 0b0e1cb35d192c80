/*
 * Wraps a native passport detector. The static block loads cvlibbase and then zpassport. A load
 * failure is only logged, so a later native call would throw UnsatisfiedLinkError. The constructor
 * creates a native passport object and stores its handle; every other native method takes that
 * handle as its first argument.
 */
package zallenix.zcard;

import com.norrilin.mobilesdk.util.Utils;

public class ZPassport {

    static {
        try {
            System.loadLibrary("cvlibbase");
            System.loadLibrary("zpassport");
        } catch (UnsatisfiedLinkError e) {
            // The error is logged and not rethrown, so class loading still succeeds.
            Utils.appendLog("ZPassport", "ZPassport: " + e);
        }
    }

    private long nativeHandle;

    public ZPassport() {
        nativeHandle = 0;
        // The handle stays 0 until the native create call returns.
        nativeHandle = ncreatePassport();
    }

    protected native void ndestroyPassport(long nativeHandle);

     protected native long ncreatePassport();

    protected native boolean nflagInitPassport(long nativeHandle);

    protected native boolean ninitPassport(long nativeHandle, int width, int height, double ratio, int side);

    protected native void ngetSearchRegionPassport(long nativeHandle, long handle);

    protected native void ngetMRZRegionPassport(long nativeHandle, long handle);

    protected native boolean nisTouchedLeftPassport(long nativeHandle);

    protected native boolean nisTouchedUpPassport(long nativeHandle);

    protected native boolean nisTouchedRightPassport(long nativeHandle);

    protected native boolean nisTouchedDownPassport(long nativeHandle);

    protected native boolean ndetectPassport(long nativeHandle, byte[] data);

    protected native boolean nisUsefulPassport(long nativeHandle);

    protected native int[] ncropPassport(long nativeHandle, byte[] data, int mrz);

    protected native int ngetCropWidth(long nativeHandle);

    protected native int ngetCropHeight(long nativeHandle);
}
