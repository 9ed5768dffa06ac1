/*
 * Stands in for s1.j_2, the shipped build's ShapeAppearanceModel and its Builder in one: the four
 * corner sizes e, f, g, h (top left, top right, bottom right, bottom left; square by default).
 * e() gives a copy to edit and a() the finished copy.
 */
package s1;

public final class j_2 {

    public h_2 e = new h_2(0f);
    public h_2 f = new h_2(0f);
    public h_2 g = new h_2(0f);
    public h_2 h = new h_2(0f);

    public final j_2 e() {
        return copy();
    }

    public final j_2 a() {
        return copy();
    }

    private j_2 copy() {
        j_2 shape = new j_2();
        shape.e = this.e;
        shape.f = this.f;
        shape.g = this.g;
        shape.h = this.h;
        return shape;
    }
}
