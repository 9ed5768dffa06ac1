/*
 * Posts a win-back notification on the offers channel when invoked with no arguments, using the
 * context, user id, language and name captured at construction. Title and body each go through
 * BackgroundSyncKt.pickLocalized with three variants, and the name appears only in the title.
 */
package app.proximity;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MissYouNotification extends Lambda implements Function0 {
    public final Context $context;
    public final String $lang;
    public final String $name;
    public final long $userId;

    public MissYouNotification(Context context, long userId, String lang, String name) {
        super(0);
        this.$context = context;
        this.$userId = userId;
        this.$lang = lang;
        this.$name = name;
    }

    @Override
    public final Object invoke() {
        Context context = this.$context;
        // The id is the hashCode of "miss" plus the user id, so one user always maps to one id;
        // user 42, for example, hashes "miss42".
        BackgroundSyncKt.showNotification(context, "hb_offers_channel", ("miss" + this.$userId).hashCode(), BackgroundSyncKt.pickLocalized(this.$lang, "\ud83d\udc9b \u0627\u0634\u062a\u0642\u0646\u0627 \u0625\u0644\u064a\u0643 \u064a\u0627 " + this.$name, "\ud83d\udc9b Vous nous manquez " + this.$name, "\ud83d\udc9b We miss you, " + this.$name), BackgroundSyncKt.pickLocalized(this.$lang, "\u0645\u0631\u0651 \u0623\u0633\u0628\u0648\u0639 \u0639\u0644\u0649 \u0632\u064a\u0627\u0631\u062a\u0643 \u0627\u0644\u0623\u062e\u064a\u0631\u0629 \u2014 \u0642\u0647\u0648\u062a\u0643 \u0627\u0644\u0645\u0641\u0636\u0644\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631\u0643 \u0641\u064a CEDAR BEAN \u2615", "Cela fait une semaine \u2014 votre caf\u00e9 pr\u00e9f\u00e9r\u00e9 vous attend chez CEDAR BEAN \u2615", "It's been a week \u2014 your favorite coffee is waiting at CEDAR BEAN \u2615"), "customer-setup");
        return Unit.INSTANCE;
    }
}
