/*
 * Declares native passport detection methods that take an extra flag argument, plus crop and
 * crop-size calls. The static block loads cvlibbase and then zcard.
 */
package zallenix.zcard;

public class zpassportany {
    public native void create();
    public native void release();

    //buffer: rgbbuffer
    //width, height: image width, height
    public native int detect(int[] buffer, int width, int height, int flag);

    public native int detectFromFile(String filename, int flag);

    public native int detectBufferNV21(byte[] buffer, int width, int height, int flag);

    public native int[] crop();

    /**
     * This forwards to the private native NV21 crop.
     */
    public byte[] getCropNV21() {
        return n_cropNV21();
    }

    public native int getCropWidth();

    public native int getCropHeight();

    private native byte[] n_cropNV21();

    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("zcard");
    }

}
