package ru.talrilin.messenger.calling

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.isVisible

import java.util.Locale

import ru.talrilin.messenger.R

class LockedCallView(context: Context) : FrameLayout(context) {
    var onAnswer: () -> Unit = {}
    var onEnd: () -> Unit = {}
    var onMute: () -> Unit = {}
    var onSpeaker: () -> Unit = {}
    var onVideo: () -> Unit = {}
    /**
     * A property initializer does not run the setter, so init assigns muted again to push the
     * initial state into the mute control.
     */
    var muted = false
        set(value) {
            field = value
            // update() resets contentDescription to the caption and, for toggles, the generic
            // on/off state, so the two microphone-specific assignments below must come after it or
            // they are overwritten.
            mute.update(value, if (value) R.drawable.ic_call_microphone_off else R.drawable.ic_call_microphone_outline,
                if (value) R.string.locked_call_unmute else R.string.locked_call_mute)
            mute.contentDescription = context.getString(if (value) R.string.locked_call_enable_microphone
                else R.string.locked_call_disable_microphone)
            ViewCompat.setStateDescription(mute, context.getString(if (value) R.string.locked_call_microphone_off
                else R.string.locked_call_microphone_on))
        }

    private val ink = Color.rgb(239, 252, 246)
    private val secondary = Color.rgb(159, 180, 193)
    private val selectedSurface = Color.rgb(215, 230, 236)
    private val selectedInk = Color.rgb(33, 55, 67)
    private val surface = Color.rgb(44, 56, 66)
    /**
     * Read once at construction, so every orientation-dependent size and direction below is fixed
     * for this instance; a rotation needs a new view to switch layouts.
     */
    private val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    private val title = label(28f, ink).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        maxLines = 3
        ellipsize = TextUtils.TruncateAt.END
    }
    private val initials = label(40f, selectedInk).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val avatar = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = circle(selectedSurface)
        // Clips the bitmap to the oval background, giving a round photo.
        clipToOutline = true
        visibility = GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val status = label(15f, secondary).apply {
        // Polite live region, so changes such as connecting to connected are announced without
        // interrupting speech.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val duration = Chronometer(context).apply {
        textSize = 22f
        setTextColor(ink)
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        visibility = GONE
        // Kept out of accessibility so the per-second ticks are not read out.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val incoming = row()
    private val active = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
    }
    private val mute = Control(R.drawable.ic_call_microphone_outline, R.string.locked_call_mute, toggle = true).apply {
        setOnClickListener { onMute() }
    }
    private val speaker = Control(R.drawable.ic_call_volume_high, R.string.locked_call_speaker, toggle = true).apply {
        setOnClickListener { onSpeaker() }
    }
    private val video = Control(R.drawable.ic_call_video_outline, R.string.locked_call_video, toggle = false).apply {
        // Any later update() on this control would replace this description with the caption text.
        contentDescription = context.getString(R.string.locked_call_enable_video)
        setOnClickListener { onVideo() }
    }

    init {
        setBackgroundColor(Color.rgb(12, 22, 29))
        addView(ScrollView(context).apply {
            // Stretches the content to full height so it stays centred when short, and scrolls
            // when a large font makes it taller than the screen.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(24), dp(20), dp(24), dp(24))
                addView(brandHeader(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(if (landscape) 12 else 24)
                })
                addView(LinearLayout(context).apply {
                    orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        minimumHeight = dp(if (landscape) 220 else 300)
                        setPadding(dp(8), dp(16), dp(8), dp(24))
                        addView(FrameLayout(context).apply {
                            background = circle(Color.rgb(23, 35, 44), Color.rgb(50, 64, 73))
                            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                            val avatarSize = if (landscape) 88 else 112
                            initials.background = circle(selectedSurface)
                            addView(initials, FrameLayout.LayoutParams(dp(avatarSize), dp(avatarSize), Gravity.CENTER))
                            // Added after initials so the photo draws over them; both share the
                            // same size and centre.
                            addView(avatar, FrameLayout.LayoutParams(dp(avatarSize), dp(avatarSize), Gravity.CENTER))
                        }, LinearLayout.LayoutParams(dp(if (landscape) 112 else 136), dp(if (landscape) 112 else 136)).apply {
                            bottomMargin = dp(24)
                        })
                        addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(10)
                        })
                        addView(duration, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(10)
                        })
                    }, if (landscape) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        setPadding(0, dp(16), 0, 0)
                        incoming.addView(
                            Control(R.drawable.ic_call_phone_hangup_outline, R.string.locked_call_decline,
                                false, Color.rgb(219, 95, 95)).apply { setOnClickListener { onEnd() } },
                            controlParams()
                        )
                        incoming.addView(
                            Control(R.drawable.ic_call_phone_outline, R.string.locked_call_answer,
                                false, Color.rgb(46, 139, 113)).apply { setOnClickListener { onAnswer() } },
                            controlParams()
                        )
                        addView(incoming)
                        active.addView(row().apply {
                            addView(mute, controlParams())
                            addView(speaker, controlParams())
                        })
                        active.addView(row().apply {
                            addView(video, controlParams())
                            addView(Control(R.drawable.ic_call_phone_hangup_outline, R.string.locked_call_end,
                                false, Color.rgb(219, 95, 95)).apply { setOnClickListener { onEnd() } }, controlParams())
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = dp(20)
                        })
                        addView(active)
                    }, if (landscape) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Runs the muted setter now that mute exists, replacing the generic label and on/off state
        // from Control's init with the microphone-specific wording; showIncoming then sets the
        // starting screen and hides the timer.
        muted = false
        showIncoming(false)
    }

    /**
     * Clears any earlier bitmap so a previous caller's photo is never shown; call setAvatar after
     * this, not before. For "anna maria petrova" the initials are "AM"; a blank name gives empty
     * initials. Locale.ROOT keeps upper-casing the same in every device locale.
     */
    fun setCaller(name: String) {
        setAvatar(null)
        title.text = name
        // First code point of up to two words, upper-cased
        initials.text = name.trim().split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { String(Character.toChars(it.codePointAt(0))) }
            .uppercase(Locale.ROOT)
    }

    /**
     * Exactly one of avatar and initials is visible; null falls back to the initials.
     */
    fun setAvatar(bitmap: Bitmap?) {
        avatar.setImageBitmap(bitmap)
        avatar.visibility = if (bitmap != null) VISIBLE else GONE
        initials.visibility = if (bitmap != null) GONE else VISIBLE
    }

    fun showIncoming(video: Boolean) {
        incoming.visibility = VISIBLE
        active.visibility = GONE
        // Stopped as well as hidden so a timer left over from an earlier call does not keep
        // ticking.
        duration.stop()
        duration.visibility = GONE
        status.setText(if (video) R.string.locked_call_incoming_video else R.string.locked_call_incoming_audio)
        status.setTextColor(secondary)
    }

    fun showAnswered(backgroundControls: Boolean, ready: Boolean, startedAt: Long = 0L) {
        incoming.visibility = GONE
        active.visibility = VISIBLE
        // With backgroundControls false only the end button is shown in the second row, and the
        // first row is left empty.
        mute.isVisible = backgroundControls
        speaker.isVisible = backgroundControls
        video.isVisible = backgroundControls
        status.setText(if (ready) R.string.locked_call_connected else R.string.locked_call_connecting)
        status.setTextColor(secondary)
        // A startedAt of 0 (the default) means no known start, so the timer stays hidden even once
        // connected.
        if (ready && startedAt > 0L) {
            // Clamped to now so the timer never starts from a time in the future; it has to be on
            // the SystemClock.elapsedRealtime() scale that Chronometer uses.
            duration.base = startedAt.coerceAtMost(SystemClock.elapsedRealtime())
            duration.visibility = VISIBLE
            duration.start()
        } else {
            duration.stop()
            duration.visibility = GONE
        }
    }

    /**
     * Only "speaker" marks the control as selected; "bluetooth" and "headset" change the icon and
     * label but leave it unselected, and any other value shows the speaker icon unselected.
     */
    fun setRoute(route: String) {
        speaker.update(
            selected = route == "speaker",
            iconRes = when (route) {
                "bluetooth" -> R.drawable.ic_call_bluetooth_audio
                "headset" -> R.drawable.ic_call_headphones
                else -> R.drawable.ic_call_volume_high
            },
            labelRes = when (route) {
                "bluetooth" -> R.string.locked_call_bluetooth
                "headset" -> R.string.locked_call_headset
                else -> R.string.locked_call_speaker
            }
        )
    }

    private fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }

    private fun brandHeader() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        addView(ImageView(context).apply {
            setImageResource(R.drawable.talrilin_brand_mark)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(Color.WHITE)
            }
            clipToOutline = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(32), dp(32)).apply {
            marginEnd = dp(10)
        })
        addView(label(18f, secondary).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            maxLines = 2
            text = SpannableStringBuilder(context.getString(R.string.locked_call_brand))
                .apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(ink), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                .append(" ")
                .append(context.getString(R.string.locked_call_brand_suffix))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Wider cells when fontScale exceeds 1.2 give the two-line captions room. Returns a new params
     * object on each call, one per control.
     */
    private fun controlParams() = LinearLayout.LayoutParams(
        dp(if (resources.configuration.fontScale > 1.2f) 144 else 112),
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
        marginStart = dp(4)
        marginEnd = dp(4)
    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5 = 8 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun label(size: Float, color: Int) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
    }

    private fun circle(color: Int, stroke: Int = color) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(dp(1), stroke)
    }

    /**
     * Icon-and-caption button. The caption and icon are hidden from accessibility, so the whole
     * control is read as one item using contentDescription.
     */
    private inner class Control(
        iconRes: Int,
        labelRes: Int,
        private val toggle: Boolean,
        private val fill: Int = surface
    ) : LinearLayout(context) {
        private val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(21), dp(21), dp(21), dp(21))
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        private val caption = label(13f, ink).apply {
            maxLines = 2
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            setPadding(dp(4), dp(4), dp(4), dp(4))
            addView(image, LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(caption, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            update(false, iconRes, labelRes)
        }

        fun update(selected: Boolean, iconRes: Int, labelRes: Int) {
            isSelected = selected
            caption.setText(labelRes)
            contentDescription = context.getString(labelRes)
            image.setImageResource(iconRes)
            image.imageTintList = ColorStateList.valueOf(if (selected) selectedInk else ink)
            image.background = circle(if (selected) selectedSurface else fill)
            // Rebuilt on every update. Content is null, so only the ripple draws, masked to a 24
            // dp rounded rectangle; 0x30FFFFFF is white at 0x30 alpha.
            foreground = RippleDrawable(
                ColorStateList.valueOf(0x30FFFFFF),
                null,
                GradientDrawable().apply {
                    cornerRadius = dp(24).toFloat()
                    setColor(Color.WHITE)
                }
            )
            // Only toggles get a state description; one-shot controls such as answer and decline
            // carry none.
            if (toggle) ViewCompat.setStateDescription(this, context.getString(if (selected) R.string.locked_call_on else R.string.locked_call_off))
        }

        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            // Reported as a Button, and as a checkable one for toggles, so screen readers announce
            // the role and the selected state.
            info.className = "android.widget.Button"
            info.isCheckable = toggle
            info.isChecked = isSelected
        }
    }
}
