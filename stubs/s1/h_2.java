/*
 * Stands in for s1.h_2, the shipped build's RelativeCornerSize: a corner size given as a fraction
 * a of the shape's shorter side.
 */
package s1;

public final class h_2 {

    public final float a;

    public h_2(float fraction) {
        this.a = fraction;
    }
}
