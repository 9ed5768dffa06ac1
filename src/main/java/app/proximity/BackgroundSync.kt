/*
 * Runs the app's background notification pass. It downloads JSON nodes from a realtime-database
 * root over HTTP and turns them into offer, loyalty, referral, customer-of-the-month, birthday,
 * win-back and order-ready notifications, and it also stores the customer's order habits and the
 * remote proximity settings. runBackgroundSync is the main entry: it refreshes the proximity
 * config, stops when notifications are off or, unless forced, during quiet hours, then runs the
 * offer pass and, with a stored phone, the customer passes, which match records by the last eight
 * digits of a phone number. The notifiers deduplicate through one ordered tag set in the
 * hb_bg_notif_prefs preferences: loadSentSet reads it, each pass adds to it in memory, and
 * saveSentSet writes it back trimmed. The shared lock guards the isSyncing flag and all of
 * notifyOffers, and productsJson caches the last catalog for checkOffers.
 */
package app.proximity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.peltefen.cafe.BackgroundSyncWorker
import com.peltefen.cafe.MainActivity
import com.peltefen.cafe.ProximityBackgroundService
import com.peltefen.cafe.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// Data classes
// ─────────────────────────────────────────────────────────────────────────────

/** An active offer, keyed/serialized for comparison and display. */
private data class OfferItem(val key: String, val itemId: String, val itemName: String, val price: Double, val offer: Double)

// ─────────────────────────────────────────────────────────────────────────────
// Loyalty, referral, customer-of-the-month, order and offer notifications.
// ─────────────────────────────────────────────────────────────────────────────

@JvmField
val lock = Any()

// Latest fetched product catalog.
@Volatile
@JvmField
var productsJson: String? = null

// Earliest upcoming offer start time, or 0 when none is pending.
@Volatile @JvmField var nextOfferChangeMs: Long = 0L

/**
 * Set while runBackgroundSync runs, so an overlapping call returns 0 at once. It is checked and
 * set under lock and cleared in that function's finally block.
 */
@Volatile
@JvmField
var isSyncing = false

/**
 * "fr" and "en" pick their own strings. Any other value, including an empty one, falls back to the
 * Arabic text.
 */
fun pickLocalized(lang: String, ar: String, fr: String, en: String): String = when (lang) { "fr" -> fr; "en" -> en; else -> ar }

/**
 * Notifies the customer about each of their unredeemed, unexpired customer-of-the-month awards
 * that has not been notified before, and returns how many notifications it posted. A failed
 * download of cotmAwards.json returns 0 before any preferences are read.
 */
@Throws(IOException::class)
fun notifyCustomerOfMonth(context: Context, root: String, settings: ProximityProfile, lang: String): Int {
    val awardsText = downloadText("$root/cotmAwards.json") ?: return 0
    // Phones are compared on their last eight digits only, so prefixes and spacing don't matter:
    // "+99 12 34 56 78" and "12345678" both give 12345678. With no stored digits nothing can
    // match, so the function stops.
    val phone8 = settings.customerPhone.filter { it.isDigit() }.takeLast(8)
    if (phone8.isEmpty()) return 0
    val now = System.currentTimeMillis()
    val prefs = context.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE)
    val sent = loadSentSet(prefs)
    var count = 0

    // parseObjectList accepts the awards node either as an array or as an object keyed by id, so
    // both layouts are walked the same way.
    for (award in parseObjectList(awardsText)) {
        if (award.optString("phone").filter { it.isDigit() }.takeLast(8) != phone8) continue
        // Already redeemed awards are skipped.
        if (!award.optString("redeemedAt").isBlank()) continue
        val validUntil = award.optLong("validUntil", 0L)
        // A validUntil of 0, or none at all, means no expiry. Only a positive time already in the
        // past drops the award.
        if (validUntil >= 1L && validUntil < now) continue
        // The tag prefers the award id and falls back to its code. Awards with neither share the
        // bare "cotm:" tag.
        val tag = "cotm:" + award.optString("id", award.optString("code"))
        if (sent.contains(tag)) continue
        val code = award.optString("code")
        // The tag's hash becomes the notification id, which showNotification reduces to its low 16
        // bits. "customer-setup" is handed on as the view extra for MainActivity.
        showNotification(
            context, CHANNEL_REWARDS, tag.hashCode(),
            pickLocalized(lang, "👑 مبروك! أنت عميل الشهر في SUNRISE ROAST", "👑 Bravo ! Vous êtes Client du Mois !", "👑 Congrats! Customer of the Month!"),
            pickLocalized(
                lang,
                "فزت بجائزة عميل الشهر! رمز قسيمتك الحصرية: ${code} — استخدمها في طلبك القادم 🎁",
                "Vous avez gagné le titre Client du Mois ! Code : ${code} 🎁",
                "You won Customer of the Month! Exclusive coupon code: ${code} 🎁",
            ),
            "customer-setup",
        )
        // Marking the tag in memory right after showing keeps a second award with the same tag in
        // this list from firing again.
        sent.add(tag)
        count++
    }
    // Preferences are written only when something was shown, so a run that sends nothing leaves
    // the stored set untouched.
    if (count > 0) saveSentSet(prefs, sent)
    return count
}

/**
 * Sends the customer's loyalty, birthday, referral and win-back notifications from
 * loyaltyCustomers.json and returns how many fired. Each kind is deduplicated by its own tag in
 * the shared sent set.
 */
