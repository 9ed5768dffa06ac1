/*
 * Raises a loud, localized invitation when the device comes within a set radius of the cafe.
 * Location arrives two ways: through a geofence whose broadcasts go to ProximityGeofenceReceiver,
 * and through a one-time read of the last known location that feeds onLocationUpdate.
 * onLocationUpdate measures the distance and calls showInviteNotification. That method builds the
 * text through ProximityHelper and posts it on the high-importance channel. If the system will not
 * sound the alert, it plays the sound itself with a MediaPlayer, kept in
 * ProximityBackgroundService.activeVoicePlayer so that stopVoicePlayer can release it.
 */
package app.proximity

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import com.peltefen.cafe.MainActivity
import com.peltefen.cafe.ProximityBackgroundService
import com.peltefen.cafe.ProximityGeofenceReceiver
import com.peltefen.cafe.ProximityInviteOverlayActivity
import com.peltefen.cafe.R

import java.util.Locale

import org.json.JSONObject

/**
 * Instances hold no fields: the companion makes a fresh one for each location check, and instances
 * share the playing sound only through the service's static player reference.
 */
class ProximityNotifier {

    companion object {
        /**
         * Silent channel, at low importance with no badge, used by the foreground service.
         */
        const val BG_CHANNEL_ID = "hb_proximity_bg_channel"
        /**
         * Loud channel used for every invitation; its sound, vibration and lock-screen visibility
         * are fixed here when the channel is first created.
         */
        const val INVITE_CHANNEL_ID = "hb_proximity_invite_voice_v2"
        private const val GEOFENCE_ID = "HB_CAFE_PROXIMITY_GEOFENCE"

        @JvmStatic
        fun createNotificationChannels(context: Context) {
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // Cleanup old channels
            try {
                // Deleting the earlier invite channel ID removes it from the app's notification
                // settings; any failure is ignored so the new channels are still created.
                notifManager.deleteNotificationChannel("hb_proximity_invite_channel")
            } catch (_: Exception) {}

            // 1. Background Foreground Service Channel (Silent and minimal)
            val bgChannel = NotificationChannel(
                BG_CHANNEL_ID,
                context.getString(R.string.proximity_bg_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            bgChannel.setShowBadge(false)
            notifManager.createNotificationChannel(bgChannel)

            // 2. Loud Invitation Channel with its own sound
            val inviteChannel = NotificationChannel(
                INVITE_CHANNEL_ID,
                context.getString(R.string.bg_notif_channel_invite),
                NotificationManager.IMPORTANCE_HIGH
            )
            val soundUri = getAlertSoundUri(context)
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // Allow Android to play the loud audio notification natively
            inviteChannel.setSound(soundUri, audioAttrs)
            inviteChannel.enableVibration(true)
            // Standard Android pattern format: an initial delay of 0 ms, then alternating vibrate
            // and pause times, giving three pulses of 220, 220 and 280 ms separated by 100 ms
            // pauses.
            inviteChannel.vibrationPattern = longArrayOf(0, 220, 100, 220, 100, 280)
            inviteChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            
            // Creating a channel that already exists does not change its importance or sound, so
            // calling this before every post is harmless and keeps any changes the user made;
            // showInviteNotification reads those settings back to decide whether to play the sound
            // itself.
            notifManager.createNotificationChannel(inviteChannel)
        }

        @JvmStatic
        fun getAlertSoundUri(context: Context): Uri {
            // Builds an android.resource URI from the package name and raw resource ID; both the
            // channel and the notification builder use this URI, and the MediaPlayer fallback
            // opens the same raw file.
            return Uri.parse("android.resource://${context.packageName}/${R.raw.hb_cafe_notif_sound}")
        }

        /**
         * Starts the proximity foreground service; if that fails, registers the geofence directly.
         */
        @JvmStatic
        fun startProximityService(context: Context) {
            val appContext = context.applicationContext
            val serviceIntent = Intent(appContext, ProximityBackgroundService::class.java)
                .setAction("com.peltefen.cafe.ACTION_START_OR_UPDATE")
            try {
                // Starting the service can throw, for example when the platform refuses a
                // foreground start from the background; the geofence is then registered directly
                // so proximity checks still happen.
                appContext.startForegroundService(serviceIntent)
            } catch (_: Exception) {
                registerGeofences(appContext)
            }
        }

        /**
         * Replaces the cafe geofence and checks the last known location once.
         */
        @JvmStatic
        fun registerGeofences(context: Context) {
            val appContext = context.applicationContext
            val settings = ProximityHelper.loadSettings(appContext)
            // Nothing is registered when the feature is off or location permission is missing, and
            // the last-location check below is skipped too.
            if (!settings.enabled || !ProximityHelper.hasFineLocation(appContext)) return

            try {
                val geofencingClient = LocationServices.getGeofencingClient(appContext)
                // One fixed request ID means at most one cafe geofence exists. It never expires
                // and fires on entry or on dwell; dwell needs 15000 ms inside the radius, and the
                // system may batch alerts by up to 5000 ms.
                val geofence = Geofence.Builder()
                    .setRequestId(GEOFENCE_ID)
                    .setCircularRegion(settings.cafeLat, settings.cafeLng, settings.radiusMeters.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(15000)
                    .setNotificationResponsiveness(5000)
                    .build()
                // The initial triggers make a device that is already inside the circle when the
                // geofence is added fire at once, instead of waiting for it to leave and come
                // back.
                val request = GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .addGeofence(geofence)
                    .build()
                val receiverContext = appContext.applicationContext
                val pendingIntent = PendingIntent.getBroadcast(
                    receiverContext,
                    303,
                    Intent(receiverContext, ProximityGeofenceReceiver::class.java),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On API 31 and later the intent must be mutable so Play services can add
                        // the geofencing event extras that the receiver reads.
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    }
                )
                // Remove any previous registration before adding the new one
                geofencingClient.removeGeofences(listOf(GEOFENCE_ID)).addOnSuccessListener {
                    // The add runs only after the removal succeeds, so the new radius and centre
                    // replace the old geofence instead of sitting next to it.
                    geofencingClient.addGeofences(request, pendingIntent)
                }
            } catch (_: Exception) {}

            try {
                // This covers a device that is already at the cafe before any geofence event
                // arrives; a null location, such as when no fix is cached, is silently skipped.
                LocationServices.getFusedLocationProviderClient(appContext).lastLocation
                    .addOnSuccessListener { location: Location? ->
                        if (location != null) {
                            ProximityNotifier().onLocationUpdate(appContext, location)
                        }
                    }
            } catch (_: Exception) {}
        }
    }

    /**
     * Builds and displays the loud proximity invitation notification.
     * If testMode is true, it triggers immediately regardless of cooldown or triggered flags.
     */
    fun showInviteNotification(context: Context, distMeters: Int, testMode: Boolean = false, customTitle: String? = null, customBody: String? = null, customBonus: String? = null) {
        val settings = ProximityHelper.loadSettings(context)
        
        // In test mode the enabled flag and the cooldown check are both skipped, and no trigger
        // time is written.
        if (!testMode) {
            if (!settings.enabled) return
            if (ProximityHelper.wasRecentlyTriggered(context, settings)) return
            
            // Set triggered state now!
            context.getSharedPreferences("hb_proximity_native_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("lastTriggeredMs", System.currentTimeMillis())
                .apply()
        }
        
        val lang = settings.lang
        val habit = ProximityHelper.loadHabit(context, lang)
        
        // Calculate Top Deal suffix
        var topDealSuffix = ""
        // Format top deals suffix only if habit is available
        if (habit != null && habit.ids.isNotEmpty()) {
            // Each habit product ID is looked up in the stored offer-price JSON. Blank IDs,
            // missing keys, unreadable JSON and NaN values all give 0.0, so they never count as a
            // deal.
            val offersPrices = habit.ids.map { productId ->
                var price = 0.0
                if (!productId.isBlank()) {
                    try {
                        val pricesJson = context.getSharedPreferences("hb_bg_notif_prefs", Context.MODE_PRIVATE)
                            .getString("offerPrices", null)
                        if (pricesJson != null) {
                            val value = JSONObject(pricesJson).optDouble(productId, 0.0)
                            if (!value.isNaN()) {
                                price = value
                            }
                        }
                    } catch (_: Exception) {}
                }
                price
            }
            // The first positive price in habit order is used. For example, prices [0.0, 4.5, 2.0]
            // give 4.5, and all zeros give no suffix.
            val topDealPrice = offersPrices.firstOrNull { it > 0.0 }
            if (topDealPrice != null) {
                // Locale.US keeps a period as the decimal separator whatever the device locale;
                // 4.5 becomes "4.500".
                val formattedPrice = String.format(Locale.US, "%.3f", topDealPrice)
                // The language code chooses the wording: "fr" and "en" have their own text, and
                // any other value falls through to the third text.
                topDealSuffix = when (lang) {
                    "fr" -> " \ud83d\udd25 Et il est en offre maintenant \u00e0 $formattedPrice TND !"
                    "en" -> " \ud83d\udd25 And it's on special offer right now at $formattedPrice TND!"
                    else -> " \ud83d\udd25 \u0648\u0647\u0648 \u0627\u0644\u0622\u0646 \u0628\u0633\u0639\u0631 \u0627\u0644\u0639\u0631\u0636 " +
                        formattedPrice + " \u062f.\u062a!"
                }
            }
        }

        // Compose standard rich message using bonus item hook
        val message = ProximityHelper.buildMessage(settings, distMeters, habit, topDealSuffix)

        // Apply overrides if test params are supplied
        val overlayTitle = if (!customTitle.isNullOrBlank()) customTitle else message.title
        val overlayBody = if (!customBody.isNullOrBlank()) customBody else message.body
        // The bonus override uses the elvis operator, unlike title and body, so an empty
        // customBonus still replaces the hook; the combined text then holds the body alone.
        val finalBonusHook = customBonus ?: message.bonusHook

        // Mask 48 keeps both badges of the built message.
        val finalMessage = CreativeInvitePayload.`copy$default`(message, overlayTitle, overlayBody, finalBonusHook, null, null, 48)

        // The channel must exist before notify; this also restores the channel if it was deleted.
        createNotificationChannels(context)

        // Actions
        val requestCode = 210
        
        // 1. Open the full-screen style Custom Overlay on click!
        val overlayIntent = Intent(context, ProximityInviteOverlayActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an overlay that is already on top of its task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("extra_title", finalMessage.title)
            putExtra("extra_body", finalMessage.body)
            putExtra("extra_hook", finalMessage.bonusHook)
            putExtra("extra_radar", finalMessage.radarBadge)
            putExtra("extra_vip", finalMessage.vipBadge)
            putExtra("extra_dist_meters", distMeters)
        }
        val pendingOverlayIntent = PendingIntent.getActivity(
            context,
            requestCode,
            overlayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 2. Quick Order -> Open customer setup view
        val orderIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("extra_open_view", "customer-setup")
        }
        // Order and book intents both target MainActivity and differ only in extras, which do not
        // count when PendingIntents are compared, so the separate request codes 211 and 212 keep
        // FLAG_UPDATE_CURRENT from merging them.
        val orderPendingIntent = PendingIntent.getActivity(context, requestCode + 1, orderIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 3. Reserve Table -> Open Book Table view
        val bookIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("extra_open_view", "book-table")
        }
        val bookPendingIntent = PendingIntent.getActivity(context, requestCode + 2, bookIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The expanded text adds the bonus hook on its own line, while the collapsed text shows
        // only the body.
        val combinedBodyText = if (!finalMessage.bonusHook.isBlank()) {
            "${finalMessage.body}\n${finalMessage.bonusHook}"
        } else {
            finalMessage.body
        }

        // Prepare large logo bitmap
        var largeIconBitmap: Bitmap? = null
        try {
            // If the icon cannot be decoded, the notification is still shown, only without a large
            // icon.
            largeIconBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.hb_app_icon)
        } catch (_: Exception) {}

        val soundUri = getAlertSoundUri(context)

        val notifBuilder = NotificationCompat.Builder(context, INVITE_CHANNEL_ID)
            .setSmallIcon(R.drawable.hb_notif_icon)
            .setContentTitle(finalMessage.title)
            .setContentText(finalMessage.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(combinedBodyText))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setSound(soundUri)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 220, 100, 220, 100, 280))
            .setContentIntent(pendingOverlayIntent) // Tapping opens OVERLAY instead of MainActivity
            .setFullScreenIntent(pendingOverlayIntent, true)
            .addAction(0, finalMessage.orderBtn, orderPendingIntent)
            .addAction(0, finalMessage.bookBtn, bookPendingIntent)

        if (largeIconBitmap != null) {
            notifBuilder.setLargeIcon(largeIconBitmap)
        }

        val notification = notifBuilder.build()

        val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Starts true and becomes false only when the notification was posted and the system
        // itself will play a sound.
        var requiresVoiceFallback = true
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                // Cancelling first makes a repeat invitation alert again instead of silently
                // updating the visible one, since the same ID 2002 is reused.
                notifManager.cancel(2002)
            } catch (_: Exception) {}
            notifManager.notify(2002, notification)
            
            // The system plays the sound only if notifications are enabled and the channel is audible
            try {
                // For example, if the user lowered the channel to low importance or removed its
                // sound, the check fails and the MediaPlayer plays the file instead. The same
                // happens on API 33 and later when POST_NOTIFICATIONS was denied and nothing was
                // posted.
                if (notifManager.areNotificationsEnabled()) {
                    val channel = notifManager.getNotificationChannel(INVITE_CHANNEL_ID)
                    if (channel != null && channel.importance >= NotificationManager.IMPORTANCE_DEFAULT && channel.sound != null) {
                        requiresVoiceFallback = false
                    }
                }
            } catch (_: Exception) {}
        }

