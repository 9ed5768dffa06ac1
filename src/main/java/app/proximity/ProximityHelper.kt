/*
 * Computes the distance from a location to a cafe, builds a localized proximity invite, and reads
 * and writes the settings behind it. All persisted state lives in one private SharedPreferences
 * file, "hb_proximity_native_prefs". saveSettings and loadSettings write and read the profile in
 * that file, and wasRecentlyTriggered and loadHabit read timestamp and habit keys from it. A
 * caller typically loads the profile, checks permissions and the cooldown, and measures the
 * distance with distanceMeters. It then passes the profile, the distance and loadHabit's result to
 * buildMessage, which returns a CreativeInvitePayload. The permission checks only report state and
 * never request anything.
 */
package app.proximity

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.util.Calendar
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own, so every call rereads SharedPreferences or the system and works from
 * any thread that has a Context.
 */
object ProximityHelper {

    /**
     * Haversine great-circle distance on a spherical Earth, with inputs in decimal degrees. For
     * example, two points one degree of latitude apart on the same meridian give deltaPhi ≈
     * 0.017453 rad, a ≈ 7.615e-5 and c ≈ 0.017453, which yields about 111195 m.
     */
    @JvmStatic
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
        val R = 6371000.0 // radius of Earth in metres
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaPhi = Math.toRadians(lat2 - lat1)
        val deltaLambda = Math.toRadians(lng2 - lng1)