@Throws(IOException::class)
fun notifyLoyalty(context: Context, root: String, settings: ProximityProfile, lang: String): Int {
    // The loyalty config is optional. A missing, "null" or malformed document keeps the 5-stamp
    // target and the generic reward label. A config with enabled set to false returns 0 before any
    // notification here, birthday, referral and win-back ones included.
    val cfgText = downloadText("$root/loyaltyConfig.json")
    var rewardLabel = pickLocalized(lang, "مكافأتك الذهبية", "votre récompense or", "your golden reward")
    var targetOrders = 5
    if (cfgText != null && cfgText != "null") {
        try {
            val cfg = org.json.JSONObject(cfgText)
            if (!cfg.optBoolean("enabled", true)) return 0
            // A target of 0 or below is raised to 1. For example, targetOrders -3 becomes 1, so a
            // single stamp earns the reward.
            targetOrders = max(1, cfg.optInt("targetOrders", 5))
            val discountValue = cfg.optDouble("discountValue", 0.0)
            // The label shows discountValue through formatNumber: discount_percent with 10.0 gives
            // "10% off" in English. Any other rewardType reads as a free item.
            rewardLabel = when (cfg.optString("rewardType")) {
                "discount_percent" -> pickLocalized(lang, "خصم ${formatNumber(discountValue)}%", "-${formatNumber(discountValue)}%", "${formatNumber(discountValue)}% off")
                "discount_fixed" -> pickLocalized(lang, "خصم ${formatNumber(discountValue)} د.ت", "-${formatNumber(discountValue)} TND", "${formatNumber(discountValue)} TND off")
                else -> pickLocalized(lang, "منتج مجاني", "produit offert", "a free item")
            }
        } catch (_: Exception) { }
    }

    // A missing customers list stops here, after the loyalty config has already been fetched.
    val customersText = downloadText("$root/loyaltyCustomers.json") ?: return 0
    val phone8 = settings.customerPhone.filter { it.isDigit() }.takeLast(8)
    if (phone8.isEmpty()) return 0
    // Only the first customer whose phone ends in the same eight digits is used. With no match,
    // nothing is sent.
    val customer = parseObjectList(customersText).firstOrNull {
        it.optString("phone").filter(Char::isDigit).takeLast(8) == phone8
    } ?: return 0

    val customerName = customer.optString("name").ifBlank {
        pickLocalized(lang, "عميلنا الكريم", "cher client", "dear guest")
    }
    val stamps = customer.optInt("stamps", 0)
    val redeemed = customer.optInt("rewardsRedeemed", 0)
    val prefs = context.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE)
    val sent = loadSentSet(prefs)
    // Passed to notifyOnce, which increments it for each notification it actually shows.
    val count = Ref.IntRef()

    // At most one of the reward and near-reward notices fires per run. Their tags include
    // rewardsRedeemed, so once a redemption raises that count the next cycle gets fresh tags. For
    // example, target 5 with 4 stamps and 1 redemption gives the tag near:<phone>:1.
    when {
        stamps >= targetOrders -> notifyOnce(sent, count, "reward:$phone8:$redeemed") {
            showNotification(
                context, CHANNEL_REWARDS, ("reward:$redeemed").hashCode(),
                pickLocalized(lang, "🎉 مبرووك ${customerName}! جت مكافأتك الذهبية", "🎉 Bravo ${customerName}, votre récompense or est arrivée !", "🎉 ${customerName}, your golden reward is ready!"),
                pickLocalized(lang, "دخلت كارت وفاء SUNRISE ROAST برشة مرات، وبدينا مكافأتك: ${rewardLabel}. نستناو بش تفرح بيها المرة الجاية معانا.", "Vous avez validé assez d'achats pour cette carte de fidélité, et votre récompense vous attend : ${rewardLabel}. Au plaisir de la savourer auprès de nous.", "You completed our loyalty stamps. Your reward is ${rewardLabel}. See you soon for your next cafe moment."),
                "customer-setup",
            )
        }
        // The targetOrders > 1 guard keeps a 1-stamp target from announcing "one more purchase" at
        // zero stamps.
        stamps == targetOrders - 1 && targetOrders > 1 -> notifyOnce(sent, count, "near:$phone8:$redeemed") {
            showNotification(
                context, CHANNEL_REWARDS, ("near:$redeemed").hashCode(),
                pickLocalized(lang, "🥳 باقي نقطة وحدة تكمل مكافأتك فـ SUNRISE ROAST", "🥳 Plus qu'un achat et votre récompense sera prête", "🥳 One more purchase completes your reward"),
                pickLocalized(lang, "طلبك الجاي بش يخلي كارتك تكمل، عندك مكافأة جاهزة في الطلب الجور يا ${customerName}.", "Votre prochain achat complète votre carte SUNRISE ROAST, ${customerName}, et votre récompense est presque prête.", "Your next stamp will complete your club card, ${customerName}, and your reward is almost ready."),
                "customer-setup",
            )
        }
    }

    val birthDate = customer.optString("birthDate")
    val today = java.util.Calendar.getInstance()
    // Calendar months are zero-based, hence the +1. The result is MM-dd with US digits, which
    // matches characters 5 to 9 of a yyyy-MM-dd birthDate.
    val todayMD = "%02d-%02d".format(java.util.Locale.US, today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.DAY_OF_MONTH))
    // Birth dates shorter than ten characters are ignored. Only month and day are compared, so the
    // birth year never matters.
    if (birthDate.length >= 10 && birthDate.substring(5, 10) == todayMD) {
        val year = today.get(java.util.Calendar.YEAR)
        // The tag carries the current year, so the greeting fires at most once a year even when
        // several syncs run that day.
        notifyOnce(sent, count, "bday:$phone8:$year") {
            showNotification(
                context, CHANNEL_REWARDS, "bday:$year".hashCode(),
                pickLocalized(lang, "💖 Joyeux anniversaire ${customerName} !", "💖 Joyeux anniversaire ${customerName} !", "💖 Happy birthday ${customerName}!"),
                pickLocalized(lang, "المجلة اللي شريكتكم وإحنا موجودين لصنعكم وإحت ولادتك هدية مفاجأة بتنتظرك !. تعالى شوفها فـ SUNRISE ROAST.", "L'équipe SUNRISE ROAST vous souhaite un Joyeux Anniversaire ! Votre cadeau est prêt en caisse.", "Happy birthday ${customerName}. We hope this year brings great moments."),
                "customer-setup",
            )
        }
    }

    val referralsCount = customer.optInt("referralsCount", 0)
    val availableRewards = customer.optInt("referralRewardsAvailable", 0)
    val redeemedRewards = customer.optInt("referralRewardsRedeemed", 0)
    // The referral config is downloaded only for customers who have referrals or waiting rewards.
    // Any failure keeps the defaults of 3 referrals and 25 points.
    if (referralsCount > 0 || availableRewards > 0) {
        var targetReferrals = 3
        var pointsPerReferral = 25
        var referralRewardLabel = pickLocalized(lang, "مكافأة دعوة الأصدقاء", "votre récompense parrainage", "your referral reward")
        try {
            val cfgText = downloadText("$root/referralConfig.json")
            if (cfgText != null && cfgText != "null") {
                val cfg = org.json.JSONObject(cfgText)
                // Whatever the config holds, the target stays at 1 or more and the points at 0 or
                // more.
                targetReferrals = cfg.optInt("targetReferrals", 3).coerceAtLeast(1)
                pointsPerReferral = cfg.optInt("pointsPerReferral", 25).coerceAtLeast(0)
                val discountValue = cfg.optDouble("discountValue", 0.0)
                referralRewardLabel = when (cfg.optString("rewardType")) {
                    "discount_percent" -> pickLocalized(lang, "خصم ${formatNumber(discountValue)}%", "-${formatNumber(discountValue)}%", "${formatNumber(discountValue)}% off")
                    "discount_fixed" -> pickLocalized(lang, "خصم ${formatNumber(discountValue)} د.ت", "-${formatNumber(discountValue)} TND", "${formatNumber(discountValue)} TND off")
                    else -> pickLocalized(lang, "منتج مجاني", "produit offert", "a free item")
                }
            }
        } catch (_: Exception) { }
        when {
            // Waiting rewards take precedence over the progress notice. The tag includes both the
            // redeemed and the available counts, so the notice fires again whenever either
            // changes, e.g. ref_reward:<phone>:0:1 and then ref_reward:<phone>:1:1.
            availableRewards > 0 -> notifyOnce(sent, count, "ref_reward:$phone8:$redeemedRewards:$availableRewards") {
                showNotification(
                    context, CHANNEL_REWARDS, "ref_reward:$redeemedRewards:$availableRewards".hashCode(),
                    pickLocalized(lang, "🎁 مكافأة دعوة الأصدقاء جاهزة!", "🎁 Votre récompense parrainage est prête !", "🎁 Your referral reward is ready!"),
                    pickLocalized(lang, "${customerName}، عندك ${availableRewards} مكافأة: ${referralRewardLabel}", "${customerName}, vous avez ${availableRewards} récompense(s) : ${referralRewardLabel}", "${customerName}, you have ${availableRewards} reward(s) waiting: ${referralRewardLabel}"),
                    "customer-setup",
                )
            }
            // The progress tag changes with each new referral, so every increase in referralsCount
            // is announced once.
            referralsCount > 0 -> notifyOnce(sent, count, "ref_count:$phone8:$referralsCount") {
                showNotification(
                    context, CHANNEL_REWARDS, "ref_count:$referralsCount".hashCode(),
                    pickLocalized(lang, "🤝 شكراً على دعوة أصدقائك!", "🤝 Merci pour vos parrainages !", "🤝 Thanks for your referrals!"),
                    pickLocalized(lang, "${customerName}، عندك ${referralsCount}/${targetReferrals} دعوات (+${pointsPerReferral} نقطة لكل دعوة) — ${referralRewardLabel}", "${customerName}, ${referralsCount}/${targetReferrals} parrainages (+${pointsPerReferral} points chacun) — ${referralRewardLabel}", "${customerName}, ${referralsCount}/${targetReferrals} referrals (+${pointsPerReferral} points each) — ${referralRewardLabel}"),
                    "customer-setup",
                )
            }
        }
    }

    val lastVisitAt = customer.optString("lastVisitAt")
    val lastVisitMs = parseIsoMillis(lastVisitAt)
    // Fires only when lastVisitAt parses and lies more than seven days (604,800,000 ms) in the
    // past. A missing or unparseable value gives 0 and skips the notice.
    if (lastVisitMs > 0L && System.currentTimeMillis() - lastVisitMs > 7 * 24 * 60 * 60 * 1000L) {
        // weekKey counts whole weeks since the epoch. The win-back notice therefore repeats at
        // most once per such week while the customer stays away, and the week boundaries follow
        // the epoch, not the last visit.
        val weekKey = System.currentTimeMillis() / (7 * 24 * 60 * 60 * 1000L)
        notifyOnce(sent, count, "miss:$phone8:$weekKey") {
            showNotification(
                context, CHANNEL_OFFERS, "miss:$weekKey".hashCode(),
                pickLocalized(lang, "☕ ${customerName}، اشتقنالك!", "☕ ${customerName}, vous nous manquez !", "☕ We miss you, ${customerName}!"),
                pickLocalized(lang, "مضى زمن طويل على زيارتك الأخيرة لـ SUNRISE ROAST. جدولنا الجديد مستني فيك.", "Cela fait un moment qu'on ne s'est pas vus chez SUNRISE ROAST. Notre nouveau menu vous attend avec gourmandise.", "It has been a while since your last visit. Our new menu is waiting for you."),
                "customer-setup",
            )
        }
    }

    if (count.element > 0) saveSentSet(prefs, sent)
    return count.element
}

