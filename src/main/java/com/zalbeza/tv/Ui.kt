/*
 * Builds views and formats values for the TV screens without keeping any state. The colour pairs
 * become top-to-bottom gradients through square, and appColors picks one pair per name. dp turns
 * density-independent sizes into pixels for wrap, setLeading and the focus lift. fit rescales a
 * context's configuration so dp layouts fit small displays, and qr renders text into a bitmap.
 */
package com.zalbeza.tv

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/** Stateless view/format helpers shared by the TV UI screens. */
object Ui {
    /**
     * Each pair is a lighter top stop followed by a darker bottom stop, handed to square as
     * gradient colours.
     */
    val BLUE = intArrayOf(0xFF2997FF.toInt(), 0xFF0060DF.toInt())
    val GREEN = intArrayOf(0xFF34C759.toInt(), 0xFF1F9E48.toInt())
    val ORANGE = intArrayOf(0xFFFFB340.toInt(), 0xFFF08A00.toInt())
    val RED = intArrayOf(0xFFFF6961.toInt(), 0xFFE0302A.toInt())
    val GRAY = intArrayOf(0xFF8E8E93.toInt(), 0xFF5F5F64.toInt())
    val INDIGO = intArrayOf(0xFF7D7AFF.toInt(), 0xFF4E4BD6.toInt())
    val TEAL = intArrayOf(0xFF40C8E0.toInt(), 0xFF1A96B3.toInt())
    val DARK = intArrayOf(0xFF3A3A3C.toInt(), 0xFF1C1C1E.toInt())

    /**
     * Solid fills for the round status markers made by dot.
     */
    const val DOT_OK = 0xFF30D158.toInt()
    const val DOT_WARN = 0xFFFF9F0A.toInt()
    const val DOT_ERROR = 0xFFFF453A.toInt()
    const val DOT_IDLE = 0xFF636366.toInt()

    /** Stable colour pair picked from the sum of the characters of `name`. */
    fun appColors(name: String): IntArray =
        listOf(BLUE, GREEN, ORANGE, INDIGO, TEAL, RED)[name.fold(0) { a, c -> a + c.code } % 6]

    /**
     * Sizes under 1 MiB round up to whole KB, so 1 byte gives "1 KB" and 0 gives "0 KB". Larger
     * sizes show one decimal in MB, so 1572864 gives "1.5 MB". The default locale sets the decimal
     * separator.
     */
    fun mb(bytes: Long): String =
        if (bytes < 1024 * 1024) "${(bytes + 1023) / 1024} KB"
        else String.format("%.1f MB", bytes / (1024.0 * 1024.0))

    /**
     * A timestamp from today shows as 24-hour time, and one from the previous calendar day shows
     * the localized yesterday string. Any other date, future ones included, shows month-day.
     */
    fun day(ctx: Context, ts: Long): String {
        // today and the converted date both use the system default zone, so the equality checks
        // compare the same calendar.
        val today = LocalDate.now()
        val d = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())
        val date = d.toLocalDate()
        return when {
            date == today -> String.format("%02d:%02d", d.hour, d.minute)
            date == today.minusDays(1) -> ctx.getString(R.string.yesterday)
            else -> String.format("%02d-%02d", d.monthValue, d.dayOfMonth)
        }
    }

    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density).roundToInt()

    /**
     * Shrink the UI when the display is smaller than the 960x540dp design size. Returns a context
     * whose densityDpi is reduced (and screen dp sizes enlarged) by the same factor so dp-based
     * layouts fit; at or above the design size the context is returned unchanged.
     */
    fun fit(base: Context): Context {
        val c = base.resources.configuration
        val longDp = maxOf(c.screenWidthDp, c.screenHeightDp)
        val shortDp = minOf(c.screenWidthDp, c.screenHeightDp)
        // The smaller ratio wins so both axes fit. For a 640x360dp screen both ratios are 0.667,
        // so 240 dpi becomes 160 and the width of 640 becomes 960.
        val factor = minOf(longDp / 960f, shortDp / 540f)
        if (factor >= 1f) return base // at least design size: leave native
        val cfg = Configuration(c)
        // Truncation with toInt can leave the scaled values slightly under the exact product.
        cfg.densityDpi = (c.densityDpi * factor).toInt()
        cfg.screenWidthDp = (c.screenWidthDp / factor).toInt()
        cfg.screenHeightDp = (c.screenHeightDp / factor).toInt()
        cfg.smallestScreenWidthDp = (c.smallestScreenWidthDp / factor).toInt()
        return base.createConfigurationContext(cfg)
    }

    fun square(ctx: Context, colors: IntArray, radiusDp: Float): Drawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
            .apply { cornerRadius = dp(ctx, radiusDp).toFloat() }

    fun setLeading(view: TextView, drawable: Drawable, sizeDp: Float) {
        val s = dp(view.context, sizeDp)
        drawable.setBounds(0, 0, s, s)
        view.setCompoundDrawablesRelative(drawable, null, null, null)
    }

    fun dot(color: Int): Drawable =
        GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    fun icon(ctx: Context, res: Int, color: Int): Drawable =
        ctx.getDrawable(res)!!.mutate().apply { setTint(color) }

    /**
     * A focused view grows 4% over 150 ms and rises 8dp in z, so it draws above its neighbours;
     * losing focus reverses both. This replaces any focus listener already set on the view.
     */
    fun scaleOnFocus(vararg views: View) {
        for (v in views) v.setOnFocusChangeListener { view, focused ->
            view.animate().scaleX(if (focused) 1.04f else 1f).scaleY(if (focused) 1.04f else 1f)
                .setDuration(150).start()
            view.translationZ = if (focused) dp(view.context, 8f).toFloat() else 0f
        }
    }

    fun text(
        ctx: Context, value: String, sp: Float, color: Int,
        bold: Boolean = false, medium: Boolean = false,
    ): TextView = TextView(ctx).apply {
        text = value
        textSize = sp
        setTextColor(color)
        // Bold keeps the current family. When medium is also set, the typeface assigned on the
        // next line replaces the bold one.
        if (bold) setTypeface(typeface, Typeface.BOLD)
        if (medium) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * The style is passed as the default style resource with no style attribute, so R.style.Btn
     * supplies the button's look.
     */
    fun button(ctx: Context, label: String, onClick: () -> Unit): TextView = TextView(
        ctx,
        null,
        0,
        R.style.Btn,
    ).apply {
        text = label
        setOnClickListener { onClick() }
        scaleOnFocus(this)
    }

    /**
     * Both margins are given in dp and converted to pixels.
     */
    fun wrap(ctx: Context, top: Float = 0f, start: Float = 0f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(ctx, top); marginStart = dp(ctx, start) }

    /** Encode `content` into a square black/white QR bitmap of `sizePx`. */
    fun qr(content: String, sizePx: Int): Bitmap {
        // A margin of 1 keeps a one-module quiet zone. The matrix can be larger than sizePx when
        // the content needs more modules, so later steps size the bitmap from the matrix.
        val matrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 1),
        )
        val pixels = IntArray(matrix.width * matrix.height)
        // Pixels are filled row by row, so index i maps to column i % width and row i / width.
        for (i in pixels.indices) {
            val x = i % matrix.width
            val y = i / matrix.width
            pixels[i] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
