/*
 * Shows and removes one ongoing notification that mirrors a workout's state, which JavaScript
 * passes in as a JSON string. showAsync parses the state, makes sure the channel exists and posts
 * the notification. When a rest end time lies in the future, it also starts a main-thread runnable
 * that polls until that time passes and then reposts, so the countdown is dropped. endAsync and
 * OnDestroy cancel that runnable, and endAsync also removes the notification. Every change to the
 * pending runnable happens under one lock, so each new showAsync replaces any earlier timer.
 */
package selteren

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class SelteRenModule : Module() {
  companion object {
    private const val CHANNEL_ID = "workout-live"
    /**
     * A fixed ID, so each post replaces the previous notification and endAsync cancels it. It
     * doubles as the PendingIntent request code.
     */
    private const val NOTIFICATION_ID = 4117
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  private val lock = Any()
  /**
   * The only live timer. A runnable that no longer finds itself here stops, so a cancelled timer
   * cannot repost old state.
   */
  private var pendingRunnable: Runnable? = null

  override fun definition() = ModuleDefinition {
    Name("VestheticsWorkoutActivity")

    Function("isAllowed") {
      val ctx = context ?: return@Function false
      return@Function isNotificationAllowed(ctx)
    }

    AsyncFunction("showAsync") { sessionId: String, stateJSON: String, channelName: String ->
      val ctx = context ?: return@AsyncFunction false
      // Returns false before parsing when app notifications are off. Malformed JSON also yields
      // false rather than an error.
      if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return@AsyncFunction false

      val state = try {
        JSONObject(stateJSON)
      } catch (e: Exception) {
        return@AsyncFunction false
      }

      createChannel(ctx, channelName)

      synchronized(lock) {
        // Cancelling before posting keeps an older timer from later overwriting this state.
        cancelPendingUpdate()

        val posted = postNotification(ctx, sessionId, state)
        if (!posted) return@AsyncFunction false

        val endMs = parseRestEnd(state)
        // For example, an end 30 s ahead starts a timer. An end already past just posts once
        // without a countdown.
        if (endMs != null && endMs > System.currentTimeMillis()) {
          scheduleUpdate(ctx, sessionId, state, endMs)
        }

        return@AsyncFunction true
      }
    }

    AsyncFunction("endAsync") {
      val ctx = context ?: return@AsyncFunction null
      synchronized(lock) {
        cancelPendingUpdate()
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
      }
      return@AsyncFunction null
    }

    OnDestroy {
      synchronized(lock) { cancelPendingUpdate() }
    }
  }

  private val context: Context?
    get() = appContext.reactContext

  private fun isNotificationAllowed(ctx: Context): Boolean {
    // Counts as allowed only if app notifications are on and the channel is not blocked. A channel
    // that has not been created yet gives null importance, which passes.
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
      (ctx.getSystemService(NotificationManager::class.java)
        ?.getNotificationChannel(CHANNEL_ID)
        ?.importance != NotificationManager.IMPORTANCE_NONE)
  }

  private fun parseRestEnd(state: JSONObject): Long? {
    // A missing or JSON-null key gives null. A number is truncated to whole milliseconds.
    return if (state.isNull("restEndMs")) null
    else state.optDouble("restEndMs").toLong()
  }

  private fun postNotification(ctx: Context, sessionId: String, state: JSONObject): Boolean {
    return try {
      NotificationManagerCompat.from(ctx).notify(
        NOTIFICATION_ID,
        buildNotification(ctx, sessionId, state),
      )
      true
    } catch (e: SecurityException) { false }
  }

  private fun scheduleUpdate(ctx: Context, sessionId: String, state: JSONObject, endMs: Long) {
    val runnable = object : Runnable {
      override fun run() {
        synchronized(lock) {
          if (pendingRunnable !== this) return
          val now = System.currentTimeMillis()
          val remaining = endMs - now
          if (remaining > 0) {
            // Polls at most once a second. With 2500 ms left it waits 1000, then 1000, then 500.
            mainHandler.postDelayed(this, minOf(remaining, 1000))
          } else {
            pendingRunnable = null
            // By now restEndMs is past, so the rebuilt notification drops the chronometer and
            // shows the next line again.
            postNotification(ctx, sessionId, state)
          }
        }
      }
    }
    pendingRunnable = runnable
    // coerceAtLeast covers the end passing between the caller's check and this line.
    mainHandler.postDelayed(runnable, minOf(endMs - System.currentTimeMillis(), 1000).coerceAtLeast(0))
  }

  private fun cancelPendingUpdate() {
    pendingRunnable?.let { mainHandler.removeCallbacks(it) }
    pendingRunnable = null
  }

  private fun createChannel(ctx: Context, name: String) {
    val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
    val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW).apply {
      setShowBadge(false)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    manager.createNotificationChannel(channel)
  }

  private fun buildContentIntent(ctx: Context, sessionId: String): PendingIntent {
    // Keeps only letters, digits and hyphens, so "ab/c?1" becomes "abc1" and cannot change the URI
    // path.
    val safeSessionId = sessionId.filter { it.isLetterOrDigit() || it == '-' }
    val uri = Uri.parse("vesthetics:///training/$safeSessionId")
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
      setPackage(ctx.packageName)
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    return PendingIntent.getActivity(
      ctx,
      NOTIFICATION_ID,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun buildNotification(ctx: Context, sessionId: String, state: JSONObject): Notification {
    val title = state.optString("title")
    val detail = state.optString("detail")
    val next = state.optString("next")
    val nextLabel = state.optString("nextLabel")
    val restLabel = state.optString("restLabel")
    val progress = state.optString("progress")
    val restEndMs = parseRestEnd(state)
    // Decided at build time, so the same state builds differently before and after the rest ends.
    val isResting = restEndMs != null && restEndMs > System.currentTimeMillis()

    val lines = ArrayList<String>()
    if (detail.isNotEmpty()) lines.add(detail)
    if (!isResting && next.isNotEmpty()) lines.add("$nextLabel: $next")
    val body = lines.joinToString(" · ")

    val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(getNotificationIconId(ctx))
      .setContentTitle(title)
      .setContentText(body)
      .setSubText(if (isResting) "$restLabel · $progress" else progress)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(buildContentIntent(ctx, sessionId))

    if (isResting) {
      builder
        .setWhen(restEndMs!!)
        .setShowWhen(true)
        .setUsesChronometer(true)
        .setChronometerCountDown(true)
    } else {
      builder
        .setShowWhen(false)
        .setUsesChronometer(false)
    }

    // Android 16 (API 36) Live Update promotion hint
    if (Build.VERSION.SDK_INT >= 36) {
      builder.addExtras(Bundle().apply {
        putBoolean("android.requestPromotedOngoing", true)
      })
    }

    return builder.build()
  }

  private fun getNotificationIconId(ctx: Context): Int {
    val resources = ctx.resources
    val resId = resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
    // getIdentifier returns 0 when no such drawable exists, so the app icon is used instead.
    if (resId != 0) return resId
    return ctx.applicationInfo.icon
  }
}