/** Profile-dedup notify action — skipped entirely if its tag already fired. */
fun notifyOnce(sent: MutableSet<String>, counter: Ref.IntRef, tag: String, show: () -> Unit) {
    // Returns before show() when the tag is already known, so showing, marking and counting always
    // happen together. The caller must still save the set afterwards.
    if (sent.contains(tag)) return
    show()
    sent.add(tag)
    counter.element++
}

/** Full background sync: proximity config, offers and, with a known phone, customer notifications. */
fun runBackgroundSync(context: Context, force: Boolean): Int {
    // The check and the set happen under the lock, so of two overlapping calls only one proceeds
    // and the other returns 0 without syncing.
    synchronized(lock) { if (isSyncing) return 0; isSyncing = true }
    var count = 0
    try {
        // The application context is used throughout, so the sync holds no reference to a caller's
        // activity or service.
        val appContext = context.applicationContext
        val root = rtdbRoot(appContext)
        // The proximity config is refreshed before the notification and quiet-hours checks, so
        // area changes apply even when no notification may be shown.
        refreshProximityConfig(appContext, root)
        // These early returns still pass through finally, which clears isSyncing, but they skip
        // the lastSyncMs update.
        if (!areNotificationsEnabled(appContext)) return 0
        // force bypasses only the quiet-hours check, never the notification-permission check.
        if (!force && isQuietHours()) return 0
        createChannels(appContext)
        val settings = ProximityHelper.loadSettings(appContext)
        val lang = settings.lang
        // A blank phone skips the orders download and every customer pass.
        val hasPhone = !settings.customerPhone.isBlank()
        // orders.json is downloaded once and shared by the habit update and the order-ready pass.
        val ordersText = if (hasPhone) downloadText("$root/orders.json") else null
        if (ordersText != null) updateOrderHabits(appContext, ordersText, settings)
        // Offers are checked with or without a phone, and this call also refreshes the
        // productsJson cache.
        count = fetchAndNotifyOffers(appContext, root, lang)
        if (hasPhone) {
            count += notifyLoyalty(appContext, root, settings, lang)
            count += notifyCustomerOfMonth(appContext, root, settings, lang)
            count += notifyOrdersReady(appContext, ordersText, settings, lang)
        }
        // Reached only when every pass finishes without an exception, so lastSyncMs marks the last
        // complete run.
        appContext.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE).edit()
            .putLong("lastSyncMs", System.currentTimeMillis()).apply()
    } catch (_: Exception) {
    } finally {
        // Cleared outside the lock. The volatile flag makes the reset visible to the next caller.
        isSyncing = false
    }
    // After an exception, count still holds the notifications from the passes that completed
    // before it.
    return count
}

