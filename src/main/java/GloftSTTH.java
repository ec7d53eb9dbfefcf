import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet {

    public GloftSTTH() {
        // Set before constructing GameState, so code run by that constructor already sees this
        // MIDlet.
        GameState.midlet = this;
        new GameState();
    }

    public final void startApp() {
        // game may be null here; lifecycle calls are skipped until it exists.
        if(GameState.game != null)
        GameState.game.start();
    }

    public final void pauseApp() {
    	if(GameState.game != null)
        GameState.game.pause();
        notifyPaused();
    }

    public final void destroyApp(boolean flag) {
    	if(GameState.game != null)
        GameState.game.destroy();
        notifyDestroyed();
    }

}
