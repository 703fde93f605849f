/*
 * Shows one checkbox per entry in ASSETS, pre-checked from the saved symbols of the first target
 * widget. On save it writes the checked symbols to every target and redraws each one from the
 * cached prices. The targets are the single widget id in the launching intent, or all ids from
 * PriceWidgetProvider.widgetIds when the intent gives none.
 */
package ir.fenvilio.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/** Chooses the symbols of a widget being placed, or of every widget when opened by a tap. */
class MainActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID when the activity is opened by a tap, and result() returns it
     * either way.
     */
    private var placedId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var targets: IntArray
    /**
     * Insertion follows ASSETS order, so the saved symbols keep display order rather than click
     * order.
     */
    private val boxes = linkedMapOf<String, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.configure_title)
        placedId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The host drops a widget being placed unless the activity answers RESULT_OK.
        setResult(RESULT_CANCELED, result())
        targets = if (placedId != AppWidgetManager.INVALID_APPWIDGET_ID) intArrayOf(placedId)
        else PriceWidgetProvider.widgetIds(this)
        // With no widgets placed, targets is empty and the lookup falls back to the invalid id.
        val chosen = Prefs.symbols(this, targets.firstOrNull() ?: placedId)

        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 0, 24, 0)
        }
        ASSETS.forEach { (sym, asset) ->
            val box = CheckBox(this).apply {
                text = asset.name
                isChecked = sym in chosen
                setOnCheckedChangeListener { view, checked ->
                    if (checked && boxes.values.count { it.isChecked } > MAX_SYMBOLS) {
                        view.isChecked = false
                        Toast.makeText(this@MainActivity, "حداکثر ${toFa("$MAX_SYMBOLS")} نماد", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            boxes[sym] = box
            list.addView(box)
        }
        list.addView(Button(this).apply {
            text = "ذخیره"
            setOnClickListener { save() }
        })
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private fun save() {
        val symbols = boxes.filterValues { it.isChecked }.keys.toList()
        val manager = AppWidgetManager.getInstance(this)
        // Loaded once and possibly null, then shared by every redraw below.
        val cached = Prefs.loadCache(this)
        targets.forEach {
            Prefs.setSymbols(this, it, symbols)
            PriceWidgetProvider.render(this, manager, it, cached)
        }
        setResult(RESULT_OK, result())
        finish()
    }

    private fun result() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, placedId)
}