fun fetchAndNotifyOffers(context: Context, root: String, lang: String): Int {
    // A failed download returns 0 and keeps the previous cache.
    val text = downloadText("$root/products.json") ?: return 0
    productsJson = text
    return notifyOffers(context, text, lang)
}

/** Offer-only check; reuses the cached catalog unless [forceRefresh] is set. */
fun checkOffers(context: Context, forceRefresh: Boolean): Int {
    // Unlike runBackgroundSync, this ignores the isSyncing flag, and quiet hours always apply.
    // notifyOffers takes the lock itself, so two offer passes never overlap.
    val appContext = context.applicationContext
    var count = 0
    if (!areNotificationsEnabled(appContext)) return 0
    if (isQuietHours()) return 0
    try {
        createChannels(appContext)
        // forceRefresh ignores the cache, and an empty cache also forces a download. A failed
        // download leaves the cache as it was.
        var text = if (forceRefresh) null else productsJson
        if (text == null) {
            text = downloadText("${rtdbRoot(appContext)}/products.json")
            if (text != null) productsJson = text
        }
        if (text != null) count = notifyOffers(appContext, text, ProximityHelper.loadSettings(appContext).lang)
    } catch (_: Exception) { }
    return count
}

/**
 * Announces the customer's ready orders once per order id, using the orders text the sync already
 * downloaded. Null text or a phone without digits returns 0.
 */
@Throws(IOException::class)
fun notifyOrdersReady(context: Context, ordersText: String?, settings: ProximityProfile, lang: String): Int {
    if (ordersText == null) return 0
    val phone8 = settings.customerPhone.filter { it.isDigit() }.takeLast(8)
    if (phone8.isEmpty()) return 0

    val sent = loadSentSet(context.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE))
    val now = System.currentTimeMillis()
    var count = 0

    for (order in parseObjectList(ordersText)) {
        val customerPhone = order.optString("customerPhone").filter { it.isDigit() }.takeLast(8)
        if (customerPhone != phone8) continue
        val status = order.optString("status")
        val readyAt = order.optString("readyAt")
        val readyAtMs = parseIsoMillis(readyAt)
        // An order counts while its status is "جاهز". It also counts when its status is "مكتمل"
        // and readyAt lies at most six hours back: readyAt five hours ago still notifies, seven
        // hours ago does not.
        val recentlyReady = status == "مكتمل" && readyAtMs > 0L && now - readyAtMs <= 6 * 60 * 60 * 1000L
        if (status != "جاهز" && !recentlyReady) continue
        val orderId = order.optString("id")
        // When orderNumber is absent, the last four characters of the id are shown instead.
        val orderNumber = order.optString("orderNumber", orderId.takeLast(4))
        // Deduplication uses the order id alone, so a later status change on an order already
        // announced sends nothing new.
        val tag = "ready:$orderId"
        if (sent.contains(tag)) continue
        showNotification(
            context, CHANNEL_ORDERS, tag.hashCode(),
            pickLocalized(lang, "☕ طلبك #${orderNumber} جاهز الآن!", "☕ Votre commande #${orderNumber} est prête !", "☕ Order #${orderNumber} is Ready!"),
            pickLocalized(lang, "طلبك من SUNRISE ROAST جاهز الآن للاستلام — بالهناء والشفاء ✨", "Votre commande SUNRISE ROAST est prête à être retirée ✨", "Your SUNRISE ROAST order is freshly prepared and ready ✨"),
            "track-order",
        )
        sent.add(tag)
        count++
    }
    // The preferences are looked up again here; they are the same file the set was loaded from.
    if (count > 0) saveSentSet(context.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE), sent)
    return count
}

