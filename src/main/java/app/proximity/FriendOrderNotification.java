/*
 * Posts a notification, when invoked with no arguments, saying an invited friend completed an
 * order. It shows the points from reward.element and how many more friends are needed for
 * config.element. Every value is captured in the constructor. invoke derives the remaining count
 * from rules.element and the friend count, passes title and body variants through
 * BackgroundSyncKt.pickLocalized and posts them on the rewards channel.
 */
package app.proximity;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class FriendOrderNotification extends Lambda implements Function0 {
    public final Ref.ObjectRef $config;
    public final Context $context;
    public final int $currentFriendCount;
    public final String $lang;
    public final String $name;
    public final Ref.IntRef $reward;
    public final Ref.IntRef $rules;

    public FriendOrderNotification(Ref.IntRef rules, int currentFriendCount, Context context, String lang, String name, Ref.IntRef reward, Ref.ObjectRef config) {
        super(0);
        this.$rules = rules;
        this.$currentFriendCount = currentFriendCount;
        this.$context = context;
        this.$lang = lang;
        this.$name = name;
        this.$reward = reward;
        this.$config = config;
    }

    @Override
    public final Object invoke() {
        // rules.element is the step size and must not be zero, or the modulo below throws
        // ArithmeticException. With step 5, a count of 7 leaves 3, and a count of 10 leaves 5
        // rather than 0, since an exact multiple starts a full new step.
        int step = this.$rules.element;
        int count = this.$currentFriendCount;
        // Friends still needed to reach the next reward threshold
        int remaining = step - (count % step);
        Context context = this.$context;
        // The id hashes "refcnt" plus the count alone, so equal counts share one id whatever the
        // other values are.
        BackgroundSyncKt.showNotification(context, "hb_rewards_channel", ("refcnt" + count).hashCode(), BackgroundSyncKt.pickLocalized(this.$lang, "\ud83e\udd1d \u0635\u062f\u064a\u0642\u0643 \u0623\u0643\u0645\u0644 \u0637\u0644\u0628\u0647 \u0627\u0644\u0623\u0648\u0644 \u2014 \u0632\u0627\u062f \u0639\u062f\u0627\u062f \u062f\u0639\u0648\u0627\u062a\u0643!", "\ud83e\udd1d Votre ami a termin\u00e9 sa 1\u00e8re commande !", "\ud83e\udd1d Your invited friend completed an order!"), BackgroundSyncKt.pickLocalized(this.$lang, "\u0645\u0628\u0631\u0648\u0643 \u064a\u0627 " + this.$name + "! \u062d\u0635\u0644\u062a \u0639\u0644\u0649 +" + this.$reward.element + " \u0646\u0642\u0637\u0629 \u2022 \u0645\u062a\u0628\u0642\u064a " + remaining + " \u0623\u0635\u062f\u0642\u0627\u0621 \u0644\u0641\u062a\u062d " + this.$config.element + " \ud83d\udc51", "Bravo " + this.$name + " ! +" + this.$reward.element + " pts gagn\u00e9s \u2022 encore " + remaining + " ami(s) pour " + this.$config.element + " \ud83d\udc51", "Congrats " + this.$name + "! +" + this.$reward.element + " pts earned \u2022 " + remaining + " more friend(s) to unlock " + this.$config.element + " \ud83d\udc51"), "customer-setup");
        return Unit.INSTANCE;
    }
}
