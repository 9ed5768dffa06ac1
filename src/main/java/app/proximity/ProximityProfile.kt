package app.proximity

/** The proximity settings and customer details, as ProximityHelper.loadSettings reads them. */
data class ProximityProfile(
    @JvmField val enabled: Boolean,
    @JvmField val cafeLat: Double,
    @JvmField val cafeLng: Double,
    @JvmField val radiusMeters: Int,
    @JvmField val cooldownHours: Int,
    @JvmField val showDailyOffer: Boolean,
    @JvmField val customMessage: String,
    @JvmField val deviceId: String,
    @JvmField val customerName: String,
    @JvmField val customerPhone: String,
    @JvmField val customerPoints: Int,
    @JvmField val bonusHook: String,
    @JvmField val lang: String,
)
