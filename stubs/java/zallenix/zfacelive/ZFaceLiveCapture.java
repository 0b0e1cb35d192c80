// Stand-in for the vendor's face-liveness engine, which is not served. It is no face detector:
// the face is the bounding box of the frame's bright pixels, and it counts as live once that box
// has held still over a few frames.
package zallenix.zfacelive;

import com.norrilin.mobilesdk.detect.ImageProcessing;

import zallenix.base.Rect;

public class ZFaceLiveCapture {

    private static final int BRIGHT_LUMA = 200;
    private static final int STILL_FRAMES = 3;
    private static final int STILL_TOLERANCE = 4;
    /**
     * Smallest face side, as a share of the frame's shorter side in percent.
     */
    private static final int MIN_FACE_PERCENT = 10;

    private int width;
    private int height;
    private int rotateMode;
    private Rect face = new Rect(0, 0, 0, 0);
    private int stillFrames = 0;
    private int[] liveImage;

    /**
     * Sets the size of the frames that process will get.
     */
    public void a(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRotateMode(int rotateMode) {
        this.rotateMode = rotateMode;
    }

    /**
     * Finds the face in an NV21 frame; true when it has held still long enough to count as live.
     */
    public boolean process(byte[] nv21, int format) {
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((nv21[y * width + x] & 0xff) >= BRIGHT_LUMA) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        int minSide = Math.min(width, height) * MIN_FACE_PERCENT / 100;
        if (right < 0 || right - left + 1 < minSide || bottom - top + 1 < minSide) {
            face = new Rect(0, 0, 0, 0);
            stillFrames = 0;
            return false;
        }
        Rect found = new Rect(left, top, right - left + 1, bottom - top + 1);
        boolean still = Math.abs(found.a - face.a) <= STILL_TOLERANCE && Math.abs(found.b - face.b) <= STILL_TOLERANCE
                && Math.abs(found.c - face.c) <= STILL_TOLERANCE && Math.abs(found.d - face.d) <= STILL_TOLERANCE;
        stillFrames = still ? stillFrames + 1 : 0;
        face = found;
        if (stillFrames < STILL_FRAMES) {
            return false;
        }
        liveImage = turn(toArgb(nv21));
        return true;
    }

    /**
     * The face found in the last frame; all zero when there was none.
     */
    public Rect a() {
        return face;
    }

    /**
     * Starts the next capture; the live image already taken stays for getImage.
     */
    public void init() {
        face = new Rect(0, 0, 0, 0);
        stillFrames = 0;
    }

    /**
     * ARGB pixels of the live frame, turned by the rotate mode: 1 by 270 degrees, 2 by 90, 3 by
     * 180, 0 not at all.
     */
    public int[] getImage() {
        return liveImage;
    }

    public void release() {
        liveImage = null;
    }

    private int[] toArgb(byte[] nv21) {
        int[] argb = new int[width * height];
        ImageProcessing.convertNV21BytesToBMP(nv21, width, height).getPixels(argb, 0, width, 0, 0, width, height);
        return argb;
    }

    private int[] turn(int[] argb) {
        if (rotateMode == 0) {
            return argb;
        }
        int[] out = new int[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                if (rotateMode == 3) {
                    out[(height - 1 - y) * width + (width - 1 - x)] = pixel;
                } else if (rotateMode == 2) {
                    // 90 degrees clockwise: the turned image is height wide.
                    out[x * height + (height - 1 - y)] = pixel;
                } else {
                    // 270 degrees clockwise.
                    out[(width - 1 - x) * height + y] = pixel;
                }
            }
        }
        return out;
    }
}
