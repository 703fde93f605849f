/*
 * Plays a scripted widget session under Robolectric against the price site named by the
 * fenvilio.site property, printing numbered steps and saving PNGs under target. WorkManager gets a
 * synchronous executor first, so the refresh queued by placing a widget has finished before step 2
 * reads its picture and the cache. The widget is then resized and tapped, and the activity the tap
 * starts is built and drawn to a bitmap.
 */
package ir.fenvilio.app

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the home screen for one run of the widget (not part of the test suite):
 * mvn -B test -Dtest=HomeScreen -Dfenvilio.site=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    private fun save(bitmap: Bitmap, name: String): String {
        val file = File("target", name)
        // PNG is lossless and ignores the quality argument, and the path is relative to the
        // working directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "$file (${bitmap.width}x${bitmap.height})"
    }

    /**
     * The non-null assertion and the cast make the run fail if the widget has no drawn picture
     * yet.
     */
    private fun widget(id: Int, name: String) = save(
        (shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.widget_image)!!.drawable as BitmapDrawable).bitmap,
        name,
    )

    private fun prices(id: Int): String {
        val cache = Prefs.loadCache(app) ?: return "no prices cached"
        // Lists only the symbols that have a cached price, each with the first value of its pair,
        // e.g. "USD 61234.0, EUR 70000.0 (offline)".
        val shown = Prefs.symbols(app, id).filter { it in cache.prices }
        return shown.joinToString(", ") { "$it ${cache.prices.getValue(it).first}" } +
            if (cache.offline) " (offline)" else ""
    }

    @Test
    fun run() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        println("1. WorkManager ready; price site ${System.getProperty("fenvilio.site") ?: SITE}")

        val id = shadowOf(manager).createWidget(PriceWidgetProvider::class.java, R.layout.widget_root)
        println("2. Placed widget $id and ran its refresh: ${widget(id, "widget.png")}; ${prices(id)}")

        // The width comes from the minimum width and the height from the maximum height, as
        // WidgetJobsTest expects.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150)
        })
        println("3. Resized widget $id to 150x150 dp: ${widget(id, "widget-narrow.png")}; ${prices(id)}")

        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // decor view has a size to draw.
        val screen = Robolectric.buildActivity(MainActivity::class.java, started).setup().get().window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        println("4. Tapped widget $id, which opened ${started.component?.shortClassName}: ${save(shot, "main.png")}")
        println("5. Done; the widget shows ${prices(id)}")
    }
}
