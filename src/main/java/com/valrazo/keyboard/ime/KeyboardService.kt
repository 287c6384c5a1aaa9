/*
 * Runs the keyboard as an input method. onCreate builds the suggestion engine, glide decoder,
 * clipboard store and voice input, and onCreateInputView builds the view tree. Each
 * onStartInputView classifies the field, picks the enter icon, reapplies Prefs and returns to the
 * letter keys. Key, glide and strip callbacks edit the field through the current InputConnection
 * and then call afterChange, which refreshes auto-shift and the suggestions. While the translate
 * line or the emoji search is open, typed text goes there instead of the field. The resize overlay
 * and the floating drag write the keyboard's placement back into Prefs.
 */
package com.valrazo.keyboard.ime

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.valrazo.keyboard.data.ClipboardStore
import com.valrazo.keyboard.data.EmojiImage
import com.valrazo.keyboard.data.Prefs
import com.valrazo.keyboard.engine.GlideDecoder
import com.valrazo.keyboard.engine.SuggestionEngine
import com.valrazo.keyboard.theme.CoverDrawable
import com.valrazo.keyboard.theme.KeyFonts
import com.valrazo.keyboard.theme.KeyboardTheme
import com.valrazo.keyboard.theme.ThemeResolver
import com.valrazo.keyboard.ui.EmojiPanel
import com.valrazo.keyboard.ui.Icon
import com.valrazo.keyboard.ui.ListPanel
import com.valrazo.keyboard.ui.MainActivity
import com.valrazo.keyboard.ui.MicPermissionActivity
import com.valrazo.keyboard.ui.PanelRow
import com.valrazo.keyboard.ui.ResizeOverlay
import com.valrazo.keyboard.ui.SuggestionBar
import com.valrazo.keyboard.ui.Tool
import com.valrazo.keyboard.ui.VoiceActivity
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The input method. Joins the keys (KeyboardView), the strip above them
 * (SuggestionBar) and the panels that replace the keys (emoji, clipboard,
 * snippets) to the text field, and applies Prefs each time input starts.
 */
class KeyboardService : InputMethodService(), KeyboardView.Listener, SuggestionBar.Listener {

    companion object {
        /** The running keyboard, for the voice activities. */
        var instance: KeyboardService? = null
            /**
             * Only the service sets it: in onCreate, and back to null in onDestroy.
             */
            private set

        /** The keyboard background picked in the settings (Prefs.bgImage). */
        fun backgroundFile(ctx: Context) = File(ctx.filesDir, "keyboard_bg")

        /** Target languages of the translate panel: code to chip label. */
        val LANGUAGES = listOf("es" to "Spanish", "fr" to "French", "de" to "German", "hi" to "Hindi")
    }

    private lateinit var prefs: Prefs
    private lateinit var engine: SuggestionEngine
    private lateinit var decoder: GlideDecoder
    private lateinit var clips: ClipboardStore
    private lateinit var voice: VoiceInput
    /**
     * Main-thread handler for the delayed translate requests and for results coming back from the
     * worker thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---- views ----
    private lateinit var root: FrameLayout          // the input view
    private lateinit var box: LinearLayout          // the keyboard: handle, bar and keys
    private lateinit var handle: View               // drag handle while floating
    private lateinit var bar: SuggestionBar
    private lateinit var kv: KeyboardView
    private lateinit var column: LinearLayout       // emoji panel, list panel, keys
    /**
     * Panels are built on first use and then kept; until then they are null, which is why
     * applyPrefs themes them through ?. calls.
     */
    private var emoji: EmojiPanel? = null
    private var list: ListPanel? = null
    private var resize: ResizeOverlay? = null
    /**
     * The last theme applied, used to colour panels created afterwards.
     */
    private var theme: KeyboardTheme = KeyboardTheme.ALL[0]

    // ---- typing state ----
    private var kind = FieldKind.TEXT
    private var symPage = -1                        // -1 = letters
    /**
     * Uptime of the previous shift tap; a second tap within 400 ms locks caps.
     */
    private var lastShiftTap = 0L
    private var lastCorrection: Pair<String, String>? = null   // typed word -> its correction
    /**
     * Runner-up words from the last glide, shown in place of normal suggestions until an edit
     * clears them.
     */
    private var glideAlts: List<String>? = null
    /**
     * Trimmed text of the latest copy, offered in the strip until a typed character, space, glide
     * or tapping the offer clears it.
     */
    private var clipOffer: String? = null
    /**
     * True while key presses go to the emoji panel's search query.
     */
    private var emojiSearch = false

