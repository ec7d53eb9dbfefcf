// Bookkeeping when the game is shown again after a pause
final class Session {

    // Keys held or released while hidden sent no events, so no key stays latched
    static final void resume() {
        ScriptEngine.clearInput();
    }
}