        val a = sin(deltaPhi / 2) * sin(deltaPhi / 2) +
                cos(phi1) * cos(phi2) *
                sin(deltaLambda / 2) * sin(deltaLambda / 2)
        // c is the central angle in radians. atan2 keeps it stable when a is close to 0 or 1.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        // Rounded to whole metres, so points less than half a metre apart report 0.
        return (R * c).roundToInt()
    }

    /**
     * Builds the invite text in layers, where each later layer overwrites the earlier ones. First
     * comes a base title and body chosen by language and hour. If there is a habit, a
     * habit-specific title and body replace them. If the profile has a custom template, it
     * replaces the body only, and the title survives. Any lang value other than "fr" or "en" falls
     * through to the Arabic strings.
     */
    @JvmStatic
    fun buildMessage(
        profile: ProximityProfile,
        distance: Int,
        habit: HabitPick?,
        habitOfferClause: String
    ): CreativeInvitePayload {
        val lang = profile.lang
        // Clamps negative distances to 0, so they land in the "steps" wording rather than printing
        // a negative number.
        val meters = maxOf(0, distance)

        // At 45 m or less the label is a "steps away" phrase, below 1000 m it is whole metres, and
        // from 1000 m it is kilometres to one decimal. For example, 45 gives the phrase, 46 gives
        // "46m" in English, and 1500 gives "1.5 km". String.format uses the default locale, so the
        // decimal separator follows the device.
        val distLabel = when {
            lang == "fr" -> {
                when {
                    meters <= 45 -> "quelques pas"
                    meters < 1000 -> "$meters m"
                    else -> String.format("%.1f km", meters / 1000.0)
                }
            }
            lang == "en" -> {
                when {
                    meters <= 45 -> "just steps away"
                    meters < 1000 -> "${meters}m"
                    else -> String.format("%.1f km", meters / 1000.0)
                }
            }
            else -> {
                when {
                    meters <= 45 -> "خطوات قليلة"
                    meters < 1000 -> "$meters متر"
                    else -> String.format("%.1f كم", meters / 1000.0)
                }
            }
        }

        // Dynamic title/body generation based on time of day
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Yields 0 on even days of the month and 1 on odd days. It is only used to alternate
        // between two Arabic titles; on the 14th, for example, the first title is chosen.
        val cycle = calendar.get(Calendar.DAY_OF_MONTH) % 2

        val customerName = profile.customerName.trim()
        val defaultGreet = when {
            lang == "fr" -> "cher invité"
            lang == "en" -> "dear guest"
            else -> "ضيفنا الكريم"
        }
        // Trims the stored name so that a whitespace-only name falls back to the localized generic
        // greeting.
        val namePart = if (customerName.isNotEmpty()) customerName else defaultGreet

        val showOffer = profile.showDailyOffer
        // The bonus hook is only exposed, through offerLabel and the {offer} placeholder, when the
        // daily offer is enabled; otherwise both are empty.
        val offerSuffix = if (showOffer) profile.bonusHook else ""

        var generatedTitle: String
        var generatedBody: String

        // Hour buckets are 5–11 morning and 12–17 afternoon, and everything else, including 0–4,
        // counts as evening or night.
        if (lang == "fr") {
            when (hour) {
                in 5..11 -> {
                    generatedTitle = "☕ L'arôme du café vous appelle — HALF BILLION"
                    generatedBody = "Bonjour $namePart ! Vous êtes à seulement $distLabel de HALF BILLION — un espresso d'exception et des donuts frais vous attendent ✨"
                }
                in 12..17 -> {
                    generatedTitle = "🧊 Pause fraîcheur à deux pas — HALF BILLION"
                    generatedBody = "Bonjour $namePart ! Vous êtes à $distLabel de HALF BILLION — accordez-vous une pause gourmande avec votre boisson glacée préférée 🍩💛"
                }
                else -> {
                    generatedTitle = "🌙 Une soirée chaleureuse — HALF BILLION"
                    generatedBody = "Bonsoir $namePart ! À seulement $distLabel de HALF BILLION — savourez un café de spécialité unique ce soir ☕✨"
                }
            }
        } else if (lang == "en") {
            when (hour) {
                in 5..11 -> {
                    generatedTitle = "☕ Fresh Specialty Coffee Calls — HALF BILLION"
                    generatedBody = "Good morning, $namePart! You're just $distLabel from HALF BILLION — handcrafted espresso & warm fresh donuts await ✨"
                }
                in 12..17 -> {
                    generatedTitle = "🧊 Your Perfect Recharge Is Nearby — HALF BILLION"
                    generatedBody = "Hello $namePart! You're only $distLabel from HALF BILLION — drop in for a refreshing iced coffee and fresh gourmet donut 🍩💛"
                }
                else -> {
                    generatedTitle = "🌙 Unwind Tonight at HALF BILLION"
                    generatedBody = "Good evening, $namePart! Just $distLabel from HALF BILLION — enjoy a relaxing cup of specialty coffee tonight ☕✨"
                }
            }
        } else {
            when (hour) {
                in 5..11 -> { // Morning
                    generatedTitle = if (cycle == 0) "☕ رائحة القهوة المختصة تناديك — HALF BILLION" 
                                    else "🌅 صباح الفخامة على بُعد خطوات — HALF BILLION"
                    generatedBody = "صباح النشاط يا $namePart! أنت على بُعد $distLabel فقط من مقهى HALF BILLION — فنجان إسبريسو طازج ودونات محضّر للتو بانتظارك لبداية يوم استثنائية ✨"
                }
                in 12..17 -> { // Afternoon
                    generatedTitle = if (cycle == 0) "🧊 استراحة مثالية على بُعد خطوات — HALF BILLION" 
                                    else "🍩 وقت قهوتك والدونات الطازج — HALF BILLION"
                    generatedBody = "أهلاً $namePart! أنت الآن على بُعد $distLabel من مقهى HALF BILLION — خذ استراحة أنيقة مع مشروبك البارد المفضّل ودونات طازج يجدّد طاقتك 💛"
                }
                else -> { // Night
                    generatedTitle = if (cycle == 0) "🌙 أمسية دافئة بنكهة عالمية — HALF BILLION" 
                                    else "✨ سهرتك تحلو بقهوة HALF BILLION"
                    generatedBody = "مساء الجمال يا $namePart! أنت على بُعد $distLabel فقط من HALF BILLION — تفضّل بلحظة هدوء وأناقة مع كوب قهوة مختصة يحلو به مساؤك ☕🌙"
                }
            }
        }

        // Personalized Favorite hook extension if a habit exists
        val mainHabitName = habit?.names?.joinToString(" + ") ?: ""
        // Habit names are joined with " + ", so ["Latte", "Donut"] becomes "Latte + Donut". The
        // habit branch overrides both title and body, appending habitOfferClause verbatim to the
        // body with no separator. A habit whose names join to blank is ignored.
        if (habit != null && !mainHabitName.isBlank()) {
            // Maps the hour into the same three buckets as the base text, so the habit wording
            // matches the time-of-day tone.
            val period = when (hour) {
                in 5..11 -> 0 // morning
                in 12..17 -> 1 // afternoon
                else -> 2 // evening
            }
            when (lang) {
                "fr" -> {
                    when (period) {
                        0 -> {
                            generatedTitle = "☕ Votre $mainHabitName du matin vous attend — HALF BILLION"
                            generatedBody = "Bonjour $namePart ! À $distLabel de HALF BILLION — $mainHabitName, votre habitude du matin, est prêt à être préparé frais pour vous ✨$habitOfferClause"
                        }
                        1 -> {
                            generatedTitle = "🧊 Votre pause habituelle : $mainHabitName — HALF BILLION"
                            generatedBody = "Bonjour $namePart ! Vous êtes à $distLabel de HALF BILLION — $mainHabitName, votre commande habituelle à cette heure, vous attend 💛$habitOfferClause"
                        }
                        else -> {
                            generatedTitle = "🌙 Votre soirée habituelle : $mainHabitName — HALF BILLION"
                            generatedBody = "Bonsoir $namePart ! À seulement $distLabel de HALF BILLION — $mainHabitName, votre compagnon habituel du soir, préparé avec soin ☕$habitOfferClause"
                        }
                    }
                }
                "en" -> {
                    when (period) {
                        0 -> {
                            generatedTitle = "☕ Your usual morning $mainHabitName is waiting — HALF BILLION"
                            generatedBody = "Good morning, $namePart! You're $distLabel from HALF BILLION — $mainHabitName, your usual morning order, ready to be made fresh for you ✨$habitOfferClause"
                        }
                        1 -> {
                            generatedTitle = "🧊 Your usual afternoon break: $mainHabitName — HALF BILLION"
                            generatedBody = "Hello $namePart! You're only $distLabel from HALF BILLION — $mainHabitName, your usual order at this time, is waiting 💛$habitOfferClause"
                        }
                        else -> {
                            generatedTitle = "🌙 Your usual evening: $mainHabitName — HALF BILLION"
                            generatedBody = "Good evening, $namePart! Just $distLabel from HALF BILLION — $mainHabitName, your usual evening companion, prepared with care ☕$habitOfferClause"
                        }
                    }
                }
                else -> {
                    when (period) {
                        0 -> {
                            generatedTitle = "☕ $mainHabitName صباحك بانتظارك — HALF BILLION"
                            generatedBody = "صباح الخير يا $namePart! أنت على بُعد $distLabel من HALF BILLION — $mainHabitName، طلبك المعتاد في الصباح، جاهزون لتحضيره لك طازجاً ✨$habitOfferClause"
                        }
                        1 -> {
                            generatedTitle = "🧊 استراحتك المعتادة: $mainHabitName — HALF BILLION"
                            generatedBody = "أهلاً $namePart! أنت على بُعد $distLabel من HALF BILLION — $mainHabitName، طلبك المعتاد في هذا الوقت، بانتظارك الآن 💛$habitOfferClause"
                        }
                        else -> {
                            generatedTitle = "🌙 أمسيتك المعتادة: $mainHabitName — HALF BILLION"
                            generatedBody = "مساء الخير يا $namePart! على بُعد $distLabel فقط من HALF BILLION — $mainHabitName، رفيقك المعتاد في المساء، نجهّزه لك بكل حب ☕$habitOfferClause"
                        }
                    }
                }
            }
        }

        // Custom user-defined template override
        val rawTemplate = profile.customMessage.trim()
        // A template replaces only the body, and habitOfferClause is not added to it. Placeholders
        // are substituted in order; if a value inserted earlier itself contains a later
        // placeholder such as "{habit}", that text is replaced too. Without a habit, {habit}
        // becomes an empty string.
        if (rawTemplate.isNotEmpty()) {
            generatedBody = rawTemplate.replace("{name}", namePart)
            generatedBody = generatedBody.replace("{dist}", distLabel)
            generatedBody = generatedBody.replace("{offer}", offerSuffix)
            generatedBody = generatedBody.replace("{habit}", mainHabitName)
        }

        // Further rich visual components
        val counterLabel = when {
            lang == "fr" -> "✨ Accueil Intelligent • à $distLabel"
            lang == "en" -> "✨ Smart Welcome • $distLabel away"
            else -> "✨ الترحيب الذكي • على بُعد $distLabel"
        }

        // Only produced for a non-blank stored name. It uses the untrimmed name and always
        // includes the points count, which may be 0. The result is empty when there is no name.
        val personalizedMotto = if (!profile.customerName.isBlank()) {
            when {
                lang == "fr" -> "Ravi de vous revoir ${profile.customerName} 👑 (${profile.customerPoints} pts)"
                lang == "en" -> "Welcome back, ${profile.customerName} 👑 (${profile.customerPoints} pts)"
                else -> "مرحباً بعودتك ${profile.customerName} 👑 (${profile.customerPoints} نقطة)"
            }
        } else ""

        val menuBtnLabel = when {
            lang == "fr" -> "Voir le Menu & Commander ☕"
            lang == "en" -> "Browse Menu & Order ☕"
            else -> "تصفح المنيو واطلب الآن ☕"
        }

        val bookLabel = when {
            lang == "fr" -> "Réserver une Table 📅"
            lang == "en" -> "Book a Table 📅"
            else -> "احجز طاولتك الآن 📅"
        }

        val laterLabel = when {
            lang == "fr" -> "Merci, plus tard"
            lang == "en" -> "Thanks, maybe later"
            else -> "شكراً، ربما لاحقاً"
        }

        // distanceLabel repeats the same label that is embedded in the body and counter, so a UI
        // can show the distance separately.
        return CreativeInvitePayload(
            generatedTitle,
            generatedBody,
            offerSuffix,
            distLabel,
            counterLabel,
            personalizedMotto,
            menuBtnLabel,
            bookLabel,
            laterLabel
        )
    }

    /**
     * Returns true while the elapsed time since the stored lastTriggeredMs is under cooldownHours.
     * A cooldown of 0 or below disables the check. Nothing here writes lastTriggeredMs, so another
     * caller must record each trigger.
     */
    @JvmStatic
    fun wasRecentlyTriggered(context: Context, profile: ProximityProfile): Boolean {
        val cooldown = profile.cooldownHours
        if (cooldown <= 0) return false
        val prefs = context.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE)
        val last = prefs.getLong("lastTriggeredMs", 0)
        // A missing or zero timestamp means no recorded trigger, so the call never reports a
        // cooldown in that case.
        if (last <= 0) return false
        val nowMs = System.currentTimeMillis()
        // The Int cooldown is widened by the Long multiplier, so it cannot overflow. For example,
        // 6 hours gives 21,600,000 ms, so a trigger 5 hours ago returns true and one 7 hours ago
        // returns false. A clock moved backwards makes the difference negative, which also counts
        // as recent.
        return (nowMs - last) < (cooldown * 3600000L)
    }

    @JvmStatic
    fun hasFineLocation(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, "android.permission.ACCESS_FINE_LOCATION"
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Before Android 10 there is no separate background permission, and fine location also covers
     * the background, so that check stands in.
     */
    @JvmStatic
    fun hasBackgroundLocation(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context, "android.permission.ACCESS_BACKGROUND_LOCATION"
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            hasFineLocation(context)
        }
    }

    /**
     * Any failure, including a failed cast of the system service, is reported as not ignored.
     */
    @JvmStatic
    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Earlier versions are
        // treated as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, "android.permission.POST_NOTIFICATIONS"
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Each key has a default, so a fresh install yields an enabled profile with a 300 m radius, a
     * 6-hour cooldown, the daily offer on and lang "ar". The radius and cooldown are read back as
     * stored, without reclamping.
     */
    @JvmStatic
    fun loadSettings(context: Context): ProximityProfile {
        val prefs = context.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE)
        return ProximityProfile(
            enabled = prefs.getBoolean("enabled", true),
            cafeLat = prefs.getString("cafeLat", "36.8065")?.toDoubleOrNull() ?: 36.8065,
            cafeLng = prefs.getString("cafeLng", "10.1815")?.toDoubleOrNull() ?: 10.1815,
            radiusMeters = prefs.getInt("radiusMeters", 300),
            cooldownHours = prefs.getInt("cooldownHours", 6),
            showDailyOffer = prefs.getBoolean("showDailyOffer", true),
            customMessage = prefs.getString("customMessage", "") ?: "",
            deviceId = prefs.getString("deviceId", "") ?: "",
            customerName = prefs.getString("customerName", "") ?: "",
            customerPhone = prefs.getString("customerPhone", "") ?: "",
            customerPoints = prefs.getInt("customerPoints", 0),
            bonusHook = prefs.getString("bonusHook", "") ?: "",
            lang = prefs.getString("lang", "ar") ?: "ar"
        )
    }

    @JvmStatic
    fun setOptedIn(context: Context) {
        val prefs = context.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("optedIn", true).apply()
    }

    /**
     * Expects JSON with "periodOrders" mapping morning, afternoon and evening to order counts, and
     * "periods" mapping the same keys to arrays of items. Each item has an "id" and an "n" that is
     * either a per-language object or a plain string. Returns null when no habit JSON is saved,
     * the current period is too thin, or no usable names are found.
     */
    @JvmStatic
    fun loadHabit(context: Context, lang: String): HabitPick? {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val prefs = context.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE)
        val habitJson = prefs.getString("habitJson", null) ?: return null
        // Malformed JSON or any other parse failure is swallowed and treated as having no habit.
        try {
            val obj = JSONObject(habitJson)
            val period = when (hour) {
                in 5..11 -> "morning"
                in 12..17 -> "afternoon"
                else -> "evening"
            }
            
            val periodOrders = obj.optJSONObject("periodOrders")
            val count = periodOrders?.optInt(period, 0) ?: 0
            // A period needs at least two recorded orders; a count of 0 or 1, or a missing entry,
            // yields no habit.
            if (count < 2) return null // Not enough orders in this period to form a habit
            
            val periods = obj.optJSONObject("periods")
            val arr: JSONArray? = periods?.optJSONArray(period)
            if (arr == null) return null
            
            val names = arrayListOf<String>()
            val ids = arrayListOf<String>()
            
            // Only the first two entries are examined, so a habit has at most two names, in array
            // order.
            for (i in 0 until min(2, arr.length())) {
                val itemObj = arr.optJSONObject(i)
                if (itemObj != null) {
                    val nameObj = itemObj.optJSONObject("n")
                    var name: String
                    // Name lookup tries the requested language first, then "ar", then "en".
                    // optString returns an empty string for missing keys, which the blank checks
                    // catch.
                    if (nameObj != null) {
                        name = nameObj.optString(lang)
                        if (name.isBlank()) {
                            name = nameObj.optString("ar")
                        }
                        if (name.isBlank()) {
                            name = nameObj.optString("en")
                        }
                    } else {
                        name = itemObj.optString("n")
                    }
                    // Items with blank names are skipped together with their ids, so names and ids
                    // stay index-aligned.
                    if (!name.isBlank()) {
                        names.add(name)
                        ids.add(itemObj.optString("id"))
                    }
                }
            }
            if (names.isEmpty()) return null
            
            return HabitPick(names, ids, count)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Only the cafe and trigger settings are written here; customer fields, lang, bonusHook and
     * habitJson are left untouched. apply() persists asynchronously, but a loadSettings call made
     * right afterwards in the same process already sees the new values.
     */
    @JvmStatic
    fun saveSettings(
        context: Context,
        enabled: Boolean,
        cafeLat: Double,
        cafeLng: Double,
        radiusMeters: Int,
        cooldownHours: Int,
        showDailyOffer: Boolean,
        customMessage: String
    ) {
        // The radius is clamped to 50–5000 m and the cooldown to 0–72 hours, so 20 is stored as 50
        // and 100 hours as 72. A stored 0 disables the cooldown in wasRecentlyTriggered. Every
        // save also sets cafeCoordsSyncedFromRemote to true.
        context.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .putString("cafeLat", cafeLat.toString())
            .putString("cafeLng", cafeLng.toString())
            .putInt("radiusMeters", radiusMeters.coerceIn(50, 5000))
            .putInt("cooldownHours", cooldownHours.coerceIn(0, 72))
            .putBoolean("showDailyOffer", showDailyOffer)
            .putString("customMessage", customMessage)
            .putBoolean("cafeCoordsSyncedFromRemote", true)
            .apply()
    }

}
