package ir.fenvilio.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.URL
import java.util.concurrent.TimeUnit

// قیمت‌ها را از سایت می‌گیرد، در کش می‌گذارد و همهٔ ویجت‌ها را دوباره می‌کشد.
class WidgetUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        // The fenvilio.site system property lets tests point fetches at a local server; otherwise
        // SITE is used.
        val site = System.getProperty("fenvilio.site") ?: SITE
        val data = try {
            MarketData.fromJson(URL("$site/api/prices").readText())
        } catch (_: Exception) {
            // A failed fetch or a bad body leaves the cache as it was and marks it offline.
            PriceWidgetProvider.renderAll(ctx, Prefs.loadCache(ctx)?.copy(offline = true))
            return Result.failure()
        }
        Prefs.saveCache(ctx, data)
        PriceWidgetProvider.renderAll(ctx, data)
        return Result.success()
    }

    companion object {
        const val PERIODIC = "fenvilio-widget-periodic"

        fun schedulePeriodic(context: Context) {
            // KEEP lets this be called on every placement without restarting the 15-minute
            // schedule. 15 minutes is WorkManager's shortest period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(WidgetUpdateWorker::class.java, 15, TimeUnit.MINUTES).build(),
            )
        }

        fun refreshNow(context: Context) {
            // This is not unique work, so each call enqueues another run.
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(WidgetUpdateWorker::class.java))
        }
    }
}
