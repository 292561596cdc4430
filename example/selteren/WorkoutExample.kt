// The Expo host's part, played under Robolectric: creates SelteRenModule, hands it the application
// Context and calls its functions as an app's JavaScript would, with the system properties session,
// state and channel. README's start command runs it; plain `mvn test` leaves it out.
package selteren

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

/**
 * Robolectric supplies the Android framework here, so the NotificationManager is a shadowed one
 * whose posted notifications can be read back.
 */
@RunWith(RobolectricTestRunner::class)
class WorkoutExample {
  /**
   * This is the same application the module receives, so anything the module posts shows up
   * through this manager.
   */
  private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

  @Test fun run() {
    // appContext is lateinit, so it has to be set before definition() or any function call reads
    // it.
    val module = SelteRenModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }.definition()
    println("isAllowed: ${module.call("isAllowed")}")
    // A missing property becomes an empty string, which is not JSON; the tests show showAsync
    // refusing such state with false, and then nothing is printed.
    val args = listOf("session", "state", "channel").map { System.getProperty(it, "") }
    println("showAsync: ${module.call("showAsync", *args.toTypedArray())}")
    val shown = printNotification()
    // Only a rest countdown gets a second look. The loop waits on the real clock until it passes
    // the notification's when, which is the rest end. Idling the main looper for a second then
    // lets the module's rest-end repost run, so the second print shows the next-step line instead
    // of the countdown.
    if (shown != null && shown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) {
      while (System.currentTimeMillis() <= shown.`when`) Thread.sleep(50)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
      printNotification()
    }
    // endAsync comes first and onDestroy second; the count printed after them shows what is still
    // posted.
    println("endAsync: ${module.call("endAsync")}")
    module.onDestroy()
    println("notifications left: ${manager.activeNotifications.size}")
  }

  private fun printNotification(): Notification? {
    // This is null when nothing is posted under 4117, as after a refused showAsync.
    val n = shadowOf(manager).getNotification(4117) ?: return null
    val channel = manager.getNotificationChannel(n.channelId)
    // when holds epoch milliseconds, printed as a UTC instant, and it is read only while the
    // chronometer is shown.
    val countdown = if (n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) "to ${Instant.ofEpochMilli(n.`when`)}" else "none"
    println(
      "notification: channel ${channel.name} (importance ${channel.importance}) | title ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
        " | text ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | subtext ${n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}" +
        " | countdown $countdown | ongoing ${n.flags and Notification.FLAG_ONGOING_EVENT != 0} | tap ${shadowOf(n.contentIntent).savedIntent.data}",
    )
    return n
  }
}
