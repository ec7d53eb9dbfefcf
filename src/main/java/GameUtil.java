// Key, sound and show helpers of the canvas
final class GameUtil {

    static final int getKeyMask(int keyCode) {
        return ScriptEngine.keyCodeToMask(keyCode);
    }

    // End of a tick: the pressed and released masks last one tick
    static final void updateFrame() {
        ScriptEngine.updateInput();
    }

    static final void playSound(int id) {
        ScriptEngine.playSound(id);
    }

    static final void stopSound(int id) {
        ScriptEngine.stopCurrent(id);
    }

    // Each show: a remembered sound can be replayed once the clips exist
    static final void onShow() {
        GameState.audioEnabled = GameState.audioClips != null;
    }
}
