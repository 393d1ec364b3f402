/*
 * Builds a remote-control pane into the given parent: a row with a standard card and an enhanced
 * card holding one button per enhanced mode, then a status line, help text and a row with a retry
 * button and a second action. The constructor only adds views; render must then be called to set
 * activation, status, help, action visibility and the second button's label from Remote.mode().
 * None of the click handlers here calls render, so a refresh after a mode change or reconnect
 * relies on render being called again. showStatus lives in the companion so any view made by
 * statusView can show the same status.
 */
package com.zalbeza.tv

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Remote-control mode cards plus connection status, help text and action buttons.
 *  Status, help text and buttons all follow the mode reported by [Remote.mode]. */
class RemotePane(
    private val act: Activity,
    parent: LinearLayout,
    private val openIrcc: () -> Unit
) {
    /**
     * Holds the views for the modes that were offered, so when Remote.sony is false there is no
     * IRCC entry and render simply skips it.
     */
    private val modeViews = mutableMapOf<Remote.Mode, View>()
    private val enhancedCard: LinearLayout
    private val status = statusView(act)
    /**
     * Stays empty until render fills it in.
     */
    private val help = Ui.text(act, "", 11f, 0xFF8E8E93.toInt())
    private val second: TextView   // the mode's second action, next to the retry button
    private val actions: LinearLayout

    init {
        val scenes = listOf(
            R.string.scene_home, R.string.scene_apps, R.string.scene_player,
            R.string.scene_dialogs, R.string.scene_settings
        ).map { act.getString(it) }

        val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        // zip pairs the five scenes with five flags, so home, apps and settings get a green dot
        // and player and dialogs an orange one; if the two lists ever differ in length, zip stops
        // at the shorter one.
        val std = card(Ui.GRAY, act.getString(R.string.mode_standard),
            act.getString(R.string.rm_standard_sub), scenes.zip(listOf(true, true, false, false, true))).apply {
            isFocusable = true; tag = "mode/STANDARD"
            setOnClickListener { Remote.setMode(Remote.Mode.STANDARD) }
            Ui.scaleOnFocus(this)
        }
        modeViews[Remote.Mode.STANDARD] = std
        // The card itself is not made focusable; focus goes to the mode buttons added into it, and
        // every scene is flagged green here.
        enhancedCard = card(Ui.BLUE, act.getString(R.string.rm_enhanced),
            act.getString(R.string.rm_enhanced_sub), scenes.map { it to true })
        // The enhanced modes as separate focusable options inside the card.
        val enhBtns = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        }
        // IRCC is only offered when available and is labelled as the recommended one.
        val enhModes = listOfNotNull(
            if (Remote.sony) Remote.Mode.IRCC else null, Remote.Mode.ADB)
        // IRCC comes first when present and ADB is always added, so the card holds one or two
        // buttons.
        for (m in enhModes) {
            val b = TextView(act, null, 0, R.style.Btn_Small).apply {
                text = if (m == Remote.Mode.IRCC)
                    act.getString(R.string.rm_recommended, act.getString(m.label))
                else act.getString(m.label)
                tag = "mode/$m"; setOnClickListener { Remote.setMode(m) }; Ui.scaleOnFocus(this)
            }
            modeViews[m] = b
            // childCount is read before addView, so the first button gets 0 and each later one 8.
            enhBtns.addView(b, Ui.wrap(act, 0f, if (enhBtns.childCount > 0) 8f else 0f))
        }
        enhancedCard.addView(enhBtns, Ui.wrap(act, 14f))
        // Width 0 with weight 1 splits the row evenly between the two cards, and a height that
        // matches the parent gives them the same height.
        row.addView(std, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        row.addView(enhancedCard, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            marginStart = Ui.dp(act, 13f)
        })
        parent.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = Ui.dp(act, 15f) })

        parent.addView(status, Ui.wrap(act, 17f))
        parent.addView(help, Ui.wrap(act, 5f))
        // The target is chosen from Remote.mode() at click time, so the button follows the current
        // mode even though its label is only updated by render.
        second = Ui.button(act, "") {
            if (Remote.mode() == Remote.Mode.IRCC) openIrcc()
            else act.startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"))
        }
        actions = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Ui.button(act, act.getString(R.string.btn_retry)) {
                Remote.connect()
            }.apply { tag = "retry" })
            addView(second, Ui.wrap(act, 0f, 10f))
        }
        parent.addView(actions, Ui.wrap(act, 13f))
    }

    fun render() {
        val m = Remote.mode()
        // The card is activated for any enhanced mode, so both the card and the selected button
        // inside it show as active.
        enhancedCard.isActivated = m != Remote.Mode.STANDARD
        modeViews.forEach { (mode, v) -> v.isActivated = mode == m }
        showStatus(status)
        // The when is exhaustive over the three modes, so adding a Mode value will not compile
        // until it gets a help string here.
        help.text = act.getString(
            when (m) {
                Remote.Mode.STANDARD -> R.string.rm_help_standard
                Remote.Mode.IRCC -> R.string.rm_help_ircc
                Remote.Mode.ADB -> R.string.rm_help_adb
            }
        )
        // Standard mode has nothing to retry or configure.
        actions.visibility = if (m == Remote.Mode.STANDARD) View.GONE else View.VISIBLE
        second.text = act.getString(if (m == Remote.Mode.IRCC) R.string.rm_ircc_settings else R.string.rm_dev_options)
    }

    /**
     * res is the colour data handed to Ui.square for the icon background; each scene pair is a
     * chip name and whether its dot is green.
     */
    private fun card(res: IntArray, title: String, sub: String, scenes: List<Pair<String, Boolean>>) =
        LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(Ui.dp(act, 15f), Ui.dp(act, 17f), Ui.dp(act, 15f), Ui.dp(act, 15f))
            val ic = ImageView(act).apply {
                setImageResource(R.drawable.ic_remote)
                background = Ui.square(act, res, 12f)
                setPadding(Ui.dp(act, 10f), Ui.dp(act, 10f),
                    Ui.dp(act, 10f), Ui.dp(act, 10f))
            }
            addView(ic, LinearLayout.LayoutParams(Ui.dp(act, 44f), Ui.dp(act, 44f)))
            addView(Ui.text(act, title, 16f, 0xFFF5F5F7.toInt(), true), Ui.wrap(act, 9f))
            addView(Ui.text(act, sub, 10.5f, 0xFF8E8E93.toInt()), Ui.wrap(act, 2f))
            // Scene chips — green dot when the flag is set, orange otherwise.
            val chips = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            for ((name, enh) in scenes) {
                val dot = Ui.dot(if (enh) Ui.DOT_OK else Ui.DOT_WARN)
                val chip = Ui.text(act, name, 10.5f, 0xFFC7C7CC.toInt()).apply {
                    compoundDrawablePadding = Ui.dp(act, 4f)
                    Ui.setLeading(this, dot, 7f)
                }
                // Same spacing rule as the mode buttons: no gap before the first chip, 8 before
                // the rest.
                chips.addView(chip, Ui.wrap(act, 0f, if (chips.childCount > 0) 8f else 0f))
            }
            addView(chips, Ui.wrap(act, 12f))
        }

    companion object {
        fun statusView(act: Activity) = Ui.text(act, "", 12f, 0xFFF5F5F7.toInt(), false, true).apply {
            compoundDrawablePadding = Ui.dp(act, 6f)
        }

        /** Colored dot + mode label + connection status. */
        fun showStatus(v: TextView) {
            val m = Remote.mode()
            val e = Remote.error
            val ctx = v.context
            val lbl = ctx.getString(m.label)
            // Branch order sets priority: standard beats connecting, connecting beats an error,
            // and an error beats connected, so a stale error is hidden while a new connect is in
            // progress.
            val (color, text) = when {
                m == Remote.Mode.STANDARD ->
                    Ui.DOT_OK to ctx.getString(R.string.rm_st_standard)
                Remote.connecting ->
                    Ui.DOT_IDLE to ctx.getString(R.string.rm_st_connecting, lbl)
                e != null ->
                    Ui.DOT_WARN to ctx.getString(R.string.rm_st_failed, lbl, e.text(ctx))
                else ->
                    Ui.DOT_OK to ctx.getString(R.string.rm_st_connected, lbl, Remote.connectMs)
            }
            // Only the text is compared, so the dot is replaced only when the message changes, and
            // repeated render calls with the same status do no work.
            if (text == v.text.toString()) return   // nothing changed
            v.text = text
            Ui.setLeading(v, Ui.dot(color), 7f)
        }
    }
}