    // ---- translate panel ----
    private var translating = false
    /**
     * Text typed into the translate line; the field is untouched until the translation is
     * inserted.
     */
    private val source = StringBuilder()
    private var translation: String? = null
    private var langIndex = 0
    /**
     * Incremented for each request and on close, so a reply whose id no longer matches is dropped.
     */
    private var requestId = 0
    /**
     * Posted 400 ms after each change to the source line and removed on the next change, so a
     * request goes out only after a pause in typing.
     */
    private val translateNow = Runnable { translate() }

    /**
     * Kept as a field so onDestroy can remove the same listener instance it added.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { onCopied() }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        engine = SuggestionEngine(this)
        decoder = GlideDecoder(engine)
        clips = ClipboardStore(this)
        // onState can arrive before onCreateInputView has created the bar, hence the check.
        // Partial results show as composing text, which the final commit replaces.
        voice = VoiceInput(this,
            onState = { on, live -> if (::bar.isInitialized) bar.setListening(on, live) },
            onPartial = { currentInputConnection?.setComposingText(it, 1) },
            onFinal = { commitVoice(it) },
            needPermission = { launch(MicPermissionActivity::class.java) },
            fallback = { launch(VoiceActivity::class.java) })
        getSystemService(ClipboardManager::class.java)?.addPrimaryClipChangedListener(clipListener)
    }

    override fun onDestroy() {
        getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(clipListener)
        voice.cancel()
        // Learned words are saved both here and in onFinishInput.
        engine.save()
        // Clears the reference only if it still points at this service.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun launch(cls: Class<*>) =
        startActivity(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    // ============================ views ============================

    override fun onCreateInputView(): View {
        bar = SuggestionBar(this).apply { listener = this@KeyboardService }
        kv = KeyboardView(this).apply { listener = this@KeyboardService }
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The column holds only the keys until a panel is first inserted above them.
        column.addView(kv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        handle = View(this).apply { setOnTouchListener(FloatDrag()) }
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val d = resources.displayMetrics.density
        // box stacks the 18dp drag handle, the 48dp strip and the column; root keeps it at the
        // bottom unless applyLayout floats it.
        box.addView(handle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (18 * d).toInt()))
        box.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * d).toInt()))
        box.addView(column, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root = FrameLayout(this)
        root.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        return root
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Number and date-time fields share the numeric kind. Text fields are split further by
        // variation, so an email address field gives EMAIL and anything unlisted gives TEXT.
        kind = when (info.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_DATETIME -> FieldKind.NUMBER
            InputType.TYPE_CLASS_PHONE -> FieldKind.PHONE
            else -> when (info.inputType and InputType.TYPE_MASK_VARIATION) {
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> FieldKind.EMAIL
                InputType.TYPE_TEXT_VARIATION_URI -> FieldKind.URI
                else -> FieldKind.TEXT
            }
        }
        // NO_ENTER_ACTION overrides any action, so even a search field then shows plain return;
        // the ENTER handler makes the same choice.
        kv.enterIcon = if (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) Icon.RETURN
        else when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_SEARCH -> Icon.SEARCH
            EditorInfo.IME_ACTION_SEND -> Icon.SEND
            EditorInfo.IME_ACTION_DONE -> Icon.DONE
            EditorInfo.IME_ACTION_NEXT -> Icon.NEXT
            else -> Icon.RETURN
        }
        applyPrefs()
        // A pending correction undo and glide alternatives belong to the previous field, so both
        // are dropped before the strip refreshes.
        lastCorrection = null; glideAlts = null
        // An open translate line is closed so keys type into the new field.
        if (translating) closeTranslate()
        showKeys()
        // Returns to letters (or the numpad) and clears any symbol page, whatever the last field
        // showed.
        letters()
        afterChange()
    }

    override fun onFinishInput() {
        super.onFinishInput()
        // Stops any listening and saves learned words each time a field loses the keyboard.
        voice.cancel()
        engine.save()
    }

    /** Applies every look, feel and typing setting from Prefs. */
    private fun applyPrefs() {
        val t = ThemeResolver.current(prefs)
        theme = t
        kv.theme = t
        bar.applyTheme(t)
        emoji?.applyTheme(t)
        list?.applyTheme(t)
        resize?.applyColors(t.accent, t.func, t.text)
        val img = backgroundFile(this)
        // The saved image is used only when enabled and present. If decoding gives null, the
        // theme's gradient is painted instead.
        val bmp = if (prefs.bgImage && img.isFile) BitmapFactory.decodeFile(img.path) else null
        box.background = if (bmp != null) CoverDrawable(bmp, prefs.bgDim, 0f)
        else GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(t.bgTop, t.bgBottom))
        handle.setBackgroundColor(t.func)
        val tf = KeyFonts.typeface(prefs.fontStyle)
        kv.keyTypeface = tf
        bar.setFont(tf)
        bar.setEnabledTools(Tool.parse(prefs.toolbarTools))
        kv.keyRoundness = prefs.keyRoundness
        kv.keyStyle = prefs.keyStyle
        kv.animMask = prefs.animMask
        // Percent settings become fractions here, e.g. 75 becomes 0.75.
        kv.animIntensity = prefs.animIntensity / 100f
        kv.animSpeed = prefs.animSpeed / 100f
        kv.animColorMode = prefs.animColor
        kv.bgEffect = prefs.bgEffect
        kv.bgEffectDensity = prefs.bgEffectDensity / 100f
        kv.bgEffectSpeed = prefs.bgEffectSpeed / 100f
        kv.bgEffectColor = prefs.bgEffectColor
        kv.heightPercent = prefs.heightPercent
        kv.popupEnabled = prefs.popup
        kv.hapticEnabled = prefs.haptic
        kv.soundEnabled = prefs.sound
        kv.soundType = prefs.soundType
        kv.soundVolume = prefs.soundVolume
        // Runs after soundType is set so the clips match the chosen pack.
        kv.prepareSound()
        kv.glideEnabled = prefs.glide
        kv.glideTrail = prefs.glideTrail
        kv.glideStyle = prefs.glideStyle
        kv.glideColorMode = prefs.glideColor
        kv.glideWidthDp = prefs.glideWidth.toFloat()
        kv.glideFadeMs = prefs.glideFade.toFloat()
        // Placement runs last, after the key height setting has been applied.
        applyLayout()
    }

    /** Places the keyboard: docked with side insets, one-handed, or floating. */
    private fun applyLayout() {
        val w = resources.displayMetrics.widthPixels
        val lp = box.layoutParams as FrameLayout.LayoutParams
        val floating = prefs.floating
        handle.visibility = if (floating) View.VISIBLE else View.GONE
        if (floating) {
            // The floating width is a percent of the screen width: 86 on a 1080 px screen gives
            // 928 px.
            lp.width = w * prefs.floatWidth / 100
            lp.gravity = Gravity.TOP or Gravity.START
            // A negative stored position means the box has never been placed: it is then centred
            // horizontally and put at half the screen height.
            lp.leftMargin = if (prefs.floatX >= 0) prefs.floatX else (w - lp.width) / 2
            lp.topMargin = if (prefs.floatY >= 0) prefs.floatY else resources.displayMetrics.heightPixels / 2
            lp.rightMargin = 0
            // Root spans the whole screen height while floating so the box can be dragged
            // anywhere; onComputeInsets keeps touches outside the box going to the app.
            root.minimumHeight = resources.displayMetrics.heightPixels
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            // Docked side insets are percents of the screen width on each side.
            lp.leftMargin = w * prefs.dockLeft / 100
            lp.rightMargin = w * prefs.dockRight / 100
            lp.topMargin = 0
            root.minimumHeight = 0
        }
        box.layoutParams = lp
        // One-handed: the keys keep 78% of the width on the chosen side.
        val klp = kv.layoutParams as LinearLayout.LayoutParams
        // room is 22% of the width left between the margins. On 1080 px with no insets that is 237
        // px, leaving the keys 843 px.
        val room = (w - lp.leftMargin - lp.rightMargin) * 22 / 100
        // oneHanded 1 puts the room on the right, keeping keys on the left, and 2 does the
        // opposite; floating ignores both.
        klp.leftMargin = if (prefs.oneHanded == 2 && !floating) room else 0
        klp.rightMargin = if (prefs.oneHanded == 1 && !floating) room else 0
        kv.layoutParams = klp
    }

    /** Floating: only the keyboard takes touches; the rest of the screen reaches the app. */
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        // Before the views exist, while docked, or before the first layout, the framework's
        // default insets stand.
        if (!::box.isInitialized || !prefs.floating || root.height == 0) return
        // Top insets at root's full height tell the framework the keyboard covers none of the
        // app's area, so the app is not resized behind it.
        outInsets.contentTopInsets = root.height
        outInsets.visibleTopInsets = root.height
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION
        // Only the box's bounds, relative to root, take touches.
        outInsets.touchableRegion.set(box.left, box.top, box.right, box.bottom)
    }

    /** Drags the floating keyboard by its handle; the place is saved when the drag ends. */
    private inner class FloatDrag : View.OnTouchListener {
        private var dx = 0f
        private var dy = 0f
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            val lp = box.layoutParams as FrameLayout.LayoutParams
            when (e.actionMasked) {
                // Stores the finger's offset from the box's corner so the box keeps that offset
                // instead of jumping under the finger.
                MotionEvent.ACTION_DOWN -> { dx = e.rawX - lp.leftMargin; dy = e.rawY - lp.topMargin }
                MotionEvent.ACTION_MOVE -> {
                    // Clamped to keep the box inside root; if the box is not smaller than root,
                    // the range collapses to 0.
                    lp.leftMargin = (e.rawX - dx).toInt().coerceIn(0, (root.width - box.width).coerceAtLeast(0))
                    lp.topMargin = (e.rawY - dy).toInt().coerceIn(0, (root.height - box.height).coerceAtLeast(0))
                    box.layoutParams = lp
                }
                // The position is written to Prefs only when the finger lifts.
                MotionEvent.ACTION_UP -> { prefs.floatX = lp.leftMargin; prefs.floatY = lp.topMargin }
            }
            // Returning true claims the gesture so the move and up events arrive here.
            return true
        }
    }

    private fun letters() {
        symPage = -1
        // Number and phone fields get the numpad; every other kind gets qwerty, with the number
        // row if enabled.
        kv.setRows(if (kind == FieldKind.NUMBER || kind == FieldKind.PHONE) Layouts.numpad(kind)
            else Layouts.qwerty(kind, prefs.numberRow))
    }

    /** Shows the keys alone, closing any panel. */
    private fun showKeys() {
        emojiSearch = false
        // Leaving search also clears the query, so a reopened emoji panel starts unfiltered.
        emoji?.let { it.setSearchMode(false); it.clearQuery(); it.visibility = View.GONE }
        list?.visibility = View.GONE
        kv.visibility = View.VISIBLE
    }

    /** Puts [panel] in place of the keys, as tall as the keys. */
    private fun showPanel(panel: View) {
        showKeys()
        kv.visibility = View.GONE
        // A panel is inserted at the top of the column only once and then reused; later calls only
        // resize and show it.
        if (panel.parent == null) column.addView(panel, 0)
        // Sized from the keys' preferred height, so swapping panel and keys keeps the keyboard the
        // same height.
        panel.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kv.getPreferredHeight())
        panel.visibility = View.VISIBLE
    }

    // ============================ text helpers ============================

    private val ic: InputConnection? get() = currentInputConnection

    /**
     * Returns an empty string when there is no connection or no text, so callers never handle
     * null.
     */
    private fun before(n: Int = 64): String = ic?.getTextBeforeCursor(n, 0)?.toString() ?: ""

    /**
     * Counting the apostrophe keeps words like don't whole.
     */
    private fun isWordChar(c: Char) = c.isLetter() || c == '\''

    /** The word being typed: the letters right before the cursor. */
    private fun currentWord(): String = before(48).takeLastWhile(::isWordChar)

    /** The two words before the current one, nearest first. */
    private fun previousWords(): Pair<String?, String?> {
        val t = before(96).dropLastWhile(::isWordChar)
        val words = t.split(Regex("[^\\p{L}']+")).filter { it.isNotEmpty() }
        return words.getOrNull(words.size - 1) to words.getOrNull(words.size - 2)
    }

    private fun isPassword(info: EditorInfo?): Boolean {
        // With no editor info, the field is treated as not a password.
        val t = info?.inputType ?: return false
        val v = t and InputType.TYPE_MASK_VARIATION
        return when (t and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> v == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> v == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    private fun learning(): Boolean {
        val info = currentInputEditorInfo
        // Nothing is learned in incognito, password fields or fields that ask for no personalised
        // learning; a null editor info allows learning.
        return !prefs.incognito && !isPassword(info) &&
            (info == null || info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING == 0)
    }

    private fun commit(text: String) { ic?.commitText(text, 1) }

    /** Repaints shift and the suggestions after the text changed. */
    private fun afterChange() {
        updateShift()
        updateSuggestions()
    }

    private fun updateShift() {
        // Symbol pages, caps lock (2) and a disabled auto-capitalise setting leave shift
        // untouched. Otherwise the editor's caps mode at the cursor sets shift to 1 or 0.
        if (symPage >= 0 || kv.shift == 2 || !prefs.autoCapitalize) return
        val info = currentInputEditorInfo ?: return
        val caps = ic?.getCursorCapsMode(info.inputType) ?: 0
        kv.shift = if (caps != 0) 1 else 0
    }

    private fun updateSuggestions() {
        // Skipped before the strip exists and while it shows the translate line.
        if (!::bar.isInitialized || translating) return
        val words = when {
            // Non-text kinds and passwords show no words, though a pending clip offer is still
            // passed to the strip.
            !prefs.suggestions || kind != FieldKind.TEXT || isPassword(currentInputEditorInfo) -> emptyList()
            // Glide alternatives win over fresh suggestions until an edit clears them.
            glideAlts != null -> glideAlts!!
            else -> {
                val (p1, p2) = previousWords()
                // Asks the engine for three words for the partial word, passing the nearest and
                // the second previous word.
                engine.suggest(p1, currentWord(), 3, p2)
            }
        }
        bar.setSuggestions(words, clipOffer)
    }

    /** Ends the word before the cursor: auto-correct it, then learn it. */
    private fun finishWord() {
        val w = currentWord()
        if (w.isEmpty()) return
        val prev = previousWords().first
        var done = w
        if (prefs.autoCorrect && kind == FieldKind.TEXT && !isPassword(currentInputEditorInfo)) {
            val fix = engine.correct(prev, w)
            if (fix != null && fix != w) {
                // The typed word is deleted from the field and replaced by the correction. The
                // pair is kept so an immediate delete can restore the typed word.
                ic?.deleteSurroundingText(w.length, 0)
                commit(fix)
                lastCorrection = w to fix
                done = fix
            }
        }
        // The final word, corrected or not, is learned together with the previous word.
        if (learning()) engine.learn(prev, done)
    }

    // ============================ KeyboardView.Listener ============================

    /** Text for the translate line or the emoji search while either has the keys; true if taken. */
    private fun typedElsewhere(text: String): Boolean {
        // The translate line is checked first, so it takes the text even if emoji search is also
        // set.
        if (translating) { source.append(text); sourceChanged(); return true }
        if (emojiSearch) { emoji?.appendQuery(text); return true }
        return false
    }

    override fun onChar(text: String) {
        if (typedElsewhere(text)) return
        clipOffer = null
        glideAlts = null
        lastCorrection = null
        // Punctuation and symbols end the word before they are typed, so auto-correction happens
        // ahead of, for example, a comma. Digits and the apostrophe continue the word.
        if (!text[0].isLetterOrDigit() && text != "'") finishWord()
        commit(text)
        // A one-shot shift (1) is released after one character; caps lock (2) stays.
        if (kv.shift == 1) kv.shift = 0
        afterChange()
    }

    override fun onAction(type: KeyType) {
        when (type) {
            KeyType.SHIFT -> {
                val now = SystemClock.uptimeMillis()
                // Shift cycles 0 → 1, then to 2 only if tapped again within 400 ms, otherwise back
                // to 0; from 2 the next tap returns to 0.
                kv.shift = when {
                    kv.shift == 0 -> 1
                    kv.shift == 1 && now - lastShiftTap < 400 -> 2
                    else -> 0
                }
                lastShiftTap = now
            }
            // Symbol pages start at 0 with shift off.
            KeyType.SYMBOLS -> { symPage = 0; kv.shift = 0; kv.setRows(Layouts.symbols(0)) }
            KeyType.SYM_PAGE -> {
                // Pages wrap back to 0 after the last one.
                symPage = (symPage + 1) % Layouts.SYMBOL_PAGES
                kv.setRows(Layouts.symbols(symPage))
            }
            KeyType.ABC -> { letters(); afterChange() }
            KeyType.EMOJI -> showEmoji()
            KeyType.SPACE -> {
                // Space goes to the translate line or emoji search when either is open.
                if (typedElsewhere(" ")) return
                glideAlts = null
                lastCorrection = null
                clipOffer = null
                // The word is finished before the space so a correction lands in front of it.
                finishWord()
                commit(" ")
                afterChange()
            }
            KeyType.ENTER -> {
                glideAlts = null; lastCorrection = null
                finishWord()
                val info = currentInputEditorInfo
                val action = (info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
                // The editor's action runs only when it names a real action and enter actions are
                // not suppressed; otherwise a newline is typed.
                val noAction = info == null || info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
                if (!noAction && action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED)
                    ic?.performEditorAction(action)
                else commit("\n")
                afterChange()
            }
            else -> {}
        }
    }

    override fun onDelete(repeatCount: Int) {
        if (translating) {
            // In the translate line delete removes the last source character; an empty source is
            // left alone.
            if (source.isNotEmpty()) { source.setLength(source.length - 1); sourceChanged() }
            return
        }
        if (emojiSearch) { emoji?.backspaceQuery(); return }
        val ic = ic ?: return
        glideAlts = null
        val undo = lastCorrection
        lastCorrection = null
        // Only the first delete of a press (repeatCount 0) can undo a correction; repeats delete
        // normally.
        if (repeatCount == 0 && undo != null) {
            // Right after an auto-correction: put the typed word back and keep it.
            val t = before(undo.second.length + 2)
            val at = t.lastIndexOf(undo.second)
            // Undo applies only if nothing but whitespace follows the correction. With " the "
            // before the cursor, at is 1, so the 4 characters "the " are deleted before the typed
            // "teh" is put back.
            if (at >= 0 && t.substring(at + undo.second.length).isBlank()) {
                ic.deleteSurroundingText(t.length - at, 0)
                commit(undo.first)
                engine.reject(undo.first)
                afterChange()
                return
            }
        }
        // A selection is removed by committing empty text. Otherwise one code point is deleted, so
        // a character outside the BMP goes as a whole.
        if (!ic.getSelectedText(0).isNullOrEmpty()) ic.commitText("", 1)
        else ic.deleteSurroundingTextInCodePoints(1, 0)
        afterChange()
    }

    override fun onSpaceSwipe(steps: Int) {
        val ic = ic ?: return
        val et = ic.getExtractedText(ExtractedTextRequest(), 0) ?: return
        // Moves the caret by steps characters, clamped to the extracted text; a field that returns
        // no extracted text ignores the swipe.
        val pos = (et.selectionEnd + steps).coerceIn(0, et.text?.length ?: 0)
        ic.setSelection(pos, pos)
        afterChange()
    }

    override fun onSpaceLongPress() {
        getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
    }

    override fun onGlide(path: GlideDecoder.Path) {
        if (!prefs.glide) return
        // The word before the glided one: the word at the cursor, if any, else the last one.
        val prev = currentWord().ifEmpty { null } ?: previousWords().first
        val words = decoder.decode(path, prev)
        if (words.isEmpty()) return
        // Shift 1 capitalises only the first letter of each candidate; caps lock uppercases whole
        // words.
        val cased = words.map {
            when (kv.shift) { 0 -> it; 1 -> it.replaceFirstChar(Char::uppercaseChar); else -> it.uppercase() }
        }
        // The translate line keeps glided words apart; the emoji search takes one word.
        if (typedElsewhere(if (translating) cased[0] + " " else cased[0])) return
        val b = before(1)
        // Adds a space when the cursor follows a non-space character so the glided word does not
        // join the text before it; at the start of the field nothing is added.
        if (b.isNotEmpty() && !b[0].isWhitespace()) commit(" ")
        commit(cased[0])
        if (learning()) engine.learn(prev, cased[0])
        if (kv.shift == 1) kv.shift = 0
        clipOffer = null; lastCorrection = null
        // The remaining candidates replace the suggestions until the next edit.
        glideAlts = cased.drop(1)
        updateSuggestions()
    }

    // ============================ SuggestionBar.Listener ============================

    override fun onSuggestion(text: String) {
        val w = currentWord()
        // The partial word is replaced by the chosen suggestion, which is committed with a
        // trailing space.
        if (w.isNotEmpty()) ic?.deleteSurroundingText(w.length, 0)
        val prev = previousWords().first
        commit("$text ")
        if (learning()) engine.learn(prev, text)
        glideAlts = null; lastCorrection = null
        afterChange()
    }

    override fun onClipSuggestion(text: String) {
        // The offer is typed as is, then cleared so the strip returns to suggestions.
        commit(text)
        clipOffer = null
        afterChange()
    }

    override fun onMic() = voice.toggle()

    override fun onSuggestionsStale() = updateSuggestions()

    /**
     * Stores the strip's new tool list in Prefs.
     */
    override fun onToolbarChanged(list: List<Tool>) { prefs.toolbarTools = Tool.serialize(list) }

    override fun onTool(tool: Tool) {
        when (tool) {
            Tool.CLIPBOARD -> showClipboard()
            Tool.SNIPPETS -> showSnippets()
            Tool.EMOJI -> showEmoji()
            // Toggling floating re-places the keyboard at once.
            Tool.FLOATING -> { prefs.floating = !prefs.floating; applyLayout() }
            Tool.RESIZE -> showResize()
            Tool.TRANSLATE -> openTranslate()
            // The tool for the active side turns one-handed mode off; the other side's tool
            // switches sides.
            Tool.ONEHAND_L -> { prefs.oneHanded = if (prefs.oneHanded == 1) 0 else 1; applyLayout() }
            Tool.ONEHAND_R -> { prefs.oneHanded = if (prefs.oneHanded == 2) 0 else 2; applyLayout() }
            Tool.SETTINGS -> launch(MainActivity::class.java)
            Tool.SELECT_ALL -> ic?.performContextMenuAction(android.R.id.selectAll)
            Tool.COPY -> ic?.performContextMenuAction(android.R.id.copy)
            Tool.CUT -> ic?.performContextMenuAction(android.R.id.cut)
            Tool.PASTE -> ic?.performContextMenuAction(android.R.id.paste)
            Tool.GLIDE -> {
                prefs.glide = !prefs.glide
                kv.glideEnabled = prefs.glide
                bar.showNotice(if (prefs.glide) "Glide typing on" else "Glide typing off")
            }
            Tool.HIDE -> requestHideSelf(0)
        }
    }

    // ============================ emoji ============================

    private fun showEmoji() {
        // The emoji panel and its callbacks are created only once and reused.
        val p = emoji ?: EmojiPanel(this, prefs).also { p ->
            emoji = p
            p.applyTheme(theme)
            p.onEmoji = { e ->
                val info = currentInputEditorInfo
                if (!(prefs.emojiAsImage && EmojiImage.commit(this, ic, info, e))) commit(e)
            }
            // Delete goes through onDelete, which edits the search query while search is active.
            p.onDelete = { onDelete(0) }
            p.onBack = { showKeys(); letters(); afterChange() }
            // Search shrinks the panel and shows the letter keys with shift off beneath it; onChar
            // then routes their text into the query through typedElsewhere.
            p.onSearchStart = {
                emojiSearch = true
                p.setSearchMode(true)
                p.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, p.searchPanelHeight())
                letters()
                kv.shift = 0
                kv.visibility = View.VISIBLE
            }
            // Cancel clears the query and restores the panel to full height in place of the keys.
            p.onSearchCancel = {
                emojiSearch = false
                p.clearQuery()
                p.setSearchMode(false)
                showPanel(p)
            }
        }
        showPanel(p)
        p.open()
    }

    // ============================ clipboard ============================

    private fun onCopied() {
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        // Only the first clip item is used, converted to text.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrBlank()) return
        // Incognito skips storing but still offers the clip. With history off, earlier unpinned
        // clips are dropped before the new one is added.
        if (!prefs.incognito) {
            if (!prefs.clipboardHistory) clips.clearUnpinned()
            clips.add(text)
        }
        clipOffer = text.trim()
        updateSuggestions()
    }

    private fun listPanel(title: String, action: String?): ListPanel {
        // The previous list panel is removed, so each show builds a new one, which showPanel then
        // adds.
        list?.let { column.removeView(it) }
        return ListPanel(this, title, action).also { l ->
            list = l
            l.applyTheme(theme)
            l.onBack = { showKeys() }
        }
    }

    private fun showClipboard() {
        val l = listPanel("Clipboard", "Clear")
        // render re-reads the store after each pin or delete so the rows match it.
        fun render() {
            l.setRows(clips.list().map { c ->
                PanelRow(c.text, pinned = c.pinned,
                    onClick = { commit(c.text); showKeys(); afterChange() },
                    onPin = { clips.togglePin(c); render() },
                    onDelete = { clips.remove(c); render() })
            }, "Copied text shows up here")
        }
        // Clear keeps pinned clips, which also serve as the snippets.
        l.onAction = { clips.clearUnpinned(); render() }
        render()
        showPanel(l)
    }

    private fun showSnippets() {
        val l = listPanel("Snippets", null)
        fun render() {
            // Snippets are the pinned clips, so unpinning one re-renders and removes it from this
            // list.
            l.setRows(clips.list().filter { it.pinned }.map { c ->
                PanelRow(c.text, pinned = true,
                    onClick = { commit(c.text); showKeys(); afterChange() },
                    onPin = { clips.togglePin(c); render() })
            }, "Pin a clip to keep it here")
        }
        render()
        showPanel(l)
    }

    // ============================ resize ============================

    private fun showResize() {
        // The overlay is added to root once and only hidden when done.
        val o = resize ?: ResizeOverlay(this).also { o ->
            resize = o
            root.addView(o)
            // Values captured at the start of a drag; each move applies its total offset to them
            // rather than adding up steps.
            var h0 = 0; var l0 = 0; var r0 = 0; var f0 = 0
            o.onStart = { h0 = prefs.heightPercent; l0 = prefs.dockLeft; r0 = prefs.dockRight; f0 = prefs.floatWidth }
            o.onMove = { edges, dx, dy ->
                val w = resources.displayMetrics.widthPixels.toFloat()
                if (edges and ResizeOverlay.TOP != 0) {
                    // base is the keys' height at 100%. A preferred height of 500 px at 125% gives
                    // 400, so dragging the top up 40 px (dy -40) adds 10 points.
                    val base = kv.getPreferredHeight() * 100f / kv.heightPercent
                    prefs.heightPercent = h0 - (dy / base * 100).toInt()
                    kv.heightPercent = prefs.heightPercent
                }
                val pct = (dx / w * 100).toInt()
                if (prefs.floating) {
                    // Floating, dragging the left edge left or the right edge right widens the
                    // box.
                    if (edges and ResizeOverlay.LEFT != 0) prefs.floatWidth = f0 - pct
                    if (edges and ResizeOverlay.RIGHT != 0) prefs.floatWidth = f0 + pct
                } else {
                    // Docked, dragging the left edge right grows the left inset; dragging the
                    // right edge left grows the right one.
                    if (edges and ResizeOverlay.LEFT != 0) prefs.dockLeft = l0 + pct
                    if (edges and ResizeOverlay.RIGHT != 0) prefs.dockRight = r0 - pct
                }
                applyLayout()
                fitResize()
            }
            o.onReset = {
                prefs.heightPercent = 100; prefs.dockLeft = 0; prefs.dockRight = 0; prefs.floatWidth = 86
                kv.heightPercent = 100
                applyLayout()
                fitResize()
            }
            // Done only hides the overlay; its callbacks stay for the next time.
            o.onDone = { o.visibility = View.GONE }
        }
        o.applyColors(theme.accent, theme.func, theme.text)
        o.visibility = View.VISIBLE
        fitResize()
    }

    /** Lays the resize frame over the keyboard box. */
    private fun fitResize() {
        val o = resize ?: return
        val b = box.layoutParams as FrameLayout.LayoutParams
        // Copies the box's width, gravity and margins so the frame sits exactly over it.
        o.layoutParams = FrameLayout.LayoutParams(b.width, ViewGroup.LayoutParams.WRAP_CONTENT, b.gravity).apply {
            leftMargin = b.leftMargin; rightMargin = b.rightMargin; topMargin = b.topMargin
        }
        // Height covers the strip and the keys, not the drag handle.
        o.minimumHeight = bar.layoutParams.height + kv.getPreferredHeight()
        // Keeps the overlay above the box inside root.
        o.bringToFront()
    }

    // ============================ voice ============================

    /** Starts voice typing (after the microphone permission was granted). */
    fun startVoice() = voice.start()

    /** Types text recognised by the system's speech screen. */
    fun commitVoice(text: String) {
        // Committing the final text replaces any composing text left by partial results.
        commit(text)
        afterChange()
    }

    // ============================ translate ============================

    private fun openTranslate() {
        translating = true
        // Each opening starts with an empty source and no translation.
        source.setLength(0)
        translation = null
        bar.showTranslate(true)
        paintTranslate(null)
    }

    private fun closeTranslate() {
        translating = false
        main.removeCallbacks(translateNow)
        // Bumping the id discards any reply still in flight.
        requestId++
        bar.showTranslate(false)
        updateSuggestions()
    }

    private fun paintTranslate(status: String?) =
        bar.setTranslate(LANGUAGES[langIndex].second, source.toString(), translation, status)

    private fun sourceChanged() {
        translation = null
        main.removeCallbacks(translateNow)
        // The status is shown only while there is text to translate.
        paintTranslate(if (source.isBlank()) null else "Translating…")
        if (source.isNotBlank()) main.postDelayed(translateNow, 400)
    }

    /** Sends the source line to the translation server off the main thread. */
    private fun translate() {
        // Trailing slashes are trimmed so the request path joins as server/translate.
        val server = prefs.translateUrl.trim().trimEnd('/')
        if (server.isEmpty()) { paintTranslate("Set the translation server in Settings"); return }
        val q = source.toString()
        val target = LANGUAGES[langIndex].first
        // The id is captured so the reply can be checked against later requests.
        val id = ++requestId
        // One daemon thread per request; runCatching turns any network or JSON error into null.
        Thread {
            val out = runCatching {
                val c = URL("$server/translate").openConnection() as HttpURLConnection
                c.connectTimeout = 4000; c.readTimeout = 8000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // The form sets English as the source and the chosen code as the target; only q
                // needs URL-encoding.
                val form = "q=" + URLEncoder.encode(q, "UTF-8") + "&source=en&target=" + target
                c.outputStream.use { it.write(form.toByteArray()) }
                // The disconnect runs whether reading or parsing succeeds or not.
                try { JSONObject(c.inputStream.bufferedReader().readText()).getString("translatedText") }
                finally { c.disconnect() }
            }.getOrNull()
            main.post {
                // Drops the reply if a newer request went out or the line was closed meanwhile.
                if (id != requestId || !translating) return@post
                translation = out
                paintTranslate(if (out == null) "Translation failed" else null)
            }
        }.apply { isDaemon = true }.start()
    }

    override fun onTranslateInsert() {
        // Does nothing when there is no translation yet; the line stays open after inserting.
        translation?.let { commit(it) }
    }

    override fun onTranslateClose() = closeTranslate()

    override fun onTranslateLang() {
        // Languages cycle with wrap-around, and the source is re-sent after the same 400 ms delay.
        langIndex = (langIndex + 1) % LANGUAGES.size
        sourceChanged()
    }
}