        if (requiresVoiceFallback) {
            // Play the alert sound with MediaPlayer
            synchronized(this) {
                val appCtx = context.applicationContext
                try {
                    val audioManager = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    // Vibrate and silent ringer modes suppress the fallback sound for real
                    // triggers; test mode ignores the ringer and plays as media.
                    if (!testMode && audioManager != null && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                        // Skip playing programmatic voice if phone is muted/silent in real-world trigger mode
                        return@synchronized
                    }
                    // Safety cleanup of any stuck player instance
                    stopVoicePlayer()

                    // stopVoicePlayer runs first so the previous player is stopped and released
                    // before the shared reference points to this one.
                    MediaPlayer().apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(if (testMode) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        val afd = appCtx.resources.openRawResourceFd(R.raw.hb_cafe_notif_sound)
                        if (afd != null) {
                            try {
                                // MediaPlayer allows the caller to close the descriptor as soon as
                                // setDataSource returns, so the finally block closes it even when
                                // the call throws.
                                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                            } finally {
                                try {
                                    afd.close()
                                } catch (_: Exception) {}
                            }
                            setOnCompletionListener(VoicePlayerCompletionListener())
                            setOnErrorListener(VoicePlayerErrorListener())
                            prepare()
                            // The reference is published before start so stopVoicePlayer can find
                            // and release this player at any time; on any failure the catch below
                            // releases whatever was stored.
                            ProximityBackgroundService.activeVoicePlayer = this
                            start()
                        }
                    }
                } catch (_: Exception) {
                    stopVoicePlayer()
                }
            }
        }
        
