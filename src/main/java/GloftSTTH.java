/*
 * MIDlet entry point that stores itself in GameState's static field, creates the game state, and
 * forwards each platform lifecycle call to the shared instance when one exists.
 */
import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet {

    public GloftSTTH() {
        // Assigned before constructing GameState, so the field is already set while that
        // constructor runs.
        GameState.midlet = this;
        new GameState();
    }

    public final void startApp() {
        // GameState.instance may be null here; lifecycle calls are skipped until it exists.
        if(GameState.instance != null)
        GameState.instance.refreshScreen();
    }

    public final void pauseApp() {
    	if(GameState.instance != null)
        GameState.instance.pauseGame();
        notifyPaused();
    }

    public final void destroyApp(boolean flag) {
    	if(GameState.instance != null)
        GameState.instance.releaseResources();
        notifyDestroyed();
    }

}
