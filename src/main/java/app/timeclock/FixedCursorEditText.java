/*
 * Replaces the blinking text caret with a fixed bar painted in onDraw. The bar shows only while
 * the field is focused and the selection is collapsed to one point. Selection and focus changes
 * force a redraw, so the bar moves or disappears, and its paint follows the text color.
 */
package app.timeclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * EditText that hides the framework's caret and draws a static bar at the
 * selection instead.
 */
public class FixedCursorEditText extends EditText {

	private final Paint bar = new Paint();

	public FixedCursorEditText(Context context) {
		super(context);
		setCursorVisible(false);
		bar.setColor(getCurrentTextColor());
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		bar.setColor(color); // keep the bar in sync with the text
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		invalidate();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Layout layout = getLayout();
		int pos = getSelectionStart();
		// Draws nothing before the first layout, while unfocused, or when a range is selected
		// rather than a single insertion point.
		if (layout == null || !isFocused() || pos < 0 || pos != getSelectionEnd()) return;

		int line = layout.getLineForOffset(pos);
		float x = layout.getPrimaryHorizontal(pos) + getCompoundPaddingLeft();
		float top = layout.getLineTop(line) + getExtendedPaddingTop();
		float bottom = layout.getLineBottom(line) + getExtendedPaddingTop();
		// At least 2 pixels; on a density-3 screen this gives 2 × 3 = 6 pixels.
		float width = Math.max(2f, 2f * getResources().getDisplayMetrics().density);
		canvas.drawRect(x, top, x + width, bottom, bar);
	}
}