        // Also show the custom overlay when drawing over other apps is allowed
        if (Settings.canDrawOverlays(context)) {
            val appCtx = context.applicationContext
            // The overlay is posted to the helper's handler instead of being shown inline, and
            // uses the application context so it does not depend on the caller's lifetime.
            InviteOverlayHelper.handler.post {
                InviteOverlayHelper.showOverlay(appCtx, finalMessage)
            }
        }
    }

    /**
     * Stops and releases the currently playing voice alert, if any.
     */
    @Synchronized
    fun stopVoicePlayer() {
        val mp = ProximityBackgroundService.activeVoicePlayer
        // The shared field is cleared before stopping, so a later call never tries to release the
        // same player twice.
        ProximityBackgroundService.activeVoicePlayer = null
        if (mp != null) {
            try {
                if (mp.isPlaying) {
                    mp.stop()
                }
            } catch (_: Exception) {}
            try {
                mp.release()
            } catch (_: Exception) {}
        }
    }

    // Location update processor
    fun onLocationUpdate(context: Context, location: Location) {
        val settings = ProximityHelper.loadSettings(context)
        if (!settings.enabled) return

        val dist = ProximityHelper.distanceMeters(
            location.latitude,
            location.longitude,
            settings.cafeLat,
            settings.cafeLng
        )

        // The comparison is inclusive: with a 150 m radius, a distance of exactly 150 triggers.
        // showInviteNotification checks the cooldown again before it posts anything.
        if (dist <= settings.radiusMeters) {
            // Check if already triggered recently
            if (!ProximityHelper.wasRecentlyTriggered(context, settings)) {
                showInviteNotification(context, dist, false)
            }
        }
    }
}
