/*
 * Handles the home-screen widget lifecycle and draws each widget as a single bitmap. onUpdate
 * makes sure the periodic worker is scheduled and draws every widget from the cache. If the cache
 * is missing or older than two minutes, it also asks WidgetUpdateWorker for an immediate refresh.
 * onDeleted clears each removed widget's symbols, and onDisabled cancels the periodic work once
 * the last widget is gone.
 */
package ir.fenvilio.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import androidx.work.WorkManager

class PriceWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        WidgetUpdateWorker.schedulePeriodic(context)
        val cached = Prefs.loadCache(context)
        ids.forEach { render(context, manager, it, cached) }
        // اگر کش قدیمی/خالی است بلافاصله تازه‌کن.
        if (cached == null || System.currentTimeMillis() - cached.time > 2 * 60_000) {
            WidgetUpdateWorker.refreshNow(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, widgetId: Int, newOptions: Bundle,
    ) {
        // Redraws at the new size from the cache only; resizing does not trigger a refresh.
        render(context, manager, widgetId, Prefs.loadCache(context))
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        ids.forEach { Prefs.remove(context, it) }
    }

    override fun onEnabled(context: Context) {
        WidgetUpdateWorker.schedulePeriodic(context)
    }

    override fun onDisabled(context: Context) {
        WorkManager.getInstance(context)
            .cancelUniqueWork(WidgetUpdateWorker.PERIODIC)
    }

    companion object {
        fun widgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, PriceWidgetProvider::class.java))

        fun render(
            context: Context, manager: AppWidgetManager, widgetId: Int, data: MarketData?,
        ) {
            // The options bundle reports 0 for sizes the launcher has not provided, hence the
            // fallbacks of 250 by 110 dp. Width comes from the minimum-width option and height
            // from the maximum-height option.
            val opts = manager.getAppWidgetOptions(widgetId)
            // عرض/ارتفاع تقریبی را از اندازهٔ اشغال‌شده می‌گیریم تا تصویر متناسب باشد.
            val wDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).let { if (it > 0) it else 250 }
            val hDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).let { if (it > 0) it else 110 }
            // Caps the scale so a 3.0 screen renders at 2.5, which limits the bitmap's pixel size.
            val density = context.resources.displayMetrics.density.coerceAtMost(2.5f)

            val bitmap = WidgetRenderer.render(wDp, hDp, density, data, Prefs.symbols(context, widgetId))
            val views = RemoteViews(context.packageName, R.layout.widget_root)
            views.setImageViewBitmap(R.id.widget_image, bitmap)

            // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent
            // that opens MainActivity. FLAG_IMMUTABLE is required on Android 12 and later.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)
            manager.updateAppWidget(widgetId, views)
        }

        /**
         * Draws every instance of this provider with the same data; passing null hands null to
         * WidgetRenderer for each one.
         */
        fun renderAll(context: Context, data: MarketData?) {
            val manager = AppWidgetManager.getInstance(context)
            widgetIds(context).forEach { render(context, manager, it, data) }
        }
    }
}
