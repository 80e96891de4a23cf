import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GuWang extends MIDlet {

	Display display = Display.getDisplay(this);
	RhythmGameCanvas canvas = new RhythmGameCanvas(this);
	/**
	 * The canvas is this thread's Runnable; the first startApp starts it after showing the canvas,
	 * and a startApp that resumes the MIDlet finds it still running.
	 */
	Thread thread = new Thread(canvas);

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) throws
			MIDletStateChangeException {
				// Sound is stopped and dropped before records are saved and the running flag
				// cleared.
				if(canvas!= null && canvas.sound!=null){
						canvas.sound.stop();
						canvas.sound = null;
				}
				canvas.saveRecords();
				canvas.running = false;
				canvas = null;
				notifyDestroyed();
	}

	protected final void startApp() throws MIDletStateChangeException {
		System.out.println("startApp!!!");
		display.setCurrent(canvas);
		if (!thread.isAlive()) {
			thread.start();
		}
	}
}
