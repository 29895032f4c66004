/*
 * Computes pixel bounds for an on-screen joystick and hop button around a game image that is
 * scaled uniformly to fit sourceWidth by 600 units and centered between letterbox bars. Each
 * control goes into its own side bar when that bar, less the safe inset, fits the control plus two
 * margins. Otherwise the joystick overlays the play area and the hop button sits against the right
 * safe edge.
 */
package io.github.drarivan.fodder;

final class BowlingControlLayout {
	final int stickSize, hopSize;
	final int stickLeft, stickTop, hopLeft, hopTop;

	BowlingControlLayout(int width, int height, int safeLeft, int safeTop, int safeRight, int safeBottom,
			float density, int sourceWidth) {
		// Example: a 2400x1080 surface with sourceWidth 800 gives scale min(3, 1.8) = 1.8 and
		// letterboxX (2400 - 1440) / 2 = 480.
		final float scale = Math.min(width / (float)sourceWidth, height / 600f);
		final float letterboxX = (width - sourceWidth * scale) / 2f;
		final float letterboxY = (height - 600f * scale) / 2f;
		final float rightEdge = width - letterboxX;
		final int margin = Math.round(8f * density);
		stickSize = Math.round(112f * density);
		hopSize = Math.round(56f * density);
		// Controls go into the letterbox bars when they fit there, otherwise they overlay the game area.
		boolean leftForJoystick = letterboxX - safeLeft >= stickSize + margin * 2;
		boolean rightForHop = width - safeRight - rightEdge >= hopSize + margin * 2;
		if (leftForJoystick) {
			stickLeft = safeLeft + Math.round((letterboxX - safeLeft - stickSize) / 2f);
			stickTop = height - safeBottom - margin - stickSize;
		} else {
			// The overlaid joystick is kept above game row 500, converted to screen pixels.
			int playBottom = Math.round(letterboxY + scale * 500f) - margin;
			int usableTop = safeTop + margin;
			int usableBottom = Math.min(height - safeBottom - margin, playBottom);
			stickLeft = Math.max(safeLeft + margin, Math.round(letterboxX + scale * 94f) + margin);
			stickTop = Math.max(usableTop,
					Math.min(height - safeBottom - margin - stickSize, usableBottom - stickSize));
		}
		hopLeft = rightForHop
			? Math.round(rightEdge + (width - safeRight - rightEdge - hopSize) / 2f)
			: width - safeRight - margin - hopSize;
		hopTop = height - safeBottom - margin - hopSize;
	}
}