/**
 * Whole values print without decimals and other values with exactly three: 12.0 gives "12" and 2.5
 * gives "2.500".
 */
fun formatNumber(value: Double): String = if (value == value.toLong().toDouble()) value.toLong().toString() else "%.3f".format(java.util.Locale.US, value)

/**
 * Creates the offer, reward and order channels at high importance with vibration. It runs before
 * each batch so the channels exist. Creating an existing channel again keeps the user's settings
 * for that channel.
 */
fun createChannels(context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(NotificationChannel(CHANNEL_OFFERS, "عروض SUNRISE ROAST", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
    manager.createNotificationChannel(NotificationChannel(CHANNEL_REWARDS, "مكافآت نادي الوفاء", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ORDERS, "حالة الطلبات", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) })
}

/**
 * showNotification posts on these ids, so createChannels must have created the matching channel
 * first.
 */
private const val CHANNEL_OFFERS = "hb_offers_channel"
private const val CHANNEL_REWARDS = "hb_rewards_channel"
private const val CHANNEL_ORDERS = "hb_orders_channel"

// ─────────────────────────────────────────────────────────────────────────────
// Network downloads
// ─────────────────────────────────────────────────────────────────────────────

/** The realtime database's root address: a setting, so that a run or a test can point it at another server. */
fun rtdbRoot(context: Context): String =
    (serverPrefs(context).getString("rtdbRoot", null) ?: "https://cafe-app-rtdb.example").trimEnd('/')

/** The live offers stream's address, a setting like [rtdbRoot]. */
fun offersStreamUrl(context: Context): String =
    serverPrefs(context).getString("offersStreamUrl", null) ?: "https://realtime-db.example/products.json"

/**
 * Server addresses live in their own preferences file, separate from the notification state.
 */
private fun serverPrefs(context: Context) = context.getSharedPreferences("hb_server_prefs", Context.MODE_PRIVATE)

/** Whether the app may post notifications at all. */
fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

/** Fine location plus one way to keep running in the background: the worker's own condition for the service. */
fun canRunProximityService(context: Context): Boolean = ProximityHelper.hasFineLocation(context) &&
    (ProximityHelper.hasBackgroundLocation(context) || Settings.canDrawOverlays(context) || ProximityHelper.isBatteryOptimizationIgnored(context))

/**
 * Returns the body of a 200 response as text. Any other status, a timeout (15 s to connect, 20 s
 * to read) or any error yields null, which callers treat as nothing to do.
 */
fun downloadText(url: String): String? = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 20_000
    connection.requestMethod = "GET"
    try {
        if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().use { it.readText() }
        else null
    } finally { connection.disconnect() }
} catch (_: Exception) { null }

/** Quiet hours run from 23:00 to 07:00; no content or offer notifications then. */
fun isQuietHours(): Boolean {
    val cal = java.util.Calendar.getInstance()
    val minutes = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)
    // 420 is 07:00 and 1379 is 22:59, so 23:00 (1380) through 06:59 (419) count as quiet. The
    // device's local time zone decides.
    return !(minutes in 420..1379)
}

// ─────────────────────────────────────────────────────────────────────────────
// Notifications
// ─────────────────────────────────────────────────────────────────────────────

fun showNotification(context: Context, channelId: String, id: Int, title: String, text: String, view: String) {
    // Each notification opens MainActivity with the view name as an extra. SINGLE_TOP together
    // with CLEAR_TOP brings an existing instance forward instead of stacking a new one.
    val intent = Intent(context, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra("extra_open_view", view)
    }
    // Using the id as the request code keeps each notification's PendingIntent distinct, so
    // FLAG_UPDATE_CURRENT doesn't overwrite another notification's view extra.
    val pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // If the large icon fails to decode, it is simply left out and the notification is still
    // posted.
    val largeIcon = try {
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_large)
    } catch (_: Exception) { null }
    val builder = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_stat_hb_logo)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_PROMO)
        .setAutoCancel(true)
        .setContentIntent(pending)
    if (largeIcon != null) builder.setLargeIcon(largeIcon)
    try {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The posted id is 3000 plus the low 16 bits of the given id, so it lies between 3000 and
        // 68535. For example, 0x12345 posts as 3000 + 0x2345 = 12029. The same tag always maps to
        // the same id, so posting it again replaces the earlier notification.
        nm.notify(3000 + (id and 0xffff), builder.build())
    } catch (_: Exception) { }
}

// ─────────────────────────────────────────────────────────────────────────────
// Offers
// ─────────────────────────────────────────────────────────────────────────────

