/*
 * Declares native card detection methods. They take an RGB int buffer, NV21 bytes or a path, and
 * return crops and crop sizes. The static block loads cvlibbase and then zcard.
 */
package zallenix.zcard;

public class zcardany  {
    //buffer: rgbbuffer
    //width, height: image width, height
    public native int detectBuffer(int[] buffer, int width, int height);

    public native int detectBufferNV21(byte[] buffer, int width, int height);

    public native int detect(String str);

    public native void create();

    public native void release();
    public native int[] crop(int opt);

    /**
     * This forwards to the private native NV21 crop with the same option.
     */
    public byte[] getCropNV21(int opt) {
        return n_cropNV21(opt);
    }
    private  native byte[] n_cropNV21(int opt);

    public native int getCropWidth();


    public native int getCropHeight();


    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("zcard");
    }

}
