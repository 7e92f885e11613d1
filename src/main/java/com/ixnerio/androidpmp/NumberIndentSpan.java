/*
 * Reserves indent plus gap pixels before every line of a paragraph, and writes the number beside
 * the first line only, indent pixels in from the margin's edge.
 */
package com.ixnerio.androidpmp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents a paragraph and draws its number, as "1.", in the margin.
 */
public class NumberIndentSpan implements LeadingMarginSpan {

	private final int gap;
	private final int indent;
	private final int number;

	public NumberIndentSpan(int gap, int indent, int number) {
		this.gap = gap;
		this.indent = indent;
		this.number = number;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		return indent + gap;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
			int bottom, CharSequence text, int start, int end, boolean first, Layout l) {
		if (first) {
			// dir is -1 for right-to-left text, so there the number moves left from x.
			c.drawText(number + ".", x + dir * indent, baseline, p);
		}
	}
}
