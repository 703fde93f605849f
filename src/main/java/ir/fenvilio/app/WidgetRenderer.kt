/*
 * Draws a market widget into a bitmap. render sizes an ARGB_8888 bitmap from dp dimensions and a
 * density scale, then paints a rounded gradient card and the header. It then hands off to a
 * single-symbol hero layout for narrow widgets or a multi-row list for wider ones. Every helper
 * receives the same px closure, so layout values are written in dp and converted at each draw
 * call. Badges, change pills and sparklines are shared by both layouts, and trend picks their
 * colour from the sign of the percentage change. When data is null, only the header title and a
 * centred placeholder line are drawn.
 */
package ir.fenvilio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Renders the home-screen widget into a Bitmap, drawing the Persian text and
 * digits directly onto a Canvas.
 */
object WidgetRenderer {

    // Palette (ARGB ints)
    private const val UP = 0xFF30D158.toInt()
    private const val DOWN = 0xFFFF453A.toInt()
    private const val FLAT = 0xFF8E8E93.toInt()
    private const val ACCENT = 0xFF0A84FF.toInt()      // header title
    private const val OFFLINE = 0xFFFF9F0A.toInt()     // status dot when offline
    private const val TEXT = 0xFFF5F5F7.toInt()
    /**
     * Same colour as TEXT but with alpha 0x8C (about 55%), used for secondary labels.
     */
    private const val MUTED = 0x8CF5F5F7.toInt()