/** Notifies about active offers not notified before; at most three, plus a summary for the rest. */
fun notifyOffers(context: Context, productsText: String, lang: String): Int {
    // The whole pass runs under the lock, so calls from the sync and from checkOffers can't both
    // read the sent set before either one saves it.
    synchronized(lock) {
        val products = parseObjectList(productsText)
        val now = System.currentTimeMillis()
        val offers = ArrayList<OfferItem>()
        val offerPrices = JSONObject()
        // Tracks the earliest start among offers that haven't begun. Long.MAX_VALUE means none was
        // seen.
        var nextChange = Long.MAX_VALUE
        var count = 0
        for (product in products) {
            if (!product.optBoolean("offerActive", false)) continue
            val price = product.optDouble("price", 0.0)
            val offerPrice = product.optDouble("offerPrice", 0.0)
            // Only real discounts count. An offerPrice that is missing, 0, or not below price is
            // skipped; for example, price 5 with offerPrice 5 is no offer.
            if (offerPrice <= 0.0 || offerPrice >= price) continue
            // Start times with no time of day default to 00:00 and end times to 23:59. A start or
            // end that resolves to 0 leaves that side unbounded.
            val startMs = resolveTimeMillis(
                product.optString("offerStartAt"), product.optString("offerStartDate"), product.optString("offerStartTime"), "00:00",
            )
            // An offer that hasn't started is left out for now, but its start is recorded so
            // nextOfferChangeMs shows when the set of active offers next changes.
            if (startMs > 0L && now < startMs) {
                nextChange = min(nextChange, startMs)
                continue
            }
            val endMs = resolveTimeMillis(
                product.optString("offerEndAt"), product.optString("offerEndDate"), product.optString("offerEndTime"), "23:59",
            )
            if (endMs > 0L && now >= endMs) continue
            // When there is no id, the name field is used as text in its place.
            val itemId = product.optString("id", product.optString("name"))
            // The key includes the formatted offer price, so a new price for the same product
            // counts as a new offer and is announced again.
            val key = "offer:$itemId:${formatNumber(offerPrice)}"
            offers.add(OfferItem(key, itemId, productDisplayName(product, lang), price, offerPrice))
            // offerPrices maps each active offer's item id to its offer price. It is saved on
            // every run, even when empty, and replaces the previous map.
            try {
                offerPrices.put(itemId, offerPrice)
            } catch (_: Exception) { }
        }
        // 0 means no future offer start is pending.
        nextOfferChangeMs = if (nextChange == Long.MAX_VALUE) 0L else nextChange
        val prefs = context.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("offerPrices", offerPrices.toString()).apply()
        if (offers.isNotEmpty()) {
            val sent = loadSentSet(prefs)
            // Only offers whose key is not in the sent set are announced. If every offer was sent
            // before, nothing is shown and the set is not saved.
            val fresh = offers.filter { !sent.contains(it.key) }
            if (fresh.isNotEmpty()) {
                // With no stored habit the usual set is empty, so no offer is promoted.
                val usual = ProximityHelper.loadHabit(context, lang)?.ids?.toSet() ?: emptySet()
                // Offers on the customer's usual order come first.
                val sorted = fresh.sortedWith(compareByDescending<OfferItem> { it.itemId in usual })
                // At most three individual notices are shown. For example, five fresh offers give
                // three notices plus one summary that mentions 2 more.
                val shown = sorted.take(3)
                for (offer in shown) {
                    // The saving is rounded to a whole percent: price 4.0 with offer 3.0 gives (1
                    // − 0.75) × 100 = 25.
                    val percent = ((1 - offer.offer / offer.price) * 100).roundToInt()
                    val title = if (usual.contains(offer.itemId)) {
                        pickLocalized(lang, "🔥 عرض على طلبك المعتاد!", "🔥 Offre sur votre commande habituelle !", "🔥 Offer on your usual order!")
                    } else {
                        pickLocalized(lang, "🔥 عرض حصري في SUNRISE ROAST", "🔥 Offre exclusive SUNRISE ROAST", "🔥 Exclusive SUNRISE ROAST Offer")
                    }
                    val text = pickLocalized(
                        lang,
                        "${offer.itemName} بسعر ${formatNumber(offer.offer)} د.ت فقط (وفّر ${percent}%) — اطلب الآن ☕",
                        "${offer.itemName} à ${formatNumber(offer.offer)} TND seulement (-${percent}%) — commandez ☕",
                        "${offer.itemName} for just ${formatNumber(offer.offer)} TND (save ${percent}%) — order now ☕",
                    )
                    showNotification(context, CHANNEL_OFFERS, offer.key.hashCode(), title, text, "customer-setup")
                    count++
                }
                val remaining = sorted.size - shown.size
                if (remaining > 0) {
                    // The summary's id depends on the total fresh count, so a later run with a
                    // different count posts a separate summary instead of replacing this one.
                    showNotification(
                        context, CHANNEL_OFFERS, ("offers_more:" + sorted.size).hashCode(),
                        pickLocalized(lang, "🔥 عروض جديدة في SUNRISE ROAST", "🔥 Nouvelles offres SUNRISE ROAST", "🔥 New SUNRISE ROAST offers"),
                        pickLocalized(
                            lang,
                            "و${remaining} عروض أخرى بانتظارك الآن — تصفّح المنيو 👑",
                            "Et ${remaining} autres offres vous attendent — voir le menu 👑",
                            "Plus ${remaining} more offers waiting — browse the menu 👑",
                        ),
                        "customer-setup",
                    )
                    count++
                }
                // All fresh keys are marked sent, including those that only appeared in the
                // summary, so they won't get notices of their own later.
                sent.addAll(fresh.map { it.key })
                saveSentSet(prefs, sent)
            }
        }
        // The count includes the summary notification when one was posted.
        return count
    }
}

