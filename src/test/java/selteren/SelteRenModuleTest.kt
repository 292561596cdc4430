/*
 * These tests drive SelteRenModule under Robolectric, calling its functions by name through the
 * stub definition against the application's NotificationManager. Each test builds JSON with
 * state(), posts it through show() and reads back the notification under 4117 with posted(). Rest
 * ends come from System.currentTimeMillis, so passRest combines a real sleep with main-looper
 * idling. JUnit creates a fresh instance for every test, so each test gets its own module.
 */
package selteren

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelteRenModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val module = definitionFor(app)

  private fun definitionFor(ctx: Application?) =
    SelteRenModule().apply { appContext = AppContext(ctx) }.definition()

  /**
   * Unit leaves restEndMs out, and any other value is spliced in raw. So null gives JSON null,
   * "\"soon\"" gives a JSON string and a number gives a literal; state(1000) ends with
   * ,"restEndMs":1000}.
   */
  private fun state(restEndMs: Any?) =
    """{"title":"Squat","detail":"Set 2","next":"Bench","nextLabel":"Next","restLabel":"Rest",
    "progress":"2/5"${if (restEndMs == Unit) "" else ""","restEndMs":$restEndMs"""}}"""

  /**
   * The session "a/b?c-1" comes back in the tap URI as training/abc-1, and "Workout" becomes the
   * channel name.
   */
  private fun show(state: String) = module.call("showAsync", "a/b?c-1", state, "Workout")

  private fun posted(): Notification? = shadowOf(manager).getNotification(4117)

  private fun passRest(endMs: Long) {
    // The 20 ms margin puts the clock past the end. maxOf keeps the sleep from going negative when
    // the end has already passed, since Thread.sleep rejects negative values.
    Thread.sleep(maxOf(0, endMs - System.currentTimeMillis() + 20))
    // This runs main-looper tasks that fall due within one second of Robolectric time, which is
    // where the tests expect the rest-end repost to happen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
  }

  /**
   * In the non-resting layout, the next step is joined to the detail with " · ", the progress
   * stands alone as subtext, and there is no chronometer.
   */
  private fun assertNotResting(n: Notification) {
    assertEquals("Set 2 · Next: Bench", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("2/5", n.extras.getString(Notification.EXTRA_SUB_TEXT))
    assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
  }

  /**
   * Each step narrows permission: first no context, then the module's channel pre-created with
   * IMPORTANCE_NONE, then notifications turned off for the whole app. Every one of them gives
   * false.
   */
  @Test fun isAllowedFollowsNotificationsAndChannel() {
    assertEquals(true, module.call("isAllowed"))
    assertEquals(false, definitionFor(null).call("isAllowed"))
    manager.createNotificationChannel(NotificationChannel("workout-live", "W", NotificationManager.IMPORTANCE_NONE))
    assertEquals(false, module.call("isAllowed"))
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals(false, module.call("isAllowed"))
  }

  @Test fun showWhileRestingPostsCountdown() {
    // In the resting layout, the detail alone is the text, restLabel is joined to the progress as
    // subtext, and a count-down chronometer's when equals restEndMs exactly.
    val end = System.currentTimeMillis() + 60_000
    assertEquals(true, show(state(end)))
    val channel = manager.getNotificationChannel("workout-live")
    assertEquals("Workout", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    val n = posted()!!
    assertEquals("Squat", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Set 2", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("Rest · 2/5", n.extras.getString(Notification.EXTRA_SUB_TEXT))
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    assertEquals(end, n.`when`)
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val tap = shadowOf(n.contentIntent).savedIntent
    assertTrue(tap.data.toString().endsWith(":///training/abc-1"))
    assertEquals(app.packageName, tap.`package`)
  }

  @Test fun showWithoutRestShowsNextLine() {
    // A missing, null, non-numeric or long-past rest end (1000 ms after the epoch) all count as
    // not resting.
    for (restEndMs in listOf(Unit, null, "\"soon\"", 1000)) {
      assertEquals(true, show(state(restEndMs)))
      assertNotResting(posted()!!)
    }
  }

  @Test fun showRefusesInvalidStateAndDisabledNotifications() {
    // Unparsable state and disabled notifications both give false, and nothing is left posted.
    assertEquals(false, show("not json"))
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals(false, show(state(Unit)))
    assertNull(posted())
  }

  @Test fun restEndRepostsWithNextLine() {
    val end = System.currentTimeMillis() + 200
    show(state(end))
    passRest(end)
    assertNotResting(posted()!!)
  }

  /**
   * The second show has no rest end. After the first show's end passes, the newer title still
   * stands, so the older timer did not repost over it.
   */
  @Test fun newerShowCancelsOlderTimer() {
    val end = System.currentTimeMillis() + 200
    show(state(end))
    module.call("showAsync", "x", """{"title":"Newer"}""", "Workout")
    passRest(end)
    assertEquals("Newer", posted()!!.extras.getString(Notification.EXTRA_TITLE))
  }

  @Test fun endAndDestroyCancelTimer() {
    val end = System.currentTimeMillis() + 200
    show(state(end))
    // endAsync resolves to null and removes the notification, and nothing is reposted once the old
    // rest end passes.
    assertNull(module.call("endAsync"))
    assertNull(posted())
    passRest(end)
    assertNull(posted())

    val end2 = System.currentTimeMillis() + 200
    show(state(end2))
    // onDestroy, unlike endAsync, leaves the notification up and still counting down after the end
    // passes, so only the timer was stopped.
    module.onDestroy()
    passRest(end2)
    assertTrue(posted()!!.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
  }
}
