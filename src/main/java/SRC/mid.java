package SRC;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class mid extends MIDlet {
	public static GameScreen engine;

	public mid() {
		engine = new GameScreen(this);
	}

	// Finalised MIDlet destroy method - Called by MIDP
	public final void destroyApp(boolean unconditional) {
		GameScreen.state = -2;
		GameScreen.releaseResources();
		engine = null;
		System.gc();
		notifyDestroyed();
	}

	// Finalised MIDlet pause method - Called by MIDP
	public final void pauseApp() {
		GameScreen.pause();
	}

	public final void startApp() {
		
	// engine is built once in the constructor, so every startApp call, including resumes after
	// pauseApp, reuses it.
	engine.startThread();
	
	}

}
