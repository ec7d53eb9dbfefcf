// Entry points of the canvas loop into the screens
final class StateHandler {

    // Runs the handler of a screen: 0 tick, 1 paint, 2 enter, 3 leave, 4 pause, 5 shown again
    static final void dispatch(int screen, int event) {
        GameController.switchScreen(screen, event);
    }

    // One-time set-up before the loop starts: settings from the record store, the sound table,
    // then the first screen is entered (no screen is current yet, so none is left)
    static final void init(int screen) {
        GameState.currentScreen = -1;
        // Below the first menu level lies the main menu (screen 6, menu type 0): the slot and level
        // menus reset the depth to 0, and backing out of them pops to it.
        GameState.screenStack[0] = 6;
        ScriptEngine.loadSettings();
        try {
            ScriptEngine.loadScreenAssets(24);
        } catch (Exception e) {
        }
        GameController.setScreen(screen);
    }
}
