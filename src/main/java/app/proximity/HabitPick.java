/*
 * Holds a habit result as lists of names and ids plus an order count, compared and hashed by all
 * three.
 */
package app.proximity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class HabitPick {
    public final List<String> names;
    public final int orders;
    public final List<String> ids;

    /**
     * The lists are stored as passed, not copied, so later changes to them show through this
     * object and its hashCode. The constructor takes ids second and orders last.
     */
    public HabitPick(ArrayList<String> names, ArrayList<String> ids, int orders) {
        this.names = names;
        this.ids = ids;
        this.orders = orders;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HabitPick)) {
            return false;
        }
        HabitPick habitPick = (HabitPick) obj;
        return Intrinsics.areEqual(this.names, habitPick.names) && Intrinsics.areEqual(this.ids, habitPick.ids) && this.orders == habitPick.orders;
    }

    public int hashCode() {
        return Integer.hashCode(this.orders) + ((this.ids.hashCode() + (this.names.hashCode() * 31)) * 31);
    }

    public String toString() {
        return "HabitPick(names=" + this.names + ", ids=" + this.ids + ", orders=" + this.orders + ')';
    }
}
