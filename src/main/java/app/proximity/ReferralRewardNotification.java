/*
 * Builds and posts a referral-reward notification when run as a no-argument Kotlin function.
 * invoke reads the captured context, counts, language, customer name and config. It passes three
 * variants of the title and three of the body to BackgroundSyncKt.pickLocalized, then hands the
 * chosen texts to BackgroundSyncKt.showNotification on the rewards channel.
 */
package app.proximity;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class ReferralRewardNotification extends Lambda implements Function0 {
    public final int $completedReferrals;
    public final Ref.ObjectRef $config;
    public final Context $context;
    public final String $lang;
    public final String $name;
    public final int $threshold;

    public ReferralRewardNotification(int completedReferrals, int threshold, Ref.ObjectRef config, Context context, String lang, String name) {
        // super(0) sets the lambda's arity, so invoke takes no arguments.
        super(0);
        this.$context = context;
        this.$completedReferrals = completedReferrals;
        this.$threshold = threshold;
        this.$lang = lang;
        this.$name = name;
        this.$config = config;
    }

    @Override
    public final Object invoke() {
        Context context = this.$context;
        // The notification id is the hashCode of "refrew" followed by both counts, so 3 completed
        // with threshold 5 hashes "refrew35" and the same pair always yields the same id.
        // config.element appears in every body variant and the name in every title variant.
        BackgroundSyncKt.showNotification(context, "hb_rewards_channel", ("refrew" + this.$completedReferrals + this.$threshold).hashCode(), BackgroundSyncKt.pickLocalized(this.$lang, "\ud83c\udf81 \u0645\u0643\u0627\u0641\u0623\u0629 \u062f\u0639\u0648\u0629 \u0627\u0644\u0623\u0635\u062f\u0642\u0627\u0621 \u062c\u0627\u0647\u0632\u0629 \u064a\u0627 " + this.$name + '!', "\ud83c\udf81 R\u00e9compense parrainage pr\u00eate " + this.$name + " !", "\ud83c\udf81 Your referral reward is ready, " + this.$name + '!'), BackgroundSyncKt.pickLocalized(this.$lang, "\u062f\u0639\u0648\u062a \u0623\u0635\u062f\u0642\u0627\u0621\u0643 \u0648\u0641\u062a\u062d\u062a " + this.$config.element + " \u0641\u064a CEDAR BEAN \u2014 \u0627\u0633\u062a\u062e\u062f\u0645\u0647\u0627 \u0641\u064a \u0637\u0644\u0628\u0643 \u0627\u0644\u0642\u0627\u062f\u0645 \ud83d\udc51", "Vous avez débloqué " + this.$config.element + " grâce à vos parrainages chez CEDAR BEAN \ud83d\udc51", "You unlocked " + this.$config.element + " by inviting friends to CEDAR BEAN — use it on your next order \ud83d\udc51"), "customer-setup");
        return Unit.INSTANCE;
    }
}
