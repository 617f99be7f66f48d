/*
 * Builds the app's dark-theme views in code from color constants, size conversions and factory
 * methods that return configured TextViews, ImageViews and LinearLayouts. Scaled sizes go through
 * dp, which multiplies by the shared field k and the display density at call time, so views
 * already built keep the pixel sizes they were given. Corner radii go through dpFixed and ignore
 * k. button, iconButton, chip and card all get a ripple background from pressable. Stepper
 * combines text and button into a label, minus, value and plus row.
 */
package app.timeclock;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Shared UI toolkit (dark theme, touch-proof buttons).
 * {@code dp()} is linear in the UI scale {@code k}; rounded corners stay fixed via
 * {@code dpFixed()}. {@link Stepper} is the touch-proof l/r increment. */
final class Ui {

    private Ui() {}

    static final int BG       = Color.parseColor("#0F1419");
    static final int CARD     = Color.parseColor("#1B232C");
    static final int CARD_OFF = Color.parseColor("#151B22");
    static final int BTN      = Color.parseColor("#2A3440");
    static final int TEXT     = Color.parseColor("#E8EAED");
    static final int DIM      = Color.parseColor("#9AA5B1");
    static final int ACCENT   = Color.parseColor("#64B5F6");
    static final int GOOD     = Color.parseColor("#4CD98A");
    static final int WARN     = Color.parseColor("#FFB300");
    static final int BAD      = Color.parseColor("#FF7A7A");

    /**
     * UI scale factor, static and mutable, read by every dp and text call; 1 means no scaling.
     */
    static float k = 1f;

    static int dp(Context c, float v) {
        // Scale, then density, then round; e.g. k 1.25, v 44, density 2.0 gives round(110.0) = 110
        // px.
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }

    /** Not scaled — for corners. */
    static int dpFixed(Context c, float v) {
        // Density only; e.g. radius 10 at density 2.75 gives round(27.5) = 28 px for any k.
        return Math.round(c.getResources().getDisplayMetrics().density * v);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    static View pressable(View v, int color, float radiusDp, Context c) {
        // With a null mask the ripple is clipped to the rounded content drawable, so presses
        // follow the corner radius.
        v.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(color, radiusDp, c), null));
        // Clickable views take touches and show the pressed ripple, so a card with no listener
        // still consumes taps.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Text size is multiplied by k as well, so labels scale together with the dp-based padding
        // and heights.
        t.setTextSize(k * sp);
        t.setTextColor(color);
        // Passing the current typeface keeps its family and only adds bold.
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** Touch-proof button (44dp minimum height, 15sp label). */
    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener l) {
        TextView b = text(c, label, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // The minimum height keeps a one-line label tall enough to tap, independent of padding and
        // text size.
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(l);
        return b;
    }

    /** Drawable icon, tinted to {@code color}. */
    static ImageView icon(Context c, int drawable, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawable);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** Touch-proof icon button (at least 44dp). */
    static LinearLayout iconButton(Context c, int drawable, int sizeDp,
                                   View.OnClickListener l) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        // The icon is a sizeDp square, and the 44dp minimums below give small icons a larger tap
        // area.
        b.addView(icon(c, drawable, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(l);
        b.setMinimumWidth(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        return b;
    }

    static TextView chip(Context c, CharSequence s, boolean on, View.OnClickListener l) {
        // A selected chip gets black bold text, which stays readable on the ACCENT background
        // chosen below.
        TextView ch = text(c, s, 14, on ? Color.BLACK : TEXT, on);
        ch.setGravity(Gravity.CENTER);
        ch.setSingleLine(true);
        ch.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        ch.setMinHeight(dp(c, 40));
        pressable(ch, on ? ACCENT : BTN, 20, c);
        ch.setOnClickListener(l);
        return ch;
    }

    static LinearLayout card(Context c, int color) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        pressable(card, color, 12, c);
        return card;
    }

    static TextView heading(Context c, CharSequence s) {
        TextView h = text(c, s, 16, ACCENT, true);
        h.setPadding(0, dp(c, 18), 0, dp(c, 4));
        return h;
    }

    static TextView note(Context c, CharSequence s) {
        return text(c, s, 13, DIM, false);
    }

    /** Touch-proof l/r stepper, clamped to [min, max]. */
    static final class Stepper extends LinearLayout {
        /**
         * Package-visible so callers can read the current value; writes should go through set so
         * clamping and onChange apply.
         */
        int value;
        private final int min, max, step;
        private final String unit;
        private final Runnable onChange;
        private final TextView val;

        Stepper(Context c, CharSequence label, int value, int min, int max,
                int step, String unit, Runnable onChange) {
            super(c);
            this.value = value;
            this.min = min;
            this.max = max;
            this.step = step;
            this.unit = unit;
            this.onChange = onChange;
            setGravity(Gravity.CENTER_VERTICAL);
            addView(text(c, label, 15, TEXT, false), lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The lambdas read the final field this.step, so both buttons use the step fixed at
            // construction.
            addView(button(c, "\u2212", BTN, TEXT, v -> change(-this.step)),
                    lp(dp(c, 48), ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            val = text(c, "", 15, TEXT, true);
            val.setGravity(Gravity.CENTER);
            addView(val, lp(dp(c, 84), ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            addView(button(c, "+", BTN, TEXT, v -> change(this.step)),
                    lp(dp(c, 48), ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            // This must run after val is assigned, because show writes into it.
            show();
        }

        private void change(int d) {
            // Example: value 95, step 10, max 100 gives min(100, 105) = 100; pressing again yields
            // 100 again, so the method returns early and onChange does not run.
            int n = Math.max(min, Math.min(max, value + d));
            if (n == value) return;
            value = n;
            show();
            if (onChange != null) onChange.run();
        }

        private void show() {
            // unit is a format string that must take one int, e.g. "%d min" with value 30 shows
            // "30 min"; the default locale decides the digits.
            val.setText(String.format(Locale.getDefault(), unit, value));
        }

        /** Set value programmatically. */
        void set(int v) {
            // Clamps like change and also fires onChange, so a programmatic set triggers the same
            // callback as a tap unless the clamped value is unchanged.
            int n = Math.max(min, Math.min(max, v));
            if (n == value) return;
            value = n;
            show();
            if (onChange != null) onChange.run();
        }
    }
}
