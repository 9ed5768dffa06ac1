/*
 * Stands in for Y0.a_2, the shipped build's Material R.styleable. t is the radial group's
 * styleable: one attr, the circle radius. Its shipped id is not known; 0x7f0302cb (beside the
 * group's style attr 0x7f0302cc) resolves to nothing here, like that one, so index 0 reads as unset.
 */
package Y0;

public final class a_2 {

    public static final int[] t = {2130903755};

    private a_2() {
    }
}