    // Typefaces
    private val BOLD: Typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    private val HEAVY: Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    fun render(
        wDp: Int,
        hDp: Int,
        scale: Float,
        data: MarketData?,
        symbols: List<String>,
    ): Bitmap {
        // Widths under 200dp switch to the hero layout, which shows only symbols.first(), so that
        // mode needs a non-empty symbols list.
        val heroMode = wDp < 200
        // Clamped to at least one pixel because Bitmap.createBitmap rejects zero sizes; for
        // example, 180dp at scale 2.75 gives 495px.
        val w = max(1, (wDp * scale).toInt())
        val h = max(1, (hDp * scale).toInt())
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Local dp-to-pixel conversion, passed by reference as ::px to every drawing helper.
        fun px(v: Float) = v * scale

        // Background: diagonal gradient (topRight→bottomLeft).
        val card = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                w.toFloat(), 0f, 0f, h.toFloat(),
                intArrayOf(0xFF1B1840.toInt(), 0xFF0B1A33.toInt(), 0xFF060608.toInt()),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
        }
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), px(22f), px(22f), card)

        val pad = px(12f)
        // The header is drawn before the null check, so the title shows even while data is still
        // missing.
        drawHeader(c, w, pad, ::px, data, heroMode)

        if (data == null) {
            val p = textPaint(px(12f), MUTED, MEDIUM, Paint.Align.CENTER)
            c.drawText("در حال دریافت قیمت‌ها…", w / 2f, h / 2f + px(4f), p)
            return bmp
        }

        if (heroMode) {
            drawHero(c, w, h, pad, ::px, data, symbols.first())
        } else {
            drawList(c, w, h, pad, ::px, data, symbols)
        }
        return bmp
    }

    /**
     * Builds a new Paint on each call, so a caller can resize it (as fitText does) without
     * affecting other text.
     */
    private fun textPaint(size: Float, color: Int, tf: Typeface, align: Paint.Align) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = tf
            textAlign = align
        }

    private fun fitText(p: Paint, text: String, maxW: Float, minSize: Float) {
        // Shrinks textSize in 0.5 steps while the text is too wide, mutating p in place. It stops
        // once the size is at or below minSize, so it can undershoot by up to 0.5: 13.25 with a 12
        // minimum ends at 11.75. The text may still overflow at that size.
        while (p.measureText(text) > maxW && p.textSize > minSize) p.textSize -= 0.5f
    }

    private fun drawHeader(
        c: Canvas, w: Int, pad: Float, px: (Float) -> Float,
        data: MarketData?, small: Boolean,
    ) {
        val top = pad + px(12f)
        val title = if (small) "تومان‌ویو" else "تومان‌ویو · بازار ایران"
        // The title is right-aligned at the right padding, and its baseline is shared with the
        // status line on the left.
        c.drawText(title, w - pad, top, textPaint(px(13f), ACCENT, HEAVY, Paint.Align.RIGHT))
        // Without data, the status dot and time are left out.
        data ?: return

        // Status: a colored dot + update time.
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (data.offline) OFFLINE else UP
        }
        // The dot sits 4dp above the text baseline, roughly level with the middle of the time
        // text.
        c.drawCircle(pad + px(3f), top - px(4f), px(3f), dot)

        // Locale.US fixes which digits the formatter emits before toFa gets them. data.time is
        // read as epoch milliseconds and formatted in the default time zone.
        val tFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
        val ts = toFa(tFmt.format(java.util.Date(data.time))) +
            if (data.offline) " · آفلاین" else ""
        val sub = textPaint(px(10f), MUTED, MEDIUM, Paint.Align.LEFT)
        c.drawText(ts, pad + px(10f), top, sub)
    }

    /** Rounded circle/badge with a colored glyph centered. */
    private fun drawBadge(
        c: Canvas, sym: String, cx: Float, cy: Float, size: Float, px: (Float) -> Float,
    ) {
        // Symbols with no ASSETS entry get no badge at all.
        val a = ASSETS[sym] ?: return
        val r = size / 2f - px(1f)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alpha(a.color, 0.20f) }
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = px(1.5f); color = alpha(a.color, 0.75f)
        }
        // The shape "bar" draws a rounded square with corners at 28% of size. Any other shape
        // draws a circle, and "coin" adds an inner ring at 70% of the radius.
        if (a.shape == "bar") {
            val rect = RectF(cx - r, cy - r, cx + r, cy + r)
            c.drawRoundRect(rect, 0.28f * size, 0.28f * size, fill)
            c.drawRoundRect(rect, 0.28f * size, 0.28f * size, ring)
        } else {
            c.drawCircle(cx, cy, r, fill)
            c.drawCircle(cx, cy, r, ring)
            if (a.shape == "coin") {
                val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = px(1f); color = alpha(a.color, 0.45f)
                }
                c.drawCircle(cx, cy, r * 0.7f, inner)
            }
        }
        // Glyphs longer than one character use 36% of the badge size instead of 48%, so they fit
        // inside the shape.
        val gs = size * (if (a.glyph.length > 1) 0.36f else 0.48f)
        val gp = textPaint(gs, a.color, HEAVY, Paint.Align.CENTER)
        val fm = gp.fontMetrics
        // Ascent is negative, so subtracting half of ascent+descent puts the glyph's vertical
        // centre on cy; for example, ascent -10 and descent 3 put the baseline 3.5px below cy.
        c.drawText(a.glyph, cx, cy - (fm.ascent + fm.descent) / 2f, gp)
    }

    private fun drawSpark(
        c: Canvas, values: List<Double>?, rect: RectF, color: Int, px: (Float) -> Float,
    ) {
        // With fewer than two points there is no line to draw, so a faint dashed rule crosses the
        // middle instead: 3dp dashes every 6dp, each 1.5dp thick.
        if (values == null || values.size < 2) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0x1FFFFFFF }
            var x = rect.left
            while (x < rect.right) {
                c.drawRect(x, rect.centerY(), min(x + px(3f), rect.right), rect.centerY() + px(1.5f), p)
                x += px(6f)
            }
            return
        }
        val lo = values.min(); val hi = values.max()
        // A flat series has zero range; using 1.0 instead avoids dividing by zero and places every
        // point on the bottom inset.
        val range = (hi - lo).takeIf { it != 0.0 } ?: 1.0
        val pad = px(3f)
        // Points are spread evenly by index, so five values over a 100px width land at 0, 25, 50,
        // 75 and 100 from rect.left.
        val xs = values.indices.map { rect.left + it.toFloat() / (values.size - 1) * rect.width() }
        // Higher values map to smaller y (higher on screen), with a 3dp inset at top and bottom so
        // the stroke is not cut off.
        val ys = values.map { rect.top + pad + (1f - ((it - lo) / range).toFloat()) * (rect.height() - 2 * pad) }

        val line = Path().apply {
            moveTo(xs[0], ys[0])
            for (i in 1 until xs.size) lineTo(xs[i], ys[i])
        }
        // A copy of the line, closed down to both bottom corners, forms the area under the curve.
        val fill = Path(line).apply {
            lineTo(rect.right, rect.bottom); lineTo(rect.left, rect.bottom); close()
        }
        val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, rect.top, 0f, rect.bottom,
                alpha(color, 0.30f), alpha(color, 0f), Shader.TileMode.CLAMP)
        }
        // The fill is drawn before the stroke so the line stays on top.
        c.drawPath(fill, fp)
        val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = px(1.8f); this.color = color
            strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
        }
        c.drawPath(line, lp)
        // Dot at the last point, with a soft halo.
        val lastX = xs.last(); val lastY = ys.last()
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alpha(color, 0.30f) }
        c.drawCircle(lastX, lastY, px(4.5f), glow)
        val core = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        c.drawCircle(lastX, lastY, px(2.2f), core)
    }

    private fun drawPill(
        c: Canvas, pct: Double, anchorX: Float, top: Float,
        size: Float, rtl: Boolean, px: (Float) -> Float,
    ) {
        val color = trend(pct)
        val tp = textPaint(size, color, BOLD, Paint.Align.CENTER)
        val text = fmtPct(pct)
        val padX = px(6f)
        val w = tp.measureText(text) + padX * 2
        // Height is 1.7 times the text size and the corner radius is half of that, which gives a
        // stadium shape. Width is the text width plus 6dp on each side.
        val h = size * 1.7f
        // In RTL mode anchorX is the pill's right edge; otherwise it is the left edge.
        val left = if (rtl) anchorX - w else anchorX
        val rect = RectF(left, top, left + w, top + h)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alpha(color, 0.18f) }
        c.drawRoundRect(rect, h / 2f, h / 2f, bg)
        val fm = tp.fontMetrics
        c.drawText(text, rect.centerX(), rect.centerY() - (fm.ascent + fm.descent) / 2f, tp)
    }

    private fun drawHero(
        c: Canvas, w: Int, h: Int, pad: Float, px: (Float) -> Float,
        data: MarketData, sym: String,
    ) {
        // A symbol missing from prices leaves the area below the header empty.
        val pair = data.prices[sym] ?: return
        val right = w - pad
        // Badge on the right side (RTL), name next to it.
        val b = px(24f); val bTop = pad + px(38f)
        drawBadge(c, sym, right - b / 2f, bTop - px(5f), b, px)
        // Falls back to the raw symbol when ASSETS has no name for it.
        val name = ASSETS[sym]?.name ?: sym
        c.drawText(
            name, right - b - px(6f), bTop,
            textPaint(px(14f), TEXT, BOLD, Paint.Align.RIGHT)
        )

        val pricePaint = textPaint(px(24f), TEXT, HEAVY, Paint.Align.RIGHT)
        val priceText = fmtPrice(pair.first, sym)
        // The price shrinks toward 12dp to fit the full inner width.
        fitText(pricePaint, priceText, w - pad * 2, px(12f))
        val priceY = bTop + px(32f)
        c.drawText(priceText, right, priceY, pricePaint)
        drawPill(c, pair.second, right, priceY + px(6f), px(11f), true, px)

        val sparkTop = priceY + px(30f)
        // The spark is at most 36dp tall and pinned to the bottom padding. When the pill leaves
        // less room than that, it starts 30dp below the price baseline instead.
        val sparkRect = RectF(pad, max(sparkTop, h - pad - px(36f)), right, h - pad)
        drawSpark(c, data.sparks[sym], sparkRect, trend(pair.second), px)
    }

    private fun drawList(
        c: Canvas, w: Int, h: Int, pad: Float, px: (Float) -> Float,
        data: MarketData, symbols: List<String>,
    ) {
        // Symbols without a price are dropped before rows are counted, and the rest keep their
        // given order.
        val vis = symbols.filter { data.prices.containsKey(it) }
        if (vis.isEmpty()) return
        val top = pad + px(24f)
        val gap = px(6f)
        val usable = h - top - pad
        // Counts how many rows of at least 40dp fit, clamped to between 1 and vis.size. For
        // example, at scale 1 with h=200, top is 36 and usable is 152, so floor(158/46) gives 3
        // rows.
        val fit = max(1, min(vis.size, floor((usable + gap) / (px(40f) + gap)).toInt()))
        // Rows split the leftover height but are capped at 56dp; in the example, (152-12)/3 gives
        // about 46.7dp.
        val rowH = min(px(56f), (usable - gap * (fit - 1)) / fit)
        val inset = px(8f)

        val rowBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }

        for (i in 0 until fit) {
            val sym = vis[i]
            val (price, pct) = data.prices.getValue(sym)
            val rowTop = top + i * (rowH + gap)
            val rect = RectF(pad, rowTop, w - pad, rowTop + rowH)
            c.drawRoundRect(rect, px(12f), px(12f), rowBg)

            val cy = rect.centerY()
            // Badge on the right edge (RTL reading order).
            val b = min(rowH - px(12f), px(30f))
            drawBadge(c, sym, rect.right - inset - b / 2f, cy, b, px)

            // Name next to the badge.
            val np = textPaint(px(13f), TEXT, BOLD, Paint.Align.RIGHT)
            val nameRight = rect.right - inset - b - px(8f)
            val name = ASSETS[sym]?.name ?: sym
            val nfm = np.fontMetrics
            c.drawText(name, nameRight, cy - (nfm.ascent + nfm.descent) / 2f, np)
            // Left edge of the drawn name, used below as the right limit for the sparkline.
            val nameLeftEdge = nameRight - np.measureText(name)

            // LEFT column (LTR): price big + change pill below.
            val leftW = rect.width() * 0.36f
            // Rows taller than 46dp get 16dp prices, so the 46.7dp rows in the example use 16dp.
            val priceSize = if (rowH > px(46f)) px(16f) else px(14f)
            val pp = textPaint(priceSize, TEXT, HEAVY, Paint.Align.LEFT)
            val pt = fmtPrice(price, sym)
            fitText(pp, pt, leftW - inset, px(9f))
            val pillSize = px(9f)
            // The block is the price size plus a 3dp gap plus the pill height (1.7 times the pill
            // text size), and it is centred on the row.
            val blockH = pp.textSize + px(3f) + pillSize * 1.7f
            val bTop = cy - blockH / 2f
            // The baseline goes 0.9 of the ascent below the block top, so the price's tallest
            // glyphs reach slightly above bTop.
            c.drawText(pt, rect.left + inset, bTop - pp.fontMetrics.ascent * 0.9f, pp)
            drawPill(c, pct, rect.left + inset, bTop + pp.textSize + px(3f), pillSize, false, px)

            // SPARK sits to the RIGHT of the left column, clear of the info.
            val sx0 = rect.left + leftW + px(6f)
            val sx1 = nameLeftEdge - px(10f)
            // The sparkline is skipped when 24dp or less remain between the price column and the
            // name.
            if (sx1 - sx0 > px(24f)) {
                drawSpark(
                    c, data.sparks[sym],
                    RectF(sx0, rect.top + px(7f), sx1, rect.bottom - px(7f)),
                    trend(pct), px
                )
            }
        }
    }

    private fun alpha(color: Int, a: Float): Int {
        // Replaces the alpha byte with a times 255 and keeps the RGB bits, so 0.20 gives 51.
        // Values of a are expected to lie between 0 and 1.
        return ((a * 255).toInt() shl 24) or (color and 0x00FFFFFF)
    }

    /**
     * Zero and NaN both fall through to FLAT, since neither comparison holds for them.
     */
    private fun trend(p: Double): Int = if (p > 0.0) UP else if (p < 0.0) DOWN else FLAT
}