/** Localized product name: requested language, then Arabic, then English. */
fun productDisplayName(product: JSONObject, lang: String): String = when (val name = product.opt("name")) {
    is JSONObject -> name.optString(lang).ifBlank { name.optString("ar") }.ifBlank { name.optString("en") }
    is String -> name
    else -> "SUNRISE ROAST"
}

// ─────────────────────────────────────────────────────────────────────────────
// WorkManager scheduling
// ─────────────────────────────────────────────────────────────────────────────

/** One-off immediate sync. */
fun scheduleImmediateSync(context: Context) {
    // REPLACE cancels a pending immediate sync and enqueues this one, so a burst of requests
    // collapses into a single run. The run waits for any network connection.
    val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    WorkManager.getInstance(context).enqueueUniqueWork(
        "hb_bg_immediate_sync", ExistingWorkPolicy.REPLACE, request,
    )
}

/** Periodic content sync every 15 minutes. */
fun schedulePeriodicSync(context: Context) {
    // KEEP leaves an existing periodic schedule untouched, so calling this on every start doesn't
    // reset its timing. 15 minutes is the shortest interval WorkManager allows.
    val request = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(15, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "hb_bg_content_sync", ExistingPeriodicWorkPolicy.KEEP, request,
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Proximity config
// ─────────────────────────────────────────────────────────────────────────────

/** Applies the remote proximity config and restarts the proximity service when its area changed. */
fun refreshProximityConfig(context: Context, root: String) {
    // A missing, blank or "null" config changes nothing.
    val text = downloadText("$root/proximityConfig.json") ?: return
    if (text.isBlank() || text == "null") return
    try {
        val cfg = JSONObject(text)
        val settings = ProximityHelper.loadSettings(context)
        // Each field falls back to the stored setting, so a partial config updates only the fields
        // it names.
        val enabled = cfg.optBoolean("enabled", settings.enabled)
        val cafeLat = cfg.optDouble("cafeLat", settings.cafeLat)
        val cafeLng = cfg.optDouble("cafeLng", settings.cafeLng)
        // Radius is clamped to 50–5000 m and cooldown to 0–72 h; for example, radiusMeters 10 is
        // stored as 50.
        val radiusMeters = cfg.optInt("radiusMeters", settings.radiusMeters).coerceIn(50, 5000)
        val cooldownHours = cfg.optInt("cooldownHours", settings.cooldownHours).coerceIn(0, 72)
        val showDailyOffer = cfg.optBoolean("showDailyOffer", settings.showDailyOffer)
        val customMessage = cfg.optString("customMessage", settings.customMessage)
        // Only location, radius and enabled count as a change. Cooldown, daily-offer and message
        // changes are saved but don't restart the service.
        val changed = cafeLat != settings.cafeLat || cafeLng != settings.cafeLng ||
            radiusMeters != settings.radiusMeters || enabled != settings.enabled
        // Settings are saved after every successful parse, whether or not anything changed.
        ProximityHelper.saveSettings(context, enabled, cafeLat, cafeLng, radiusMeters, cooldownHours, showDailyOffer, customMessage)
        // The service starts only when the area changed, proximity is enabled and
        // canRunProximityService reports fine location plus one way to keep running.
        if (changed && enabled && canRunProximityService(context)) {
            ProximityNotifier.startProximityService(context)
        }
    } catch (_: Exception) { }
}

// ─────────────────────────────────────────────────────────────────────────────
// Order habits
// ─────────────────────────────────────────────────────────────────────────────

/** Stores the customer's most ordered products per time of day as "habitJson". */
@Throws(IOException::class)
fun updateOrderHabits(context: Context, ordersText: String, settings: ProximityProfile) {
    // A customer whose phone has no digits keeps the previously stored habits.
    val phone8 = settings.customerPhone.filter { it.isDigit() }.takeLast(8)
    if (phone8.isEmpty()) return
    try {
        // counts maps each period to product ids and their total quantities. lastOrdered is keyed
        // by the period and product id joined together. names keeps each product's name value,
        // which may be a localized object.
        val counts = HashMap<String, HashMap<String, Int>>()
        val lastOrdered = HashMap<String, Long>()
        val names = HashMap<String, Any>()
        val periodOrders = hashMapOf("morning" to 0, "afternoon" to 0, "evening" to 0)
        for (order in parseObjectList(ordersText)) {
            if (order.optString("customerPhone").filter { it.isDigit() }.takeLast(8) != phone8) continue
            val status = order.optString("status")
            // Cancelled orders are skipped: a status containing "ملغ", or containing "cancel" in
            // any letter case.
            if (status.contains("ملغ", false) || status.contains("cancel", true)) continue
            val orderedAt = parseIsoMillis(order.optString("timestamp"))
            // An order without a parseable timestamp can't be placed in a period, so it is
            // skipped.
            if (orderedAt <= 0L) continue
            val cal = java.util.Calendar.getInstance()
            cal.timeInMillis = orderedAt
            val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
            // Periods follow the local hour: 5–11 is morning, 12–17 afternoon and 18–4 evening, so
            // an order at 02:00 counts as evening.
            val period = when {
                hour in 5 until 12 -> "morning"
                hour in 12 until 18 -> "afternoon"
                else -> "evening"
            }
            val items = order.optJSONArray("items") ?: continue
            var counted = false
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Free reward items are left out, so freebies don't count toward habits.
                if (item.optBoolean("isFreeReward") || item.optBoolean("isBirthdayFreeReward")) continue
                val product = item.optJSONObject("product") ?: continue
                val productId = product.optString("id")
                if (productId.isBlank()) continue
                // Quantity is at least 1: a missing, zero or negative quantity counts as one.
                val quantity = item.optInt("quantity", 1).coerceAtLeast(1)
                val periodCounts = counts.getOrPut(period) { HashMap() }
                periodCounts[productId] = (periodCounts[productId] ?: 0) + quantity
                names[productId] = product.opt("name") ?: productId
                lastOrdered[period + productId] = max(lastOrdered[period + productId] ?: 0L, orderedAt)
                counted = true
            }
            // periodOrders counts orders rather than items, and only orders that contributed at
            // least one counted item.
            if (counted) periodOrders[period] = (periodOrders[period] ?: 0) + 1
        }

        val periods = JSONObject()
        for ((period, productCounts) in counts) {
            // Products rank by total quantity, with ties broken by the most recent order in that
            // period.
            val ranked = productCounts.entries.sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenByDescending { lastOrdered[period + it.key] ?: 0L },
            )
            if (ranked.isEmpty()) continue
            // The runner-up needs at least 2 and at least half the top count. With a top of 6, a
            // runner-up of 3 is kept (3 × 2 = 6), while a runner-up of 2 is dropped (4 < 6).
            val topCount = ranked[0].value
            val array = JSONArray()
            // The top product always counts; the runner-up only if ordered often enough.
            ranked.take(2).forEachIndexed { index, entry ->
                if (index != 0 && (entry.value < 2 || entry.value * 2 < topCount)) return@forEachIndexed
                // Entries use short keys: id, q for the quantity and n for the stored name value.
                array.put(JSONObject().put("id", entry.key).put("q", entry.value).put("n", names[entry.key]))
            }
            periods.put(period, array)
        }
        // The cast lets JSONObject take the map of per-period order counts. updatedAt records when
        // the habits were rebuilt.
        val habitJson = JSONObject().put("periodOrders", JSONObject(periodOrders as Map<*, *>)).put("periods", periods)
            .put("updatedAt", System.currentTimeMillis()).toString()
        // Written to the proximity preferences file, not the notification one. Any exception while
        // building leaves the old habitJson in place.
        context.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE).edit().putString("habitJson", habitJson).apply()
    } catch (_: Exception) { }
}

