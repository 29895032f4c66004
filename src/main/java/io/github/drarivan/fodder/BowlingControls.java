/*
 * Shows a joystick and a bounce button as two custom views over the game and forwards their state
 * to native code through nativeInput, tagged with the generation from the latest configure call.
 * Touch handlers, the lifecycle methods and a 100 ms heartbeat on the main looper all call
 * publish. Unless the activity is resumed and the present, playing and enabled flags are set,
 * publish sends a zero direction with active false. The same four conditions decide whether the
 * views are visible and whether the heartbeat runs. Placement comes from BowlingControlLayout
 * whenever the root changes size or configure or refreshLayout is called.
 */
package io.github.drarivan.fodder;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

final class BowlingControls {
	private static final int PAD_COLOR = 0x9E86CDA5;
	private static final int PAD_ACCENT_COLOR = 0xFF3DE07E;
	private static final int PAD_PRESSED_COLOR = 0xFF2D492B;

	private final Activity activity;
	private final ViewGroup root;
	private final Pad joystick;
	private final Pad bounce;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String[] text;
	private int generation;
	private boolean present;
	private boolean playing;
	private boolean widescreen;
	private boolean enabled;
	private boolean resumed;
	private boolean destroyed;
	/**
	 * Tracks whether heartbeat is posted, so scheduleHeartbeat never queues a second copy.
	 */
	private boolean heartbeatScheduled;
	private final Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			// Cleared first so that scheduleHeartbeat sees nothing pending and posts the next run,
			// which repeats the loop every 100 ms while the controls stay active.
			heartbeatScheduled = false;
			if (destroyed)
				return;
			publish(false);
			scheduleHeartbeat();
		}
	};

	private final class Pad extends View {
		private final boolean jump;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path jumpIcon = new Path();
		/**
		 * Pointer id held by this pad, or -1 when it is not pressed; onDraw uses it to pick the
		 * pressed color.
		 */
		private int finger = -1;
		/**
		 * Joystick direction as a unit vector, or 0,0 inside the dead zone; the bounce pad always
		 * leaves it at 0,0.
		 */
		float x, y;

		Pad(boolean jump) {
			super(activity);
			this.jump = jump;
			setClickable(true);
		}

		void cancel() {
			finger = -1;
			x = 0;
			y = 0;
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				// Each new gesture claims its first pointer; the bounce pad sends one jump pulse
				// here and ignores later movement.
				finger = event.getPointerId(0);
				if (jump) {
					publish(true);
					invalidate();
					return true;
				}
			}
			int index = event.findPointerIndex(finger);
			// The && binds only to ACTION_POINTER_UP, so cancel and up always end the gesture,
			// while a secondary pointer going up ends it only when it is the tracked finger.
			if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP
					&& event.getPointerId(event.getActionIndex()) == finger) {
				cancel();
				publish(false);
				return true;
			}
			if (!jump && index >= 0) {
				float dx = event.getX(index) - getWidth() / 2f;
				float dy = event.getY(index) - getHeight() / 2f;
				float distance = (float)Math.hypot(dx, dy);
				// Example: a 112 px pad has an 8.4 px dead zone; a touch 30 px right of and 40 px
				// below center is 50 px away, giving x 0.6 and y 0.8.
				float deadZone = getWidth() * 0.075f;
				x = distance < deadZone ? 0 : dx / distance;
				y = distance < deadZone ? 0 : dy / distance;
				publish(false);
				invalidate();
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			float radius = Math.min(cx, cy) - dp(2);
			paint.setColor(finger >= 0 ? PAD_PRESSED_COLOR : PAD_COLOR);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, radius, paint);
			paint.setColor(PAD_ACCENT_COLOR);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(2));
			canvas.drawCircle(cx, cy, radius, paint);
			paint.setStyle(Paint.Style.FILL);
			if (jump) {
				jumpIcon.reset();
				jumpIcon.moveTo(cx, cy - radius * 0.55f);
				jumpIcon.lineTo(cx + radius * 0.38f, cy - radius * 0.12f);
				jumpIcon.lineTo(cx + radius * 0.15f, cy - radius * 0.12f);
				jumpIcon.lineTo(cx + radius * 0.15f, cy + radius * 0.22f);
				jumpIcon.lineTo(cx - radius * 0.15f, cy + radius * 0.22f);
				jumpIcon.lineTo(cx - radius * 0.15f, cy - radius * 0.12f);
				jumpIcon.lineTo(cx - radius * 0.38f, cy - radius * 0.12f);
				jumpIcon.close();
				canvas.drawPath(jumpIcon, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawArc(cx - radius * 0.42f, cy + radius * 0.24f, cx + radius * 0.42f,
					cy + radius * 0.52f, 0, 180, false, paint);
				paint.setStyle(Paint.Style.FILL);
			} else {
				// The knob moves up to 0.45 of the radius in the direction of x,y.
				canvas.drawCircle(cx + x * radius * 0.45f, cy + y * radius * 0.45f, radius * 0.35f, paint);
			}
		}
	}

	BowlingControls(Activity activity, ViewGroup root) {
		this.activity = activity;
		this.root = root;
		joystick = new Pad(false);
		bounce = new Pad(true);
		// Lets the joystick and the bounce button each follow their own pointer at the same time.
		root.setMotionEventSplittingEnabled(true);
		root.addView(joystick);
		root.addView(bounce);
		joystick.setVisibility(View.GONE);
		bounce.setVisibility(View.GONE);
		root.addOnLayoutChangeListener((view, left, top, right, bottom,
			oldLeft, oldTop, oldRight, oldBottom) -> {
			// Layout runs again only when the root's width or height changes.
			if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
				layout();
		});
	}

	private int dp(float value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * text needs at least two entries, used as the accessibility labels of joystick and bounce;
	 * flag bits 0x1, 0x2, 0x4 and 0x10 set present, playing, enabled and widescreen.
	 */
	void configure(int generation, int flags, String[] text) {
		if (destroyed)
			return;
		this.text = text;
		this.generation = generation;
		present = (flags & 1) != 0;
		playing = (flags & 2) != 0;
		widescreen = (flags & 0x10) != 0;
		enabled = (flags & 4) != 0;
		// Drops any touch left from the previous configuration before the first publish under the
		// new generation.
		joystick.cancel();
		bounce.cancel();
		joystick.setContentDescription(this.text[0]);
		bounce.setContentDescription(this.text[1]);
		updateVisibility();
		layout();
		publish(false);
		scheduleHeartbeat();
	}

	void resume() {
		resumed = true;
		updateVisibility();
		publish(false);
		scheduleHeartbeat();
	}

	void suspend() {
		resumed = false;
		joystick.cancel();
		bounce.cancel();
		updateVisibility();
		publish(false);
		scheduleHeartbeat();
	}

	void destroy() {
		// suspend publishes a last inactive state and stops the heartbeat before the destroyed
		// flag blocks further publishing.
		suspend();
		destroyed = true;
		handler.removeCallbacks(heartbeat);
	}

	void cancel() {
		joystick.cancel();
		bounce.cancel();
		publish(false);
	}

	// Re-publishes the input state periodically while the controls are active.
	private void scheduleHeartbeat() {
		boolean running = !destroyed && resumed && present && playing && enabled;
		if (running && !heartbeatScheduled) {
			heartbeatScheduled = true;
			handler.postDelayed(heartbeat, 100L);
		} else if (!running && heartbeatScheduled) {
			handler.removeCallbacks(heartbeat);
			heartbeatScheduled = false;
		}
	}

	private void publish(boolean jump) {
		// Nothing is sent before the first configure call, because text stays null until then.
		if (destroyed || text == null)
			return;
		boolean active = resumed && present && playing && enabled;
		// When inactive, the direction is zeroed but the jump argument is still passed through as
		// given.
		nativeInput(generation, active ? joystick.x : 0, active ? joystick.y : 0, jump, active);
	}

	private void updateVisibility() {
		boolean visible = resumed && present && playing && enabled;
		joystick.setVisibility(visible ? View.VISIBLE : View.GONE);
		bounce.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void layout() {
		int width = root.getWidth();
		int height = root.getHeight();
		// Before the first layout pass the root has no size; the layout listener calls layout
		// again once it gets one.
		if (width == 0 || height == 0)
			return;
		int left = 0, top = 0, right = 0, bottom = 0;
		WindowInsets rawInsets = root.getRootWindowInsets();
		if (rawInsets != null) {
			// API 30 and later read system bars and cutout together; older versions use the system
			// window insets, widened from API 28 by the cutout's safe insets.
			if (Build.VERSION.SDK_INT >= 30) {
				Insets insets = rawInsets.getInsets(WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout());
				left = insets.left;
				top = insets.top;
				right = insets.right;
				bottom = insets.bottom;
			} else {
				left = rawInsets.getSystemWindowInsetLeft();
				top = rawInsets.getSystemWindowInsetTop();
				right = rawInsets.getSystemWindowInsetRight();
				bottom = rawInsets.getSystemWindowInsetBottom();
				if (Build.VERSION.SDK_INT >= 28 && rawInsets.getDisplayCutout() != null) {
					left = Math.max(left, rawInsets.getDisplayCutout().getSafeInsetLeft());
					top = Math.max(top, rawInsets.getDisplayCutout().getSafeInsetTop());
					right = Math.max(right, rawInsets.getDisplayCutout().getSafeInsetRight());
					bottom = Math.max(bottom, rawInsets.getDisplayCutout().getSafeInsetBottom());
				}
			}
		}
		// When present is clear, the insets are ignored and the controls are placed against the
		// raw edges.
		if (!present)
			left = top = right = bottom = 0;
		BowlingControlLayout layout = new BowlingControlLayout(width, height, left, top, right, bottom,
			activity.getResources().getDisplayMetrics().density, widescreen ? 1066 : 800);
		place(joystick, layout.stickLeft, layout.stickTop, layout.stickSize, layout.stickSize);
		place(bounce, layout.hopLeft, layout.hopTop, layout.hopSize, layout.hopSize);
	}

	private void place(View view, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		view.setLayoutParams(params);
	}

	void refreshLayout() {
		layout();
	}

	private static native void nativeInput(int generation, float x, float y, boolean bounce, boolean active);
}
