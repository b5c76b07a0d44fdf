import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	/**
	 * The game's music, read from /music.mid before the canvas is created.
	 */
	byte[] soundData;
	GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause, and the canvas is created only once.
		if (canvas == null) {
			soundData = readResource("/music.mid");
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	private byte[] readResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bos.write(buffer, 0, n);
			}
			in.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
