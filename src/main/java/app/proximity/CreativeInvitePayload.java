/*
 * Holds the nine texts of one invite as an immutable value: title, body, bonus hook, distance
 * label, two badges and three button labels. Equality, hashing and toString work field by field.
 * copy$default makes a new instance that always takes the new texts, keeps the distance label and
 * buttons, and chooses each badge by a bit mask.
 */
package app.proximity;

import kotlin.jvm.internal.Intrinsics;

public final class CreativeInvitePayload {
    public final String body;
    public final String bonusHook;
    public final String bookBtn;
    public final String distLabel;
    public final String laterBtn;
    public final String orderBtn;
    public final String radarBadge;
    public final String title;
    public final String vipBadge;

    /**
     * Only the first six texts are checked for null here; the three button labels are stored
     * unchecked, though copy$default rejects a null button label.
     */
    public CreativeInvitePayload(String title, String body, String bonusHook, String distLabel, String radarBadge, String vipBadge, String orderBtn, String bookBtn, String laterBtn) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(bonusHook, "bonusHook");
        Intrinsics.checkNotNullParameter(distLabel, "distLabel");
        Intrinsics.checkNotNullParameter(radarBadge, "radarBadge");
        Intrinsics.checkNotNullParameter(vipBadge, "vipBadge");
        this.title = title;
        this.body = body;
        this.bonusHook = bonusHook;
        this.distLabel = distLabel;
        this.radarBadge = radarBadge;
        this.vipBadge = vipBadge;
        this.orderBtn = orderBtn;
        this.bookBtn = bookBtn;
        this.laterBtn = laterBtn;
    }

    /**
     * The mask selects which badge arguments to ignore. Bit 16 keeps the current radarBadge and
     * bit 32 the current vipBadge, so mask 48 keeps both and mask 0 takes both passed values.
     * Other bits have no effect here.
     */
    public static CreativeInvitePayload copy$default(CreativeInvitePayload payload, String title, String body, String bonusHook, String radarBadge, String vipBadge, int mask) {
        // Only the badges fall back to the current values; the texts are always replaced
        String newRadarBadge = (mask & 16) != 0 ? payload.radarBadge : radarBadge;
        String newVipBadge = (mask & 32) != 0 ? payload.vipBadge : vipBadge;
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(bonusHook, "bonusHook");
        // distLabel and the three button labels never come from arguments, so a copy always
        // carries the source payload's values for them.
        String distLabel = payload.distLabel;
        Intrinsics.checkNotNullParameter(distLabel, "distLabel");
        Intrinsics.checkNotNullParameter(newRadarBadge, "radarBadge");
        Intrinsics.checkNotNullParameter(newVipBadge, "vipBadge");
        String orderBtn = payload.orderBtn;
        Intrinsics.checkNotNullParameter(orderBtn, "orderBtn");
        String bookBtn = payload.bookBtn;
        Intrinsics.checkNotNullParameter(bookBtn, "bookBtn");
        String laterBtn = payload.laterBtn;
        Intrinsics.checkNotNullParameter(laterBtn, "laterBtn");
        return new CreativeInvitePayload(title, body, bonusHook, distLabel, newRadarBadge, newVipBadge, orderBtn, bookBtn, laterBtn);
    }

    /**
     * Two payloads are equal when all nine fields match under Intrinsics.areEqual, which also
     * counts two nulls as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CreativeInvitePayload)) {
            return false;
        }
        CreativeInvitePayload creativeInvitePayload = (CreativeInvitePayload) obj;
        return Intrinsics.areEqual(this.title, creativeInvitePayload.title) && Intrinsics.areEqual(this.body, creativeInvitePayload.body) && Intrinsics.areEqual(this.bonusHook, creativeInvitePayload.bonusHook) && Intrinsics.areEqual(this.distLabel, creativeInvitePayload.distLabel) && Intrinsics.areEqual(this.radarBadge, creativeInvitePayload.radarBadge) && Intrinsics.areEqual(this.vipBadge, creativeInvitePayload.vipBadge) && Intrinsics.areEqual(this.orderBtn, creativeInvitePayload.orderBtn) && Intrinsics.areEqual(this.bookBtn, creativeInvitePayload.bookBtn) && Intrinsics.areEqual(this.laterBtn, creativeInvitePayload.laterBtn);
    }

    /**
     * Starts from title.hashCode() times 31 and feeds the other fields in declaration order, each
     * added and the sum times 31, adding laterBtn last. Keep this method and equals over the same
     * nine fields.
     */
    public int hashCode() {
        return this.laterBtn.hashCode() + (((((((((this.title.hashCode() * 31) + this.body.hashCode()) * 31 + this.bonusHook.hashCode()) * 31 + this.distLabel.hashCode()) * 31 + this.radarBadge.hashCode()) * 31 + this.vipBadge.hashCode()) * 31 + this.orderBtn.hashCode()) * 31 + this.bookBtn.hashCode()) * 31);
    }

    /**
     * Lists every field in declaration order, ending with the closing parenthesis.
     */
    public String toString() {
        StringBuilder n = new StringBuilder("CreativeInvitePayload(title=");
        n.append(this.title);
        n.append(", body=");
        n.append(this.body);
        n.append(", bonusHook=");
        n.append(this.bonusHook);
        n.append(", distLabel=");
        n.append(this.distLabel);
        n.append(", radarBadge=");
        n.append(this.radarBadge);
        n.append(", vipBadge=");
        n.append(this.vipBadge);
        n.append(", orderBtn=");
        n.append(this.orderBtn);
        n.append(", bookBtn=");
        n.append(this.bookBtn);
        n.append(", laterBtn=");
        n.append(this.laterBtn);
        n.append(")");
        return n.toString();
    }
}
