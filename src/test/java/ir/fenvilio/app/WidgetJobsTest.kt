/*
 * Exercises the widget's work, rendering and settings end to end under Robolectric. A local
 * HttpServer on a free port serves /api/prices with a status and a USD price that each test can
 * change, and the fenvilio.site property points the worker at it. The synchronous WorkManager
 * executor runs enqueued work inside the call that enqueues it. So assertions right after place()
 * or refreshNow() see the fetched cache and the redrawn bitmap. Tests check pixels of the widget's
 * bitmap, the cache, the request count and WorkInfo states.
 */
package ir.fenvilio.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * The dp offsets and sizes below are converted with the display density capped at 2.5, the
     * scale these assertions expect the widget bitmap to use.
     */
    private val density = app.resources.displayMetrics.density.coerceAtMost(2.5f)
    private var status = 200
    private var usd = 61234.0
    /**
     * Counts fetches, so a test can tell a redraw from cache apart from a new request.
     */
    private var requests = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        // The body is rebuilt on every request, so a changed usd shows up in the next fetch. With
        // status 500 the same body is still sent, but reading an error status through URL throws,
        // so the worker takes its failure path.
        server.createContext("/api/prices") { ex ->
            requests++
            val body = """{"prices":{"USD":[$usd,1.5],"EUR":[70000,-0.4]},
                "sparks":{"USD":[60000,$usd]},"time":${System.currentTimeMillis()}}""".toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("fenvilio.site", "http://127.0.0.1:${server.address.port}")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun tearDown() {
        server.stop(0)
        // Cleared so that later tests fall back to SITE.
        System.clearProperty("fenvilio.site")
    }

    /**
     * Returns only after any refresh started by placing has run, because of the synchronous
     * executor.
     */
    private fun place() = shadowOf(manager).createWidget(PriceWidgetProvider::class.java, R.layout.widget_root)

    private fun picture(id: Int): Bitmap =
        (shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.widget_image)!!.drawable as BitmapDrawable).bitmap

    // The header's status dot: green when live, orange when offline, none while loading.
    private fun dot(id: Int) = picture(id).getPixel((15 * density).toInt(), (20 * density).toInt())

    /**
     * single() fails the test unless exactly one unique periodic job exists.
     */
    private fun periodic() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("fenvilio-widget-periodic").get().single().state

    /**
     * WorkManager tags every request with its worker class name, so this counts periodic and
     * one-time refreshes together.
     */
    private fun works() =
        WorkManager.getInstance(app).getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get().size

    private fun cacheAged(ms: Long) = Prefs.saveCache(
        app, MarketData(mapOf("USD" to (1.0 to 0.0)), emptyMap(), System.currentTimeMillis() - ms),
    )

    @Test
    fun placingSchedulesRefreshAndDrawsPrices() {
        val id = place()
        assertEquals(WorkInfo.State.ENQUEUED, periodic())
        assertEquals(61234.0, Prefs.loadCache(app)!!.prices.getValue("USD").first, 0.0)
        assertEquals(0xFF30D158.toInt(), dot(id))
    }

    @Test
    fun onlyMissingOrStaleCacheIsRefreshedAtOnce() {
        // Failing fetches leave each aged cache in place, so the second placement still sees a
        // cache three minutes old.
        status = 500
        cacheAged(60_000)
        place()
        // A cache one minute old gets only the periodic job. At three minutes a one-time refresh
        // is added, while KEEP leaves a single periodic job, giving 2.
        assertEquals(1, works())
        cacheAged(3 * 60_000)
        place()
        assertEquals(2, works())
    }

    @Test
    fun refreshSavesAndRedrawsEveryWidget() {
        val ids = listOf(place(), place())
        val before = picture(ids[1])
        usd = 65000.0
        WidgetUpdateWorker.refreshNow(app)
        assertEquals(65000.0, Prefs.loadCache(app)!!.prices.getValue("USD").first, 0.0)
        ids.forEach { assertFalse(picture(it).sameAs(before)) }
    }

    @Test
    fun failedFetchDrawsCacheOfflineOrLoading() {
        status = 500
        val id = place()
        assertNull(Prefs.loadCache(app))
        // With no cache the worker renders null, so the dot is neither green nor orange.
        val loading = dot(id)
        assertNotEquals(0xFF30D158.toInt(), loading)
        assertNotEquals(0xFFFF9F0A.toInt(), loading)

        status = 200
        WidgetUpdateWorker.refreshNow(app)
        val cached = Prefs.loadCache(app)
        status = 500
        WidgetUpdateWorker.refreshNow(app)
        assertEquals(0xFFFF9F0A.toInt(), dot(id))
        // The offline mark applies only to what is drawn; the saved cache stays as the last good
        // fetch.
        assertEquals(cached, Prefs.loadCache(app))
    }

    @Test
    fun resizeRedrawsFromCacheAtNewSize() {
        val id = place()
        val fetched = requests
        // Resizing redraws at 150 by 120 dp, e.g. 300 by 240 px at density 2, without a new
        // request.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120)
        })
        assertEquals((150 * density).toInt(), picture(id).width)
        assertEquals((120 * density).toInt(), picture(id).height)
        assertEquals(fetched, requests)
    }

    private fun views(root: View): List<View> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    @Test
    fun configuringChoosesSymbolsUpToTheCap() {
        val id = place()
        val activity = Robolectric.buildActivity(
            MainActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        ).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        val all = views(activity.window.decorView)
        val boxes = all.filterIsInstance<CheckBox>()
        // A fresh widget starts with exactly the defaults checked, in checkbox order.
        assertEquals(DEFAULT_SYMBOLS.map { ASSETS.getValue(it).name }, boxes.filter { it.isChecked }.map { it.text })
        val gbp = boxes.single { it.text == ASSETS.getValue("GBP").name }
        // Rejected because the defaults already fill the cap; unchecking USD next frees a slot for
        // GBP.
        gbp.performClick()
        assertFalse(gbp.isChecked)
        boxes.single { it.text == ASSETS.getValue("USD").name }.performClick()
        gbp.performClick()
        // CheckBox is a Button subclass, so checkboxes are excluded to find the save button.
        all.filterIsInstance<Button>().single { it !is CheckBox }.performClick()

        assertEquals(DEFAULT_SYMBOLS.drop(1) + "GBP", Prefs.symbols(app, id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyChoiceFromTapFallsBackToDefaultsForEveryWidget() {
        val ids = listOf(place(), place())
        ids.forEach { Prefs.setSymbols(app, it, listOf("TRY")) }
        // The intent carries no widget id, as after a tap, so every placed widget is a target and
        // the boxes show the first widget's TRY.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(activity.window.decorView)
        // Unchecking the only checked box saves an empty list, which reads back as the defaults.
        all.filterIsInstance<CheckBox>().single { it.isChecked }.performClick()
        all.filterIsInstance<Button>().single { it !is CheckBox }.performClick()
        ids.forEach { assertEquals(DEFAULT_SYMBOLS, Prefs.symbols(app, it)) }
    }

    @Test
    fun tapOpensMainActivity() {
        val id = place()
        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun removingDropsSymbolsAndTheLastCancelsRefresh() {
        val ids = listOf(place(), place())
        ids.forEach { Prefs.setSymbols(app, it, listOf("TRY")) }
        val provider = shadowOf(manager).getAppWidgetProviderFor(ids[0])
        // A deletion resets only that widget's symbols; the periodic job survives until the
        // provider is disabled.
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]))
        assertEquals(DEFAULT_SYMBOLS, Prefs.symbols(app, ids[0]))
        assertEquals(listOf("TRY"), Prefs.symbols(app, ids[1]))
        assertEquals(WorkInfo.State.ENQUEUED, periodic())
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertEquals(WorkInfo.State.CANCELLED, periodic())
    }
}