// ─────────────────────────────────────────────────────────────────────────────
// Helpers
// ─────────────────────────────────────────────────────────────────────────────

fun resolveTimeMillis(isoDatetime: String, dateStr: String, timeStr: String, defaultTime: String): Long {
    // Three forms are tried in order: a positive number as epoch milliseconds, then an ISO
    // instant, then a separate date and time.
    if (isoDatetime.isNotBlank()) {
        isoDatetime.toLongOrNull()?.let { if (it > 0L) return it }
        val v = parseIsoMillis(isoDatetime)
        if (v > 0) return v
    }
    if (dateStr.isNotBlank()) {
        val t = timeStr.ifBlank { defaultTime }
        return try {
            // Date and time parse as "yyyy-MM-dd HH:mm" in the device's default time zone. A blank
            // time uses defaultTime, and a parse failure gives 0.
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).parse("$dateStr $t")?.time ?: 0L
        } catch (_: Exception) { 0L }
    }
    // 0 means no bound; notifyOffers treats it as already started or never ending.
    return 0L
}

/**
 * Accepts only what Instant.parse accepts, such as an ISO-8601 instant ending in Z. Blank or other
 * text yields 0, which callers read as not set.
 */
fun parseIsoMillis(value: String): Long = try {
    if (value.isBlank()) 0L else java.time.Instant.parse(value).toEpochMilli()
} catch (_: Exception) { 0L }

/** The sent tags, oldest first: kept as a JSON list, since a string set holds no order; an older install's set comes last. */
fun loadSentSet(prefs: SharedPreferences): LinkedHashSet<String> {
    // Tags from the ordered JSON list under sentOrder come first. Tags from the older "sent"
    // string set follow, and the set drops duplicates.
    val sent = LinkedHashSet<String>()
    val order = JSONArray(prefs.getString("sentOrder", null) ?: "[]")
    for (i in 0 until order.length()) sent.add(order.getString(i))
    sent.addAll(prefs.getStringSet("sent", emptySet())!!)
    return sent
}

/**
 * Writes the trimmed tags as a JSON array and removes the older string set, whose tags loadSentSet
 * has already merged in.
 */
fun saveSentSet(prefs: SharedPreferences, sent: MutableSet<String>) {
    val kept = trimSentSet(sent)
    prefs.edit().remove("sent").putString("sentOrder", JSONArray(kept).toString()).apply()
}

/** Keeps the newest 200 entries once the set grows past 300, in insertion order. */
fun trimSentSet(set: MutableSet<String>): MutableSet<String> {
    // With 300 or fewer tags nothing is dropped. At 301 tags only the newest 200 remain, so a
    // dropped tag can fire again if its source still qualifies.
    if (set.size <= 300) return set
    val items = set.toList()
    return items.takeLast(200).toMutableSet()
}

/** Parses either a JSON array or a keyed JSON object into its object entries. */
fun parseObjectList(value: String): ArrayList<org.json.JSONObject> {
    // Entries that aren't JSON objects are skipped. Text that starts with neither bracket, or
    // fails to parse, yields an empty list.
    val list = ArrayList<org.json.JSONObject>()
    try {
        val trimmed = value.trim()
        if (trimmed.startsWith("[")) {
            val arr = org.json.JSONArray(trimmed)
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let(list::add)
        } else if (trimmed.startsWith("{")) {
            val obj = org.json.JSONObject(trimmed)
            // For a keyed object, the keys themselves are dropped and only the nested objects are
            // returned.
            for (key in obj.keys()) obj.optJSONObject(key)?.let(list::add)
        }
    } catch (_: Exception) { }
    return list
}
