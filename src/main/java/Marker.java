/*
 * A falling note in one of three lanes: position picks the lane x (0 left, 1 centre, 2 right, any
 * other value draws nothing), advance moves currentY down by stepSize, and getRemainingTime
 * estimates the wait left until y 82.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class Marker {

	int position = 0;
	int state;
	RhythmGameCanvas canvas;
	int leftX;
	int centerX;
	int rightX;

	int currentY;
	int stepSize;

	public final long getRemainingTime() {
		// Division truncates before multiplying: from currentY 14 with step 4, (82 - 14) / 4 = 17
		// steps, times canvas.introDelay.
		return (82 - currentY) / stepSize
				* canvas.introDelay;
	}

	public Marker(RhythmGameCanvas canvas) {
		this.canvas = canvas;
		leftX = 20;
		centerX = 49;
		rightX = 69;

		currentY = 14;
		stepSize = 4;
	}

	public Marker(RhythmGameCanvas canvas, int position) {
		this.canvas = canvas;
		this.position = position;

		leftX = 20;
		centerX = 49;
		rightX = 78;

		currentY = 14;
		stepSize = 4;
	}

	public final void draw(
		DirectGraphics dg) {
		switch (position) {
		case 0:
			drawAt(leftX, dg);
			break;
		case 1:
			drawAt(centerX, dg);
			break;
		case 2:
			drawAt(rightX, dg);
			break;
		default:
			break;
		}
	}

	// 轨道值作为 x 坐标，currentY 作为 y 坐标
	private void drawAt(int x,DirectGraphics dg) {
		dg.drawPixels(canvas.ballPixels, true, 0,
				canvas.ballWidth, x, currentY,
				canvas.ballWidth, canvas.ballHeight, 0,
				4444);
	}

	public final void advance() {
		// Once currentY passes screenHeight, the marker stops moving.
		if (currentY <= RhythmGameCanvas.screenHeight) {
			currentY = currentY + stepSize;
		}
	}
}
