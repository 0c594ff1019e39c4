package com.eldelio.limopedia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.eldelio.limopedia.QuickReservation;

/**
 * Home screen menu: a centre call button ringed by six wedges. A press is handed to the
 * QuickReservation callback of the region it starts in, and the rest of that press goes to the
 * same callback. Presses outside the menu are not consumed, so the views underneath get them.
 */
public class RadialMenuWidget extends View {

	/**
	 * LABELS[i] and COLORS[i] belong to wedge i, drawn clockwise from the top. regionAt reports
	 * that wedge as i + 1.
	 */
	static final String[] LABELS = { "Private\njet", "Group\ntravel", "Point to\npoint",
			"To\nairport", "From\nairport", "By the\nhour" };
	static final int[] COLORS = { 0xFF1565C0, 0xFF2E7D32, 0xFFEF6C00, 0xFF6A1B9A, 0xFFC62828,
			0xFF00838F };

	/**
	 * Both stay 0 until setCenterLocation is called, which puts the menu around the view's
	 * top-left corner.
	 */
	int xCenter, yCenter;
	// 0 is the centre, 1 to 6 the wedges clockwise from the top, -1 no press in progress
	int touched = -1;
	Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadialMenuWidget(Context context) {
		super(context);
		text.setColor(Color.WHITE);
		text.setTextAlign(Paint.Align.CENTER);
		text.setFakeBoldText(true);
	}

	public void setCenterLocation(int x, int y) {
		xCenter = x;
		yCenter = y;
		invalidate();
	}

	/**
	 * 40% of the shorter side: a 1080 x 1920 view gives 432 px, and the centre circle (a third of
	 * that) is 144 px.
	 */
	float outerRadius() {
		return Math.min(getWidth(), getHeight()) * 0.4f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float outer = outerRadius(), inner = outer / 3;
		RectF oval = new RectF(xCenter - outer, yCenter - outer, xCenter + outer, yCenter + outer);
		text.setTextSize(outer / 9);
		for (int i = 0; i < 6; i++) {
			// Wedge i spans 60 degrees centred on -90 + 60 * i (0 degrees is 3 o'clock)
			fill.setColor(COLORS[i]);
			// Wedge 0 sweeps from -120 to -60 degrees, so it is centred straight up.
			canvas.drawArc(oval, -120 + 60 * i, 60, true, fill);
			double angle = Math.toRadians(-90 + 60 * i);
			float r = (inner + outer) / 2;
			drawLabel(canvas, LABELS[i], xCenter + r * (float) Math.cos(angle),
					yCenter + r * (float) Math.sin(angle));
		}
		fill.setColor(0xFF212121);
		canvas.drawCircle(xCenter, yCenter, inner, fill);
		drawLabel(canvas, "Call", xCenter, yCenter);
	}

	void drawLabel(Canvas canvas, String label, float x, float y) {
		String[] lines = label.split("\n");
		float lineHeight = text.getFontSpacing();
		// Centres the block of lines vertically on y
		float baseline = y - (lines.length - 1) * lineHeight / 2 - (text.ascent() + text.descent()) / 2;
		// Two lines with a spacing of 20 put the first baseline 10 above the centred one and the
		// second 10 below.
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], x, baseline + i * lineHeight, text);
	}

	int regionAt(float x, float y) {
		float dx = x - xCenter, dy = y - yCenter, outer = outerRadius();
		double distance = Math.sqrt(dx * dx + dy * dy);
		if (distance > outer)
			return -1;
		if (distance <= outer / 3)
			return 0;
		// +120 moves wedge 0's start to 0 degrees, and +360 keeps the value positive, since atan2
		// ranges from -180 to 180. Straight up: -90 + 120 + 360 = 390, 390 % 360 = 30, and 30 / 60
		// = 0, giving region 1.
		double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 120 + 360;
		return 1 + (int) (degrees % 360 / 60);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The region is fixed on the down event, so moves and the release go to the same callback
		// even after the finger leaves that region.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			touched = regionAt(e.getX(), e.getY());
		// Returning false on a down event means no more events of that gesture reach this view.
		if (touched == -1)
			return false;
		// The view must sit in a QuickReservation, or this cast throws.
		QuickReservation reservation = (QuickReservation) getContext();
		switch (touched) {
		case 0: reservation.onCenterTouched(e); break;
		case 1: reservation.onPrivateJetTouched(e); break;
		case 2: reservation.onGroupTravelTouched(e); break;
		case 3: reservation.onPointToPointTouched(e); break;
		case 4: reservation.onToAirportTouched(e); break;
		case 5: reservation.onFromAirportTouched(e); break;
		case 6: reservation.onByHourTouched(e); break;
		}
		// Cleared after release or cancel so the next gesture starts from its own down event.
		if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
			touched = -1;
		return true;
	}
}
