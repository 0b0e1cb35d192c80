// Stand-in for the vendor's rectangle class, which is not served: x (a), y (b), width (c) and
// height (d), as the face screen reads them.
package zallenix.base;

public class Rect {
    public int a;
    public int b;
    public int c;
    public int d;

    public Rect(int a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
