/*
 * Runs the game's screens, its in-level frame, the HUD and the scrolling tile map, and loads the
 * level data, text banks and sprite resources they use. All state is held in static GameState
 * fields that these methods share, so most methods read or write globals rather than pass values.
 * The screen handlers take a command number: in most of them 0 reads keys and advances state, 1
 * paints, 2 sets the screen up and 3 tears it down. During play, handleGameplay updates scripts,
 * actors and the camera, then paints the HUD through dirty bits in dirtyStats, the map through a
 * 192x208 buffer that wraps and is redrawn only in newly exposed tile strips, the entities and the
 * text panel. The level script is parsed into spawn tables, and each actor's saved state lives in
 * nibble-packed state bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screens, HUD, map rendering and level data handling
final class GameLogic {

    // Processes keys for the menu screens
    static final void updateAnimations() {
        // checkCombo runs on every call, before the early return below, so it still runs while a
        // transition animation plays.
        ScriptEngine.checkCombo();
        // While a transition animation runs, all menu keys are ignored. A key that started the
        // transition was stored in pendingKey and is handled on a later call, once
        // transitionActive is no longer set.
        if (GameState.transitionActive) {
            return;
        }
        // Fire activates the selected item
        if (ScriptEngine.isPressed(0x50020) || GameState.pendingKey == 0x50020) {
            GameState.pendingKey = 0;
            // Bits 1, 2 and 4 of an item's state each stop it from reacting. Only an item with
            // none of them set runs its action; otherwise fire is used up and nothing happens.
            if ((GameState.itemStates[GameState.menuCursor] & 0x02) == 0
                    && (GameState.itemStates[GameState.menuCursor] & 0x01) == 0
                    && (GameState.itemStates[GameState.menuCursor] & 0x04) == 0) {
                // On the first press with transitions enabled, beginTransition starts animation 5
                // and returns true, so the action waits. On the replay, animation 5 is already
                // set, beginTransition returns false and the action runs. Example: press fire,
                // then animation 5 and pendingKey 0x50020; later call, then animation 4 and the
                // switch below.
                if (beginTransition()) {
                    GameState.pendingKey = 0x50020;
                } else {
                    // Both paths reach here: transitions are off, or this is the replay after the
                    // transition animation.
                    if (GameState.transitionsEnabled) {
                        GameState.transitionActor.setAnimation(4);
                    }
                    // The selected item's id picks the action. -1 and -2 toggle settings and set
                    // menuDirty so the changed value is repainted. Ids from 65536 up either push a
                    // screen, set the action the option screen 19 will run (nextAction), or swap
                    // the menu list first.
                    switch (GameState.menuItems[GameState.menuCursor]) {
                        case -2:
                            GameState.menuDirty = true;
                            toggleVibration();
                            break;
                        case -1:
                            GameState.menuDirty = true;
                            toggleSound();
                            break;
                        case 2:
                            GameController.setScreen(10);
                            break;
                        case 3:
                            GameState.nextAction = 21;
                            GameController.pushScreen(19);
                            break;
                        case 65536:
                            GameState.nextAction = 6;
                            GameController.pushScreen(19);
                            break;
                        case 65537:
                            GameController.pushScreen(22);
                            break;
                        case 65538: {
                            // Continues with the active party's saved stage. A negative saved
                            // stage means none is stored, so stage 0 is used and
                            // setProfileParty(0, slot) is called before the level block is set up.
                            int slot = ScriptEngine.getActiveParty();
                            GameState.selectedSlot = slot;
                            int lvl = ScriptEngine.getSavedStage(slot);
                            if (lvl < 0) {
                                lvl = 0;
                                ScriptEngine.setProfileParty(0, slot);
                            }
                            GameController.setupLevelBlock(lvl);
                            break;
                        }
                        case 65539:
                            GameController.pushScreen(22);
                            break;
                        case 65540:
                            // The menu list is replaced before the screen is pushed, so screen 25
                            // shows the options items and not the main ones.
                            GameState.menuItems = GameState.optionsItems;
                            GameController.pushScreen(25);
                            break;
                        case 65541:
                            GameState.textId = 65541;
                            // Language 0 or -1 gives newSlotMenuItems and any other language
                            // slotMenuItems. selectedSlot starts at 1 because slots run from 1 to
                            // 3 in handleHighScores and scaleByLevel.
                            GameState.menuItems = (GameState.language == 0 || GameState.language == -1)
                                    ? GameState.newSlotMenuItems : GameState.slotMenuItems;
                            GameState.selectedSlot = 1;
                            GameController.pushScreen(7);
                            break;
                        case 65542:
                            GameState.textId = 65599;
                            GameState.menuItems = GameState.helpMenuItems;
                            GameController.pushScreen(20);
                            break;
                        case 65543:
                            openMenu();
                            break;
                        case 65544:
                            GameState.nextAction = 4;
                            GameController.pushScreen(19);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            return;
        }
        // Side keys change the toggle items
        if (ScriptEngine.isPressed(0x10A0) || ScriptEngine.isPressed(0x2240)
                || GameState.pendingKey == 0x10A0 || GameState.pendingKey == 0x2240) {
            // Only the toggle items -1, -2 and -3 wait for the transition. For them, the side key
            // is stored and handled on a later call; for other items the key passes straight
            // through to the switch below, which does nothing for them.
            if ((GameState.menuItems[GameState.menuCursor] == -1 || GameState.menuItems[GameState.menuCursor] == -2
                    || GameState.menuItems[GameState.menuCursor] == -3) && beginTransition()) {
                // Stores the side key that is held now, so the replay matches it.
                if (ScriptEngine.isPressed(0x10A0)) {
                    GameState.pendingKey = 0x10A0;
                } else {
                    GameState.pendingKey = 0x2240;
                }
                return;
            }
            if (GameState.transitionsEnabled) {
                GameState.transitionActor.setAnimation(4);
            }
            // Left and right both flip the setting, since each one is a two-state toggle.
            switch (GameState.menuItems[GameState.menuCursor]) {
                case -2:
                    GameState.menuDirty = true;
                    toggleVibration();
                    break;
                case -1:
                    GameState.menuDirty = true;
                    toggleSound();
                    break;
                default:
                    break;
            }
            // pendingKey is cleared only after the action has run, so a stored key is never
            // handled twice.
            GameState.pendingKey = 0;
        }
    }

    // Recomputes the window boundaries to fit a 16 pixel grid
    static final void clearOverlay() {
        // A full-height window of 220 is moved 16 pixels in from each side, and its height is cut
        // by sprite 0's height plus 6 and by 16 more. It is then trimmed by the remainder of (220
        // - inset) over 16. Example: sprite height 10, inset 16, height 220 - 32 = 188, remainder
        // 204 % 16 = 12, final height 176, which is 11 rows.
        if (GameState.windowHeight == 220) {
            int tileSize = GameState.sprites[0].getHeight();
            int borderInset = tileSize + 6;
            GameState.panelY += 16;
            GameState.panelX += 16;
            GameState.panelWidth -= 32;
            GameState.windowHeight -= borderInset + 16;
            int remainder = (220 - borderInset) % 16;
            if (remainder != 0) {
                GameState.windowHeight -= remainder;
            }
        } else {
            // Any other size is shrunk down to a multiple of 16 and moved right or down by half
            // the loss to stay centred. Example: width 150, snapLeft 10, delta -6, width 144,
            // panelX moves right by 3. snapLeft is 16 only when the width is already a multiple,
            // so that case changes nothing.
            int snapLeft = 16 - GameState.panelWidth % 16;
            int snapTop = 16 - GameState.windowHeight % 16;
            if (snapLeft != 16) {
                int delta = snapLeft - 16;
                GameState.panelWidth += delta;
                GameState.panelX -= delta >> 1;
            }
            if (snapTop != 16) {
                int delta = snapTop - 16;
                GameState.windowHeight += delta;
                GameState.panelY -= delta >> 1;
            }
        }
        // The window size is counted in 16-pixel cells for the frame painter. After the snapping
        // above, both sizes divide exactly.
        GameState.frameColumns = GameState.panelWidth / 16;
        GameState.frameRows = GameState.windowHeight / 16;
    }

    // Repaints the current screen
    static final void redrawCurrent() {
        // redrawing tells paint handlers that this is a forced repaint; handleGameOver then paints
        // only the background.
        GameState.redrawing = true;
        // The top of screenStack (index menuDepth) is switched with command 1, which the handlers
        // in this class treat as paint, so the current screen paints itself again.
        GameController.switchScreen(GameState.screenStack[GameState.menuDepth], 1);
        // The flag is cleared straight away, so later paints drawn by the normal loop are full
        // paints again.
        GameState.redrawing = false;
    }

    /**
     * Removes each menu overlay actor and nulls its reference, so drawLabel and the transition
     * code build fresh ones the next time they run. menuShadowActor is removed only inside the
     * menuActor check, so the two are handled as a pair.
     */
    static final void releaseResources() {
        if (GameState.menuActor != null) {
            GameState.menuActor.remove();
            GameState.menuActor = null;
            GameState.menuShadowActor.remove();
            GameState.menuShadowActor = null;
        }
        if (GameState.leftArrowActor != null) {
            GameState.leftArrowActor.remove();
            GameState.leftArrowActor = null;
        }
        if (GameState.rightArrowActor != null) {
            GameState.rightArrowActor.remove();
            GameState.rightArrowActor = null;
        }
        if (GameState.transitionActor != null) {
            GameState.transitionActor.remove();
            GameState.transitionActor = null;
        }
    }

    /**
     * Returns true only when it has just started transition animation 5 and set transitionActive.
     * It returns false when animation 5 is already running or when transitions are off, and
     * callers then run their action at once.
     */
    public static final boolean beginTransition() {
        if (GameState.transitionsEnabled) {
            if (GameState.transitionActor.animation != 5) {
                GameState.transitionActor.setAnimation(5);
                GameState.transitionActive = true;
                return true;
            }
            return false;
        }
        return GameState.transitionsEnabled;
    }

    /**
     * Sets showingMessage so that handleTextPages scrolls the text rather than paging it. It lays
     * out text id 65612 as rich text in the item font at width 150, then pushes screen 20, whose
     * handler shows it.
     */
    public static final void openMenu() {
        GameState.showingMessage = true;
        GameState.messageTextId = 65611 + 1;
        GameState.sprites[GameState.itemFont].prepareRich(getAsset(GameState.messageTextId), 0x1000000, 150);
        GameController.pushScreen(20);
    }

    // Stores a sprite reference and frame for rendering
    public static final void drawSprite(int idx, Renderer sprite,
            int animId) {
        // Nothing is drawn here. The sprite and frame are only stored at idx in the two parallel
        // arrays itemIcons and itemIconFrames.
        GameState.itemIcons[idx] = sprite;
        GameState.itemIconFrames[idx] = animId;
    }

    // Draws text with arrows on each side
    public static final void drawLabel(Graphics gfx, byte[] text,
            Renderer font, int cx, int y, int align, Renderer arrow,
            int frameLeft, int frameRight) {
        // Each arrow sits 10 pixels beyond half the text width on its side. Example: text 60 wide
        // centred at 88 puts the arrows at x 48 and 128.
        int textWidth = font.stringWidth(text);
        int arrowGap = (textWidth >> 1) + 10;
        int drawY = y;
        // Align bit 2 centres the text vertically, and the font does that itself. The arrow actors
        // use plain coordinates, so they are moved up by half the font height to match.
        if ((align & 0x02) != 0) {
            drawY -= font.getHeight() >> 1;
        }
        // release stale left arrow if position changed
        if (GameState.leftArrowActor != null
                && (GameState.leftArrowActor.sprite != arrow
                        || GameState.leftArrowActor.animation != frameLeft
                        || GameState.leftArrowActor.x != cx - arrowGap
                        || GameState.leftArrowActor.y != drawY)) {
            GameState.leftArrowActor.remove();
            GameState.leftArrowActor = null;
        }
        if (GameState.leftArrowActor == null) {
            // Creates a new arrow as an entity in group 1, at the left-hand position worked out
            // above.
            GameState.leftArrowActor = EntityManager
                    .createEntityWithGroup(arrow, frameLeft,
                            cx - arrowGap, drawY, 1, 0);
        }
        // release stale right arrow if position changed
        if (GameState.rightArrowActor != null
                && (GameState.rightArrowActor.sprite != arrow
                        || GameState.rightArrowActor.animation != frameRight
                        || GameState.rightArrowActor.x != cx + arrowGap
                        || GameState.rightArrowActor.y != drawY)) {
            GameState.rightArrowActor.remove();
            GameState.rightArrowActor = null;
        }
        if (GameState.rightArrowActor == null) {
            GameState.rightArrowActor = EntityManager
                    .createEntityWithGroup(arrow, frameRight,
                            cx + arrowGap, drawY, 1, 0);
        }
        // The text uses the original y and align, because the font applies the vertical centring
        // itself.
        font.drawText(gfx, text, cx, y, align);
    }

    // Handles the high-score screen
    static final void handleHighScores(int command) {
        // Command 0 handles keys: leave, change slot, or pass other keys to the shared menu input.
        if (command == 0) {
            // Press fire or back to leave the screen
            if ((GameController.getIndexedLevel(GameState.currentScreen) == 14
                    && ScriptEngine.isPressed(0x50020))
                    || (GameController.getIndexedLevel(GameState.currentScreen) == 6
                            && ScriptEngine.isPressed(0x20000))) {
                GameController.popScreen();
                return;
            }
            // Navigate between slots
            if (ScriptEngine.isPressed(0x2240)
                    || ScriptEngine.isPressed(0x10020)) {
                // Slots cycle from 1 to 3 and wrap round. Each change recomputes the total and
                // sets slotChanged, so the background buffer is copied to the screen again in
                // command 1.
                if (GameState.selectedSlot < 3) {
                    GameState.selectedSlot++;
                } else {
                    GameState.selectedSlot = 1;
                }
                computeScore();
                GameState.slotChanged = true;
                return;
            }
            // The left key walks the same cycle backwards, so slot 1 goes to 3.
            if (ScriptEngine.isPressed(0x10A0)) {
                if (GameState.selectedSlot > 1) {
                    GameState.selectedSlot--;
                } else {
                    GameState.selectedSlot = 3;
                }
                computeScore();
                GameState.slotChanged = true;
                return;
            }
            GameController.updateInput();
            return;
        } else if (command == 1) {
            // The off-screen background is copied back only when something changed, and paintMenu
            // then draws the menu over it.
            if (GameState.menuDirty || GameState.slotChanged) {
                drawBufferAt(GameState.screen, 0, 0);
            }
            GameController.paintMenu();
            return;
        } else if (command == 2) {
            // Setup opens layout 7, computes the total for the current slot, and paints the
            // background with hudSprite frame 0 centred at (88, 110) into mapBuffer, which command
            // 1 copies to the screen.
            GameController.openScreen(7);
            computeScore();
            drawSpriteTo(GameState.hudSprite,
                    0, 88, 110);
            return;
        }
        if (command == 3) {
            // Leaving frees the menu and arrow actors. It also sets fullRedraw, because
            // drawSpriteTo overwrote the tile buffer with the menu background and the map must be
            // rebuilt from its tiles.
            releaseResources();
            GameState.fullRedraw = true;
        }
    }

    // Recomputes the total score across all levels for a slot
    static final void computeScore() {
        // The total is the sum of getLevelScore for levels 0 to 7 in selectedSlot, so it must be
        // recomputed whenever selectedSlot changes.
        GameState.totalScore = 0;
        for (int lv = 0; lv < 8; lv++) {
            GameState.totalScore += ScriptEngine
                    .getLevelScore(lv, GameState.selectedSlot);
        }
    }

    // Resets all displayed status values to defaults
    static final void initHud() {
        // Setting all bits of dirtyStats to 1 makes drawHud clear the HUD and repaint every part.
        // refreshStats then reloads the values before resetStats runs.
        GameState.dirtyStats = -1;
        refreshStats();
        GameController.resetStats();
        GameState.activeItem = -1;
    }

    // Starts the player's script track and camera position from its parameters
    static final void readCommands() {
        // Parameter 0 is a script id. When indexOfId cannot find it (it returns -1), no track is
        // started and the player's track is cleared instead.
        short scriptId = GameState.player.getParam(0);
        int scriptIdx = ScriptEngine.indexOfId(scriptId);
        if (scriptIdx != -1) {
            ScriptEngine.startTrack(scriptIdx);
            GameState.trackStarted = true;
        } else {
            GameState.player.clearTrack();
        }
        short camX = GameState.player.getParam(1);
        short camY = GameState.player.getParam(2);
        // Parameters 1 and 2 set the camera, and -1 in either one leaves the camera where it is.
        if (camX != -1 && camY != -1) {
            GameController.clampCamera(camX, camY);
        }
    }

    // Updates the player and moves the visible actors
    static final void refreshState() {
        // The order matters: the pending target is reset first, then the visible actors move, then
        // the player updates, gets new bounds and moves. So the player moves after the actors
        // within each frame.
        EntityManager.resetPendingTarget();
        tickActive();
        GameState.player.update();
        GameState.player.updateBounds();
        GameState.player.move();
    }

    // Per-frame logic dispatch: advance, render, and state
    static final void handleGameplay(int command) {
        // hasLevel is read once at the start, so the script branch below follows the state as it
        // was when the frame began.
        boolean hasLevel = ScriptEngine.hasActive();
        if (command == 0) {
            // Count down the timer
            if (GameState.invincibleTimer > 0) {
                GameState.invincibleTimer--;
            }
            // While a skippable script runs and no skip has been asked for, key 0x20000 asks for
            // one. Key 0x40000 resets the camera target and ends the frame. setPendingValue maps
            // index 0 to label slot 1, so label 15 shows on the right softkey.
            if (GameState.skippable && !GameState.skipping) {
                if (ScriptEngine.isPressed(0x20000)) {
                    GameState.skipping = true;
                } else if (ScriptEngine.isPressed(0x40000)) {
                    GameController.resetCameraTarget();
                    return;
                }
                resetStatus(15, -1);
                setBanner(-1, -1);
            } else {
                // With nothing to skip, both softkey labels are hidden. setBanner(-1, -1) turns
                // off the status bar gradient in drawStatusBar.
                resetStatus(-1, -1);
                setBanner(-1, -1);
                if (ScriptEngine.isPressed(0x40000)) {
                    GameController.resetCameraTarget();
                    return;
                }
            }
            // resetStatus cleared statusIcon, so it is set again here after it. As a result the
            // icon is drawn on every gameplay frame that reaches this line.
            GameState.statusIcon = true;
            // While the rich text 131085 is up, actors are neither updated nor collected.
            // Otherwise a pending skip first snaps the camera once with updateCamera(false) and
            // then clears the request.
            if (GameState.currentText == null
                    || GameState.currentTextId != 131085) {
                if (GameState.skipRequested) {
                    GameController.updateCamera(false);
                    GameState.skipRequested = false;
                }
                GameController.updateActors();
                collectActive();
            }
            // The drawer panel moves 10 pixels a frame towards its target while it is off target.
            if (isScrolling()) {
                easePanel();
            }
            // A true result means text is waiting for the player. The rest of the frame is
            // skipped, so scripts, shake and world movement stay frozen.
            if (advanceAnimation()) {
                return;
            }

            // Pending level events
            if ((GameState.pendingEvents & 4) != 0 && ScriptEngine.hasActive() == false) {
                GameController.advanceLevel();
                GameState.pendingEvents &= ~4;
                return;
            }
            // Bit 2 adds one to HUD value 5 through adjustStat, which clamps it and marks it
            // dirty.
            if ((GameState.pendingEvents & 2) != 0) {
                GameState.pendingEvents &= ~2;
                adjustStat(5,
                        getStat(5) + 1, false);
            }

            // Advance level event sequence
            if (hasLevel) {
                // When skipping, every script step runs in this one frame. When tryAdvance then
                // finds nothing more, skipping stops and any text on show is cleared.
                if (GameState.skipping) {
                    while (ScriptEngine.isRunning()) {
                        ScriptEngine.update();
                    }
                    if (ScriptEngine.tryAdvance() == false) {
                        GameState.skipping = false;
                        clearCurrent();
                    }
                } else {
                    ScriptEngine.update();
                    ScriptEngine.tryAdvance();
                }
            } else {
                // With no script active, the effect ticks instead and scores[10] is raised, so it
                // counts the frames spent without a script.
                ScriptEngine.tickEffect();
                GameState.scores[10]++;
            }
            // Screen shake
            if (GameState.shakeTimer > 0) {
                // shakeTimer counts down and picks offsets from shakeTable, wrapping round its
                // length. Example: a table of 4 and a timer of 6 use indices 1, 0, 3, 2, 1, 0,
                // then the offset returns to 0.
                GameState.shakeTimer--;
                GameState.shakeOffset = GameState.shakeTable[GameState.shakeTimer % GameState.shakeTable.length];
            } else {
                GameState.shakeOffset = 0;
            }
            // The full-screen scroller (mode 3) freezes entities. Otherwise entities reset, the
            // actors and player move, and the camera follows unless a skip is pending.
            if (GameState.currentText == null
                    || GameState.textMode != 3) {
                EntityManager.resetAllEntities();
                refreshState();
                if (!GameState.skipRequested) {
                    GameController.updateCamera(true);
                }
            }
            // A level change asked for during this frame is set up at its end, after the world has
            // moved.
            if (GameState.nextLevel != GameState.currentLevel) {
                GameController.setupLevelBlock(GameState.nextLevel);
                return;
            }
        } else if (command == 1) {
            // Paint all game visuals
            drawHud();
            if (GameState.currentText == null
                    || GameState.textMode != 3) {
                // The map is drawn at the camera's left edge and at its top edge clamped with
                // shake, and the entities are drawn after it so they appear on top.
                drawTiles(
                        getPosXOffset(0), computeClamp(0, true));
                updateLevel();
            }
            // The progress bar for HUD value 2 shows only while that value is above 0.
            if (getStat(2) > 0) {
                drawScoreLabel();
            }
            // Draw boss health bar if active
            if (isPanelVisible() == false
                    && GameState.boss != null
                    && (ScriptEngine.isSpecialLevel(GameState.currentLevel)
                            || (GameState.boss.flags & 0x20) != 0
                                    && GameState.boss.action != 30)
                    && GameState.currentScreen == 10) {
                // The bar is placed at (58, 204) and is 114 by 12. Its maximum is the boss's
                // attribute 2 and its fill is the boss's current health.
                int bar_x = 18 + 40;
                int bar_y = 185 + 19;
                int boss_hp = GameState.boss.attributes[2];
                GameController.drawHealthBar(
                        bar_x, bar_y, 114, 12,
                        GameState.boss.getHealth(),
                        boss_hp);
                // The clip is reset to the play area before the boss icon is drawn beside the bar.
                setClipForMode(GameState.screen);
                Renderer boss_spr = GameState.boss.sprite;
                // The icon frame comes from the boss type: type 43 uses frame 13 of its own
                // sprite, type 20 uses frame 12 of the HUD group sprite, and any other type uses
                // frame 14.
                int bar_frame;
                if (GameState.boss.type == 43) {
                    bar_frame = 13;
                } else if (GameState.boss.type == 20) {
                    boss_spr = getSprite(1, 2);
                    bar_frame = 12;
                } else {
                    bar_frame = 14;
                }
                boss_spr.drawFrame(GameState.screen,
                        bar_frame,
                        0, 15, 216, 0, 0, 0);
            }
            // The black strips are drawn first, then the text panel over them, then the status bar
            // last so it is on top.
            GameState.overlayX = 0;
            GameState.overlayY = 0;
            drawPanelBottom();
            drawPanel();
            drawStatusBar();
        } else if (command == 4) {
            // Command 4 stops the current sound with the same call that disableSound uses.
            ScriptEngine.stopCurrent(-1);
        } else if (command == 5) {
            GameController.resetCameraTarget();
        } else if (command == 2) {
            // Clear the status bar colours
            setBanner(-1, -1);
        }
    }

    // Returns the camera X position
    static final int getPosX(int camId) {
        // Returns the camera centre x; getPosXOffset subtracts 88, half of the 176-pixel screen
        // width.
        return GameState.cameraX;
    }

    // Returns the camera Y position
    static final int getPosY(int camId) {
        return GameState.cameraY;
    }

    // Snapshot all visible actors into the active array
    static final void collectActive() {
        if (GameState.visibleActors == null) {
            // The array is made once, on first use, and then reused. visibleCount alone marks how
            // much of it is valid.
            GameState.visibleActors = new Actor[30];
        }
        GameState.visibleCount = 0;
        for (int i = 0; i < GameState.actorCount; i++) {
            Actor a = GameState.actorPool[i];
            boolean show = false;
            // Every pooled actor is updated each frame, whether or not it ends up listed as
            // visible.
            a.update();
            // Actors with an id of 9999 or more also get fresh bounds. They are listed when flag
            // 0x20 is set and either visibility is 1 or less or a bit of 0x20010 is set. Otherwise
            // they are listed when an active script waits for them. Lower ids are listed only by
            // visibility, which must be 1 or less.
            if (a.id >= 9999) {
                a.updateBounds();
                if ((a.flags & 0x20) != 0
                        && (a.visibility <= 1
                                || (a.flags & 0x20010) != 0)) {
                    show = true;
                } else if (ScriptEngine.hasActive()) {
                    if (ScriptEngine
                            .isWaitingForActor(a)) {
                        show = true;
                    }
                }
            } else {
                show = a.visibility <= 1;
            }
            if (show) {
                GameState.visibleActors[GameState.visibleCount++] = a;
            }
        }
    }

    // Moves each visible actor
    static final void tickActive() {
        // Only actors collected by collectActive this frame move, and they move in pool order.
        for (int i = 0; i < GameState.visibleCount; i++) {
            GameState.visibleActors[i].move();
        }
    }

    // Draws the flagged visible actors of a given group
    static final void notifyActive(int actorType) {
        // Draws visible actors that have flag 128 set. A negative actorType matches every group;
        // otherwise only actors of that group are drawn.
        for (int i = 0; i < GameState.visibleCount; i++) {
            Actor a = GameState.visibleActors[i];
            if ((a.flags & 128) != 0
                    && (actorType < 0
                            || actorType == a.group)) {
                GameState.visibleActors[i].draw();
            }
        }
    }

    // Handles the screen shown after the player is lost
    static final void handleLifeLost(int subAction) {
        switch (subAction) {
        case 0:
            // Waits until the panel has finished moving. Then, with lives left, the world is reset
            // and play resumes on screen 10; with none left, screen 15 follows.
            if (isScrolling() == false) {
                if (GameState.player.getLives() > 0) {
                    resetGame();
                    GameController.setScreen(10);
                } else {
                    GameController.setScreen(15);
                }
            }
            // The panel keeps easing on every update, including the update that changes screen.
            easePanel();
            break;
        case 1:
            drawPanelBottom();
            break;
        case 2:
            // A target of 110 is half of the 220-pixel height. drawPanelBottom fills that height
            // from the top and from the bottom, so the two black strips meet and cover the screen,
            // which takes 11 steps of 10 pixels.
            GameState.panelTarget = 110;
            break;
        case 3:
            ScriptEngine.clearInput();
            break;
        default:
            break;
        }
    }

    // Resets the game world for a new round
    public static final void resetGame() {
        // State bytes hold the live value in the low nibble and the checkpoint in the high nibble.
        // packNibbles copies the high nibble down, which restores what saveStats stored with
        // expandNibbles.
        EntityManager.releaseAllEntities();
        GameState.activeItem = -1;
        packNibbles(GameState.levelStates, GameState.levelStates.length);
        packNibbles(GameState.globalStates, GameState.globalStates.length);
        GameController.clearTileFlagsAll();
        // Every block is put back to its closed tiles before blockStates is zeroed again below.
        resetTiles();
        EntityManager.resetTables();
        Actor.hitCounter = 0;
        // HUD values and statistics go back to their saved copies before the player respawns.
        restoreStats();
        if (GameState.blockStates != null) {
            for (int i = 0; i < GameState.blockStates.length; i++) {
                GameState.blockStates[i] = 0;
            }
        }
        GameController.resetGameState();
        GameState.player.respawn();
        GameController.restoreCamera();
        // A panel target of 0 eases the black strips away. clearAll removes every actor but keeps
        // the player.
        GameState.panelTarget = 0;
        clearAll();
    }

    // Renders the text element at the current line offset
    static final void drawAnimFrame() {
        // A textStyles row per mode holds: [0] font sprite, [1] colour, [2] x, [3] y, [4] wrap
        // width, [6] lines per page and [7] align. In mode 3, drawWidth holds the y position
        // passed to the text call.
        int[] desc = GameState.textStyles[GameState.textMode];
        Renderer renderer =
                GameState.sprites[desc[0]];
        int drawHeight, drawWidth;
        // Mode 3 scrolls the whole text: every line is drawn from itemsY plus the scroll offset and
        // clipped to y 35..185.
        if (GameState.textMode == 3) {
            drawHeight = GameState.textLines;
            drawWidth =
                    GameState.itemsY + GameState.scrollOffset;
        } else {
            // Outside mode 3, a page shows up to desc[6] lines. When exactly one line would be
            // left after it, the page shows one line fewer, so the last page never holds a single
            // line. Example: 7 lines left with pages of 6 gives 5 now and 2 next.
            int remainder = GameState.textLines - GameState.textLineOffset;
            drawHeight = desc[6] < remainder ? desc[6]
                    : remainder;
            if (remainder - drawHeight == 1) {
                drawHeight--;
            }
            drawWidth = desc[3];
        }
        renderer.setColorIndex(desc[1]);
        int drawX = desc[2];
        Graphics canvas = GameState.screen;
        if (GameState.textMode == 3) {
            // The clip covers only y 35 to 185, so scrolled lines disappear at the top and bottom
            // of that band.
            GameState.screen.setClip(
                    0, 35, 176, 150);
        }
        // Text 131085 is drawn as rich text in the item font. The number of lines drawn is stored
        // in textLinesShown, and advanceItem uses it to page.
        if (GameState.currentTextId == 131085) {
            Renderer.setHighlight(
                    -1, 0);
            GameState.textLinesShown = GameState.sprites[GameState.itemFont].drawRich(
                    canvas, GameState.currentText, drawX,
                    drawWidth, desc[7],
                    GameState.textLineOffset, 0);
        } else {
            GameState.textLinesShown = renderer.drawTextWithColor(canvas,
                    GameState.currentText, drawX, drawWidth,
                    desc[7],
                    desc[4], GameState.textLineOffset,
                    drawHeight);
        }
    }

    // Paints the hint panel background and the current text
    static final void drawPanel() {
        // With no text, nothing is painted and the dirty flag stays as it is.
        if (GameState.currentText == null) {
            return;
        }
        // Hint panels are only repainted when marked dirty
        if (!GameState.textDirty
                && GameState.textMode == 2) {
            return;
        }
        // The flag is cleared before painting. advanceItem and markDirty set it again when the
        // text changes.
        GameState.textDirty = false;
        // Hint mode paints its own background first
        if (GameState.textMode == 2) {
            GameState.screen.setClip(0, 0, 176, 50);
            // Both colours are 0, so fillGradientRect takes its single-colour path and fills the
            // 176 by 50 band black.
            fillGradientRect(GameState.screen,
                    0, 0, 176, 50, 0, 0, false,
                    false);
            // Border lines at y=5 and y=47
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 5, 176, 5);
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 47, 176, 47);
            // Portrait in the top-left corner
            int idx =
                    GameState.textSequences[GameState.sequenceIndex][GameState.sequencePos + 1] * 3;
            int sprIdx = GameState.portraitTable[idx + 0];
            int sprFrame = GameState.portraitTable[idx + 1];
            int sprAnim = GameState.portraitTable[idx + 2];
            if (sprIdx >= 0 && sprFrame >= 0
                    && sprAnim >= 0) {
                Renderer sp =
                        getSprite(sprFrame, sprIdx);
                if (sp != null) {
                    sp.drawFrame(GameState.screen, sprAnim,
                            0, 22, 46, 0, 0, 0);
                }
            }
        }
        drawAnimFrame();
    }

    // Advances the current text element; loads the next
    // when the current sequence finishes
    static final boolean advanceAnimation() {
        if (GameState.currentText == null) {
            return false;
        }
        // Allow fire to skip current element
        if (ScriptEngine.isPressed(0x50020)
                && EntityManager.isActionReady()) {
            // Fire, when EntityManager reports an action is ready, moves on at once and restarts
            // the auto-advance delay. clearInput stops the same press from also counting in the
            // checks below.
            advanceItem();
            GameState.textDelay = GameState.textDelayReset;
            ScriptEngine.clearInput();
        }
        if (GameState.textMode == 3) {
            // The scroller moves up one pixel per frame, whatever the delay.
            GameState.scrollOffset--;
            int frameIdx =
                    GameState.textStyles[3][0];
            int lineH = GameState.sprites[frameIdx].lineHeight;
            // Mode 3 moves up one pixel a frame and advances once the last shown line has passed y
            // 35. Example: 10 lines of 12 pixels starting at 185 advance when itemsY + scrollOffset
            // reaches -85, after 270 frames.
            if (GameState.itemsY + GameState.scrollOffset <= GameState.textLinesShown * -lineH
                    + 35) {
                advanceItem();
                GameState.textDelay = GameState.textDelayReset;
            }
        } else {
            // In the timed modes, a delay counts down and moves on by itself when it reaches 0,
            // then starts again from textDelayReset. A delay of 0 or less waits for fire instead.
            if (GameState.textDelay > 0) {
                GameState.textDelay--;
                if (GameState.textDelay == 0) {
                    advanceItem();
                    GameState.textDelay = GameState.textDelayReset;
                }
            } else if (ScriptEngine.isPressed(0x50020)) {
                advanceItem();
                ScriptEngine.clearInput();
            }
        }
        // Clear if the sequence has no more elements
        if (GameState.textSequences[GameState.sequenceIndex][GameState.sequencePos] <= -1
                || GameState.currentText == null) {
            clearCurrent();
        }
        // True means the text is waiting for the player with no auto-advance delay running.
        // handleGameplay then skips the rest of its update for this frame.
        if (GameState.currentText != null && GameState.textDelay <= 0) {
            return true;
        }
        return false;
    }

    // Forces the text panel to repaint next cycle
    public static final void markDirty() {
        // In mode 3 the scroller also starts again from y 185, the bottom of its clip band.
        if (GameState.textMode == 3) {
            GameState.itemsY = 185;
        }
        GameState.textDirty = true;
    }

    // Initialises the element iteration state for a given
    // sequence and display mode
    public static final void startSequence(int assetIdx,
            int delay, int displayType) {
        GameState.sequenceIndex = assetIdx;
        GameState.textDelay = delay;
        GameState.textDelayReset = delay;
        GameState.textMode = displayType;
        // sequencePos starts at -2, so the +2 in advanceItem lands on pair 0. With textLines at 0,
        // advanceItem loads the first element instead of paging.
        GameState.sequencePos = -2;
        GameState.textLineOffset = 0;
        GameState.textLines = 0;
        GameState.textLinesShown = 0;
        if (displayType == 3) {
            GameState.itemsY = 185;
            GameState.scrollOffset = 0;
            // Mode 3 sets the panel to 220 at once, so the black strips cover the screen behind
            // the scroller. clearCurrent later sets the target to 0 so that it eases open.
            setPanelTarget(220);
        }
        advanceItem();
    }

    // Returns true if there is a current element, otherwise false.
    public static final boolean hasCurrentItem() {
        if (GameState.currentText == null) {
            return false;
        }
        return true;
    }

    // Returns true if currently in hint display mode, otherwise false.
    public static final boolean isInSpecialMode() {
        // Mode 2 is the hint band at the top. drawHud, drawPanelBottom and setClipForMode all
        // change what they do while it shows.
        if (hasCurrentItem()
                && GameState.textMode == 2) {
            return true;
        }
        return false;
    }

    // Clears the current element and its display state
    public static final void clearCurrent() {
        // The hint band covered the HUD, so every HUD part is marked for repaint. The scroller's
        // full-screen panel is set to ease away.
        if (GameState.textMode == 2) {
            GameState.dirtyStats = -1;
        } else if (GameState.textMode == 3) {
            GameState.panelTarget = 0;
        }
        GameState.currentText = null;
        GameState.currentTextId = -1;
        GameState.textMode = -1;
    }

    // Shows the next lines of the current element or loads the next element
    public static final void advanceItem() {
        GameState.textDirty = true;
        // continue with the remaining lines of the current element
        if (GameState.textLineOffset + GameState.textLinesShown < GameState.textLines) {
            GameState.textLineOffset += GameState.textLinesShown;
            return;
        }
        // Each sequence entry is a pair of a text id and a portrait index, so the position moves
        // in steps of 2.
        GameState.sequencePos += 2;
        GameState.currentText = null;
        // A negative id leaves currentText null, and advanceAnimation then clears the sequence.
        if (GameState.textSequences[GameState.sequenceIndex][GameState.sequencePos + 0] >= 0) {
            GameState.currentTextId = GameState.textSequences[GameState.sequenceIndex][GameState.sequencePos + 0];
            GameState.currentText = getAsset(GameState.textSequences[GameState.sequenceIndex][GameState.sequencePos + 0]);
        }
        if (GameState.currentText != null) {
            int[] desc = GameState.textStyles[GameState.textMode];
            Renderer renderer =
                    GameState.sprites[desc[0]];
            // Rich text 131085 is laid out on sprite 0 at the style's wrap width before its lines
            // are counted.
            if (GameState.currentTextId == 131085) {
                GameState.sprites[0].prepareRich(GameState.currentText,
                        1 << 24, desc[4]);
            }
            GameState.textLines = renderer.countLines(GameState.currentText, 0,
                    renderer.textLength(GameState.currentText) - 1,
                    desc[4], Renderer.wrapFlags);
            GameState.textLineOffset = 0;
            GameState.textLinesShown = 0;
        }
    }

    // Renders a vertical or horizontal gradient fill;
    // reversed mirrors the gradient at the middle
    public static final void fillGradientRect(Graphics gfx, int x,
            int y, int width, int height, int colorStart,
            int colorEnd, boolean reversed, boolean vertical) {
        // Equal colours need no ramp and take a single fillRect.
        if (colorStart == colorEnd) {
            gfx.setColor(colorStart);
            gfx.fillRect(x, y, width, height);
            return;
        }
        int segmentStart, segmentEnd, splitPos,
                segmentLength;
        // With vertical true the colour changes along x, with one-pixel columns. With false it
        // changes along y, with one-pixel rows.
        if (vertical) {
            segmentStart = x;
            segmentEnd = x + width;
            // Reversed sets the turning point at the middle, so the colour ramps towards the end
            // colour and back. Otherwise the turning point is the far end and the ramp never
            // turns.
            splitPos = reversed
                    ? segmentStart + (width >> 1) : segmentEnd;
            segmentLength = width;
        } else {
            segmentStart = y;
            segmentEnd = y + height;
            splitPos = reversed
                    ? segmentStart + (height >> 1) : segmentEnd;
            segmentLength = height;
        }
        int startR = (colorStart >> 16) & 0xFF;
        int startG = (colorStart >> 8) & 0xFF;
        int startB = (colorStart >> 0) & 0xFF;
        int endR = (colorEnd >> 16) & 0xFF;
        int endG = (colorEnd >> 8) & 0xFF;
        int endB = (colorEnd >> 0) & 0xFF;
        // The steps use 7 fractional bits. Example: 0 to 255 over 50 rows gives a step of 32640 /
        // 50 = 652, and row 49 gets 31948 >> 7 = 249.
        int rStep = ((endR - startR) << 7) / segmentLength;
        int gStep = ((endG - startG) << 7) / segmentLength;
        int bStep = ((endB - startB) << 7) / segmentLength;
        int cr = startR << 7;
        int cg = startG << 7;
        int cb = startB << 7;
        for (int i = segmentStart; i < segmentEnd; i++) {
            // Past the turning point the steps change sign and the colour walks back. splitPos
            // moves to the end, so the turn happens only once.
            if (i > splitPos) {
                splitPos = segmentEnd;
                rStep = -rStep;
                gStep = -gStep;
                bStep = -bStep;
            }
            gfx.setColor(
                    0xFF << 24 | (cr >> 7) << 16 | (cg >> 7) << 8
                            | cb >> 7);
            if (vertical) {
                gfx.fillRect(i, y, 1, height);
            } else {
                gfx.fillRect(x, i, width, 1);
            }
            cr += rStep;
            cg += gStep;
            cb += bStep;
        }
    }

    // Tests whether the drawer panel is mid-animation
    static final boolean isScrolling() {
        // The panel is moving while its height differs from its target.
        if (GameState.panelHeight != GameState.panelTarget) {
            return true;
        }
        return false;
    }

    // Sets the drawer panel height and target at once
    static final void setPanelTarget(int targetHeight) {
        // Setting both values at once jumps to the height with no easing, and isScrolling is then
        // false.
        GameState.panelHeight = targetHeight;
        GameState.panelTarget = targetHeight;
    }

    // Tests whether any part of the panel is visible
    public static final boolean isPanelVisible() {
        // Any height other than 0 counts as visible. handleGameplay then hides the boss bar.
        if (GameState.panelHeight != 0) {
            return true;
        }
        return false;
    }

    // Steps the drawer panel height one frame toward its target
    static final void easePanel() {
        if (GameState.panelTarget == GameState.panelHeight) {
            return;
        }
        int dh = GameState.panelTarget - GameState.panelHeight;
        // Within 10 pixels the height snaps to the target; otherwise it moves 10 pixels. Example:
        // from 0 to 110 it goes 10, 20 and so on to 100, and since 10 is not below 10, the next
        // step reaches 110.
        if (dh > -10 && dh < 10) {
            GameState.panelHeight = GameState.panelTarget;
        } else {
            GameState.panelHeight += dh > 0 ? 10 : -10;
        }
        // Force status line refresh while panel shrinks
        if (dh < 0) {
            GameState.dirtyStats = -1;
        }
    }

    // Clears the top and bottom strips of the screen
    static final void drawPanelBottom() {
        if (GameState.panelHeight <= 0) {
            return;
        }
        // Black top strip
        GameState.screen.setClip(0, 0, 176, 220);
        GameState.screen.setColor(0);
        // While the hint band shows, the top strip is skipped because the band paints that area
        // itself.
        if (isInSpecialMode() == false) {
            GameState.screen.fillRect(0, 0, 176, GameState.panelHeight);
        }
        // Black bottom strip
        GameState.screen.fillRect(0, 220 - GameState.panelHeight, 176, GameState.panelHeight);
    }

    // Draws the changed parts of the top HUD unless a hint is shown
    static final void drawHud() {
        if (isInSpecialMode()) {
            return;
        }
        // The HUD occupies the top 176 by 32 pixels, and the clip keeps HUD drawing inside it.
        GameState.screen.setClip(0, 0, 176, 32);
        if (GameState.dirtyStats == -1) {
            // With every bit set, the whole HUD background is restored first.
            clearDisplayRect(0, 0, 176, 32);
        }
        // updateOverlay runs before the checks, because it can set bit 8 (value 3) to force the
        // slots to redraw under the fill effect.
        updateOverlay();
        if (isStatDirty(0)) {
            drawCounter();
        }
        if (isStatDirty(3)
                || isStatDirty(7)) {
            drawSlots();
        }
        if (isStatDirty(5)) {
            drawTimerBlock();
        }
        if (isStatDirty(1)) {
            drawIcons();
        }
        // All bits clear after painting. Bits set after this wait for the next paint.
        GameState.dirtyStats = 0;
    }

    // Renders the two-digit counter
    static final void drawCounter() {
        int value = getStat(0);

        // The counter area is restored before asset 29 is drawn at (141, 10). The two digits are
        // stored as number args 0 and 1 before asset 24 is drawn, so asset 24 shows them. Example:
        // 47 gives args 4 and 7.
        clearDisplayRect(141, 5, 25, 20);
        GameState.sprites[1].drawText(GameState.screen,
                getAsset(29), 141, 10, 0);
        Renderer.setNumberArg(value / 10, 0);
        Renderer.setNumberArg(value % 10, 1);
        GameState.sprites[1].drawText(GameState.screen,
                getAsset(24), 151, 5, 0);
    }

    // Renders the slot icons in two rows
    static final void drawSlots() {
        // Value 7 is the total in halves, with two per icon. Value 3 is the filled count, minus
        // two for each half still playing its fill effect.
        int totalSlots = getStat(7);

        clearDisplayRect(45, 1, 54, 16);

        int ollCount = 0;
        Renderer ollRenderer = getSprite(1, 2);
        int filledCount = getStat(3)
                - GameState.pendingHalf * 2;

        for (int i = 0; i < totalSlots; i += 2) {
            int frameIdx;
            // Each pair is full, half or empty. Example: a total of 6 with 3 filled gives pair 0
            // full (1 < 3), pair 1 half (3 is not below 3, but 2 is) and pair 2 empty.
            if (i >= filledCount) {
                frameIdx = 3; // empty
            } else if (i + 1 >= filledCount) {
                frameIdx = 23; // half
            } else {
                frameIdx = 2; // full
            }
            int xPos, yPos;
            // The first five icons sit in a row at y 1, 9 pixels apart from x 45. The rest sit in
            // a second row at y 8, moved 4 pixels right.
            if (ollCount < 5) {
                xPos = 45 + ollCount * 9;
                yPos = 1;
            } else {
                xPos = 49 + (ollCount - 5) * 9;
                yPos = 8;
            }
            ollRenderer.drawFrame(GameState.screen,
                    frameIdx, xPos, yPos, 0, 0, 0);
            ollCount++;
        }
    }

    // Renders the single-digit value and its icon
    static final void drawTimerBlock() {
        // Two areas are restored: asset 29 goes at (50, 22), and asset 22 at (60, 17) after value
        // 5 is stored as number arg 0.
        clearDisplayRect(50, 20, 10, 9);
        GameState.sprites[1].drawText(GameState.screen,
                getAsset(29), 50, 22, 0);
        Renderer.setNumberArg(
                getStat(5), 0);

        clearDisplayRect(60, 17, 15, 11);
        GameState.sprites[1].drawText(GameState.screen,
                getAsset(22), 60, 17, 0);
    }

    // Renders the three bit indicators of HUD value 1
    static final void drawIcons() {
        int heldKey = getStat(1);

        // With all three bits set, a single combined frame 10 replaces the three separate icons.
        if ((heldKey & 1) != 0
                && (heldKey & 2) != 0
                && (heldKey & 4) != 0) {
            // All three bits set: single combined icon
            clearDisplayRect(102, 1, 25, 29);
            Renderer effSprite = getSprite(1, 2);
            effSprite.drawFrame(GameState.screen, 10,
                    102 + 6, 1, 0, 0, 0);
            return;
        }

        clearDisplayRect(102, 1, 25, 29);
        Renderer arrows = getSprite(1, 2);
        // Each bit picks a lit frame (4, 5 or 6) or an unlit one (7, 8 or 9) at its own fixed
        // position.
        if ((heldKey & 1) != 0) {
            arrows.drawFrame(GameState.screen, 4, 108, 1, 0, 0, 0);
        } else {
            arrows.drawFrame(GameState.screen, 7, 108, 1, 0, 0, 0);
        }
        if ((heldKey & 2) != 0) {
            arrows.drawFrame(GameState.screen, 5, 102, 13, 0, 0, 0);
        } else {
            arrows.drawFrame(GameState.screen, 8, 102, 13, 0, 0, 0);
        }
        if ((heldKey & 4) != 0) {
            arrows.drawFrame(GameState.screen, 6, 102 + 7, 21, 0, 0, 0);
        } else {
            arrows.drawFrame(GameState.screen, 9, 102 + 7, 21, 0, 0, 0);
        }
    }

    // Draws the banner text at the bottom of the screen
    static final void drawBanner() {
        // Asset 60 is drawn at (88, 215) in colour index 3. updateLevel calls this only while
        // bannerTimer is above 0.
        GameState.sprites[0].setColorIndex(3);
        GameState.sprites[0].drawText(GameState.screen,
                getAsset(60), 88,
                215, 33);
    }

    // Creates, draws and removes the slot fill effect
    static final void updateOverlay() {
        // Spawn the effect when a slot changed
        if ((GameState.hudEvents & 8) != 0
                || (GameState.pendingHalf > 0
                        && GameState.hudActors[3] == null)) {
            int slotIdx = getStat(3);
            // pendingHalf alternates so that a pair fills in two effect steps. Example: value 3
            // with pendingHalf 0 gives pendingHalf 1 and slot index 1, which is pair 0. Once that
            // actor is gone, pendingHalf becomes 0 and the index becomes 2, which is pair 1.
            GameState.pendingHalf = (slotIdx % 2) - GameState.pendingHalf;
            slotIdx -= GameState.pendingHalf != 0
                    ? GameState.pendingHalf * 2 : 1;
            int xPos, yPos;
            if (slotIdx / 2 < 5) {
                xPos = 45 + (slotIdx / 2) * 9 + 4;
                yPos = 1;
            } else {
                // Pairs 5 and up use the second row, so the slot index is moved back by 10 before
                // halving.
                xPos = 49 + ((slotIdx - 10) / 2) * 9 + 4;
                yPos = 8;
            }
            // The effect actor goes in group 1, 10 pixels below the row top. Only one such actor
            // is held, in hudActors[3].
            GameState.hudActors[3] = EntityManager
                    .createEntityWithGroup(getSprite(10, 2),
                            19, xPos, yPos + 10, 1,
                            401408);
            GameState.hudEvents &= ~8;
        }
        Actor slotBorder = GameState.hudActors[3];
        if (slotBorder != null) {
            // While the effect runs and flag 0x1000 is clear, bit 8 stays set so the slots redraw
            // under it each frame. When it ends, its area is cleared one last time, it is removed,
            // and the slots redraw once more.
            if (slotBorder.isFinished() == false
                    && (slotBorder.flags
                            & 0x1000) == 0) {
                GameState.dirtyStats |= 8;
                drawActorOverlay(slotBorder);
            } else {
                drawActorOverlay(slotBorder);
                GameState.dirtyStats |= 8;
                GameState.hudActors[3].remove();
                GameState.hudActors[3] = null;
            }
        }
    }

    // Clears the HUD area under an actor's sprite
    static final void drawActorOverlay(
            Actor a) {
        ScriptEngine.drawSprite(a.sprite,
                a.animation, a.frame);
        // The cleared rectangle is centred on x and extends upward from y. scoreBox, as read
        // here after drawSprite, supplies width at index 2 and height at index 3.
        clearDisplayRect(a.x - (GameState.scoreBox[2] >> 1),
                a.y - GameState.scoreBox[3], GameState.scoreBox[2],
                GameState.scoreBox[3]);
    }

    // Clears a HUD region by drawing the background frames in the clip rect
    static final void clearDisplayRect(int clipX, int clipY,
            int clipW, int clipH) {
        // The clip limits the two full-size HUD background frames to this rectangle, so only this
        // area is restored. The clip stays set for the caller's drawing.
        GameState.screen.setClip(clipX, clipY, clipW,
                clipH);
        Renderer sprite = getSprite(1, 2);
        sprite.drawFrame(GameState.screen, 0, 0, 0, 0, 0, 0);
        sprite.drawFrame(GameState.screen, 1, 0, 0, 0, 0, 0);
    }

    // Renders the progress bar of HUD value 2
    static final void drawScoreLabel() {
        // The green bar at (44, 45), 88 by 11, shows HUD value 2 out of Actor.maxHealth.
        GameController.drawProgressBar(44, 45, 88, 11,
                getStat(2),
                Actor.maxHealth,
                0xFF00FF00, -1);
    }

    // Reloads all HUD values from save slot data
    static final void refreshStats() {
        adjustStat(7,
                ScriptEngine.getSlotScore(GameState.selectedSlot),
                false);
        adjustStat(5,
                ScriptEngine.getSlotLives(GameState.selectedSlot),
                false);
        adjustStat(1, ScriptEngine.getLevelValue(
                GameState.currentLevel, GameState.selectedSlot), false);
        // Value 3 is set from value 7 after value 7 is loaded, so every slot starts full.
        adjustStat(3, getStat(7), false);
        adjustStat(0,
                ScriptEngine.getSlotIndex(GameState.selectedSlot),
                false);
        // hudEvents is cleared so the reload does not start a fill effect.
        GameState.hudEvents = 0;
    }

    // Awards a bonus and plays its sound
    static final void applyBonus(int bonusType) {
        switch (bonusType) {
        // One more at HUD index 5
        case 1:
            adjustStat(5,
                    getStat(5) + 1,
                    false);
            // Each bonus sets bit 1 << type in hudEvents. Type 3 sets bit 8, which updateOverlay
            // turns into the fill effect.
            GameState.hudEvents |= 1 << bonusType;
            break;

        // Raise HUD index 7
        case 2:
            // Value 7 rises by baseScale for the selected slot.
            adjustStat(7,
                    getStat(7)
                            + scaleByLevel(1, false),
                    false);
            GameState.hudEvents |= 1 << bonusType;
            break;

        // Flag only
        case 3:
            GameState.hudEvents |= 1 << bonusType;
            break;
        default:
            break;
        }
        // Type 2 plays sound 12; every other type, unknown ones included, plays sound 8.
        if (bonusType == 2) {
            ScriptEngine.playSound(12);
        } else {
            ScriptEngine.playSound(8);
        }
    }

    // Sets a HUD value and triggers events on threshold crossing
    static final void adjustStat(int index, int newVal,
            boolean fromKitchen) {
        // statLimits holds a minimum and maximum for each index, at 2i and 2i + 1.
        int baseIdx = index << 1;
        // Counter reaching 100 grants a bonus and wraps to zero
        if (fromKitchen && index == 0 && newVal == 100) {
            GameState.player.spawnEffect(getSprite(2, 2),
                    1, 0, GameState.player.x,
                    GameState.player.y, 1,
                    40960);
            GameState.player.spawn(31,
                    GameState.player.x, GameState.player.y, 1,
                    40960);
            applyBonus(1);
            newVal = 0;
        }
        int clamped = ScriptEngine.clamp(newVal,
                GameState.statLimits[baseIdx],
                GameState.statLimits[baseIdx + 1]);
        // statLimits[7] is the maximum of index 3, so a new value 7 also caps how full value 3 can
        // get.
        if (index == 7) {
            GameState.statLimits[7] = clamped;
        }
        // The dirty bit is set only when the value really changes, so equal writes cause no
        // repaint.
        if (clamped != GameState.stats[index]) {
            GameState.dirtyStats |= 1 << index;
            GameState.stats[index] = clamped;
        }
        // All three bits set: grant bonus and open screen 23
        if (fromKitchen && index == 1
                && clamped == 7) {
            applyBonus(2);
            GameState.bonusState = -1;
            GameController.pushScreen(23);
        }
    }

    // Reads a HUD value by index
    static final int getStat(int index) {
        return GameState.stats[index];
    }

    // Tests whether a HUD value is pending a refresh
    static final boolean isStatDirty(int index) {
        // When dirtyStats is -1, every index tests dirty.
        if ((GameState.dirtyStats & (1 << index)) != 0) {
            return true;
        }
        return false;
    }

    // Decrements the countdown timer by one cycle
    static final void tickTimer() {
        if (GameState.stats[6] > 0) {
            // Stays at 0 once it gets there. drawEntityGroups uses this value for the player's
            // blinking when the player type is not 0.
            GameState.stats[6]--;
        }
    }

    // Returns a value scaled by the selected slot's table
    static final int scaleByLevel(int base,
            boolean addOne) {
        // Slots 1 to 3 map to entries 0 to 2 of either table, so selectedSlot must already be in
        // that range.
        if (addOne) {
            return base * GameState.bonusScale[
                    GameState.selectedSlot - 1];
        }
        return base * GameState.baseScale[GameState.selectedSlot
                - 1];
    }

    // Slot refill sequence state machine
    static final void handleRefill(int subAction) {
        if (subAction == 0) {
            // Key 0x40000 resets the camera target and skips the rest of this update.
            if (ScriptEngine
                    .isPressed(0x40000)) {
                GameController.resetCameraTarget();
                return;
            }
            // The refill actors live in group 14, which is reset on each update.
            EntityManager
                    .resetEntitiesInGroup(14);
            // A new pair is reached every 3 updates. After pair value 7 / 2 minus 1, no new effect
            // starts, and the last one is removed once it finishes.
            GameState.drainDelay--;
            if (GameState.drainDelay <= 0) {
                GameState.drainIndex++;
                if (GameState.drainIndex >=
                        getStat(7) / 2) {
                    if (GameState.hudActors[3] != null) {
                        if (GameState.hudActors[3]
                                .isFinished()
                                || (GameState.hudActors[3]
                                                .flags
                                                & 0x1000)
                                                != 0) {
                            GameState.hudActors[3].remove();
                            GameState.hudActors[3] =
                                    null;
                        }
                    }
                } else {
                    int xPos, yPos;
                    // Positions follow drawSlots plus 4 pixels across and 10 down, like the fill
                    // effect in updateOverlay.
                    if (GameState.drainIndex < 5) {
                        xPos = 45 + GameState.drainIndex * 9 + 4;
                        yPos = 11;
                    } else {
                        xPos = 49 + (GameState.drainIndex - 5) * 9 + 4;
                        yPos = 18;
                    }
                    GameState.hudActors[3] = EntityManager
                            .createEntityWithGroup(
                                    getSprite(10, 2),
                                    19, xPos, yPos, 14,
                                    401408);
                    // Value 3 is raised to cover the pair just reached plus baseScale, so the
                    // slots fill in step with the effect. Example: at pair 2, a value of 4 is not
                    // above 4, so it becomes 4 plus the scale.
                    if (getStat(3)
                            <= GameState.drainIndex * 2) {
                        adjustStat(3,
                                (GameState.drainIndex
                                        * 2)
                                        + scaleByLevel(
                                                1, false),
                                false);
                    }
                    GameState.drainDelay = 3;
                }
            }
            // Check if the other effect is done
            if (GameState.hudActors[2] != null) {
                // hudActors[2] is the HUD group frame 0 actor at (113, 29). It is removed once it
                // finishes or sets flag 0x1000.
                if (GameState.hudActors[2].isFinished()
                        || (GameState.hudActors[2].flags
                                & 0x1000)
                                != 0) {
                    GameState.hudActors[2].remove();
                    GameState.hudActors[2] = null;
                }
            }
            // Leave when everything is done
            if (GameState.hudActors[2] == null
                    && GameState.hudActors[3] == null) {
                GameController.popScreen();
                return;
            }
        } else if (subAction == 1) {
            // Each paint redraws the whole HUD, leaving out the three-bit icons while actor 2 is
            // still shown, then draws group 14 on top.
            clearDisplayRect(0, 0, 176, 32);
            drawCounter();
            drawSlots();
            drawTimerBlock();
            if (GameState.hudActors[2] == null) {
                drawIcons();
            }
            EntityManager.drawGroup(14);
        } else if (subAction == 2) {
            // Setup starts at pair 0 with the actor at (113, 29) and the first fill effect at (49,
            // 11).
            GameState.drainIndex = 0;
            GameState.hudActors[2] = EntityManager
                    .createEntityWithGroup(
                            getSprite(1, 2),
                            0, 113, 29, 14,
                            401408);
            GameState.hudActors[3] = EntityManager
                    .createEntityWithGroup(
                            getSprite(10, 2),
                            19, 45 + 4, 1 + 10, 14,
                            401408);
            GameState.drainDelay = 3;
        } else if (subAction == 3) {
            // Leaving removes both actors, marks the whole HUD dirty and fills value 3 to value 7,
            // so the slots end full even when the sequence is cut short.
            GameState.dirtyStats = -1;
            if (GameState.hudActors[3] != null) {
                GameState.hudActors[3].remove();
                GameState.hudActors[3] = null;
            }
            if (GameState.hudActors[2] != null) {
                GameState.hudActors[2].remove();
                GameState.hudActors[2] = null;
            }
            adjustStat(3, getStat(7), false);
        } else if (subAction == 5) {
            GameController.resetCameraTarget();
        }
    }

    // Drives the game-over screen by sub-action
    static final void handleGameOver(int subAction) {
        if (subAction == 0) {
            // With no choice pending, the screen waits until idleTicks reaches 60 or a key is
            // held. It then releases the entities and pushes option screen 19.
            if (GameState.loadPending == false) {
                if (GameState.idleTicks >= 60
                        || ScriptEngine
                                .anyKeyHeld()) {
                    EntityManager
                            .releaseAllEntities();
                    GameState.menuDirty = true;
                    GameController.pushScreen(19);
                }
                // Group 11 holds the ring actor created in setup and is reset on each update.
                EntityManager.resetEntitiesInGroup(11);
                return;
            }
            // Level-load actions
            GameState.loadPending = false;
            // loadPending is set by handleConfirm when the option screen closes. Option 0
            // retries; any other option resets and starts the level.
            if (GameState.selectedOption == 0) {
                GameController.retryLevel();
            } else {
                GameState.menuCursor = 0;
                GameController.restartLevel();
                GameController.startLevel();
            }
        } else if (subAction == 1) {
            GameController.fillRectAll(0);
            // When a load is pending, only the black background is painted.
            if (GameState.redrawing || GameState.loadPending) {
                return;
            }
            byte[] readyText = getAsset(65626);
            GameState.sprites[0].setColorIndex(3);
            GameState.sprites[0].drawText(GameState.screen,
                    readyText, 88, 55, 17);

            // Player type 0 shows frame 52 with the ring from group 11; any other type shows frame
            // 7.
            if (GameState.player.type == 0) {
                int offX = 0;
                GameState.player.sprite.drawFrame(GameState.screen, 52,
                        offX, 88, 165, 0,
                        0, 0);
                EntityManager.drawGroup(11);
            } else {
                int offX = 0;
                GameState.player.sprite.drawFrame(GameState.screen, 7,
                        offX, 88, 165, 0, 0,
                        0);
            }
            return;
        } else if (subAction == 2) {
            // Setup resets the script engine and sets nextAction to 21, so choosing option 0 on
            // the option screen retries the level through onSessionEnd.
            ScriptEngine.reset();
            GameState.nextAction = 21;
            GameState.loadPending = false;

            if (GameState.player.type == 0) {
                Renderer ring = getSprite(10, 2);
                EntityManager.createEntityWithGroup(ring,
                        10, 88, 165, 11, 131072);
            }
        }
    }

    // Handles the narration screen
    public static final void handleDialog(int subAction) {
        if (subAction == 0) {
            // Any held key closes the screen.
            if (ScriptEngine.anyKeyHeld()) {
                GameController.popScreen();
                return;
            }
            return;
        } else {
            if (subAction == 1) {
                GameController.fillRectAll(0);
                GameState.sprites[0].setColorIndex(8);
                // Layout: a title at y 40, narrator frame 11 at (20, 50), the arrow at (156, 56),
                // two text blocks wrapped at 166, and a blinking prompt at y 215.
                GameState.sprites[0].drawText(GameState.screen,
                        getAsset(42), 88, 20 + 20, 3);
                GameState.narratorImage.drawFrame(GameState.screen, 11,
                        20, 50, 0, 0, 0);
                GameState.narratorArrow.drawFrame(GameState.screen, 2, 156, 56, 1, 0, 0);

                GameState.sprites[0].setColorIndex(8);
                GameState.sprites[0].drawTextWithColor(GameState.screen,
                        getAsset(44), 88, 115 - 10, 16777219, 166, 0,
                        -1);
                GameState.sprites[0].setColorIndex(8);
                GameState.sprites[0].drawTextWithColor(GameState.screen,
                        getAsset(43), 88, 145, 16777219, 166, 0,
                        -1);
                // Blinking prompt
                GameController.drawBlinkingSprite(6, 88, 160 + 55,
                        33, 0, 0, 3);
                return;
            } else if (subAction == 2) {
                // Load narrator images
                try {
                    // Both narrator images come from resource file "/6". An exception skips the
                    // rest of the try, leaving later fields unset, and it is swallowed.
                    ScriptEngine.openResource(
                            "/" + 6);
                    GameState.narratorImage = loadSpriteResource(0, false,
                            true, 0);
                    GameState.narratorArrow = loadSpriteResource(1, false,
                            true, 0);
                    ScriptEngine.closeStream();
                    GameController.drawTileLayer();
                } catch (Exception e) {
                }
                // handleEnding checks this same bit before pushing screen 13.
                ScriptEngine.setFlagBit(0, 3);
                // Turn vibration off if it was on
                if (GameState.vibrateOn) {
                    toggleVibration();
                    // packSettings runs after the toggle so the changed setting is packed.
                    ScriptEngine.packSettings();
                }
            } else if (subAction == 3) {
                // Release narrator images
                GameState.narratorImage = null;
                GameState.narratorArrow = null;
            }
            return;
        }
    }

    // Ending state machine with timed progression
    public static final void handleEnding(int subAction) {
        // The tick counter rises on every call, whatever the command.
        GameState.introTicks++;
        if (subAction == 0) {
            switch (GameState.introStage) {
            case 0:
                // Continue on key after a short delay, or on timeout
                if ((ScriptEngine.anyKeyHeld()
                        && GameState.introTicks > 24) || GameState.introTicks > 60) {
                    GameState.introStage++;
                    // Party 2 without flag bit (0, 3) goes through screen 13 and stage 1.
                    // Otherwise stage 1 is skipped and stage 2 runs on the next update.
                    if (ScriptEngine.getActiveParty() == 2
                            && !ScriptEngine.isFlagBitSet(0, 3)) {
                        GameController.pushScreen(13);
                        return;
                    }
                    GameState.introStage++;
                }
                return;
            case 1:
                // From stage 1 on, each update moves one stage, and a pushed screen holds progress
                // until it pops.
                GameState.introStage++;
                return;
            case 2:
                GameState.introStage++;
                GameController.pushScreen(24);
                return;
            case 3:
                GameState.introStage++;
                GameController.pushScreen(7);
                return;
            case 4:
                GameState.sprites[0].enabled = true;
                GameState.introStage++;
                openMenu();
                return;
            case 5:
                GameState.introStage++;
                return;
            case 6:
                // Stage 6 keeps calling startLevel on each update for as long as this screen stays
                // current.
                GameController.startLevel();
                return;
            default:
                return;
            }
        } else {
            switch (subAction) {
            case 1:
                // Only stages 0 and 5 paint anything.
                if (GameState.introStage == 0) {
                    GameController.fillRectAll(0);
                    GameState.sprites[0]
                            .setColorIndex(8);
                    GameState.sprites[0].drawText(GameState.screen,
                            getAsset(41),
                            88, 50 + 60, 3);
                } else if (GameState.introStage == 5) {
                    GameController.paintBackground(
                            GameState.screen);
                    GameState.hudSprite.drawFrame(GameState.screen, 0,
                            88, 50 + 60, 0, 0, 0);
                }
                break;
            case 2:
                // Setup stops the sound, plays sound 0, restarts the stages and ticks, and sets
                // the unlock bit for the active party.
                ScriptEngine.stopCurrent(-1);
                ScriptEngine.playSound(0);
                GameState.introStage = 0;
                GameState.introTicks = 0;
                ScriptEngine.setUnlockBit(
                        ScriptEngine
                                .getActiveParty());
                break;
            default:
                break;
            }
        }
    }

    // Handles the option selection screen
    static final void handleConfirm(int command) {
        if (command == 0) {
            // Confirm the option on fire
            if (ScriptEngine
                    .isPressed(0x50020)) {
                // The screen pops before onSessionEnd runs, so the actions change the screens
                // beneath it.
                GameState.selectedOption = GameState.menuCursor;
                GameController.popScreen();
                onSessionEnd();
                return;
            }
            GameController.updateInput();
            return;
        } else if (command == 1) {
            if (GameState.menuDirty) {
                // redrawCurrent repaints the current screen before the menu is drawn over it.
                redrawCurrent();
            }
            GameController.paintMenu();
            return;
        } else if (command == 2) {
            // Setup opens layout 4.
            GameController.openScreen(4);
            return;
        } else if (command == 3) {
            // The screen below reads loadPending on its next update, as handleGameOver and
            // handleSoundPrompt do.
            GameState.loadPending = true;
            releaseResources();
        } else if (command == 5) {
            // Reset cursor to the second option
            GameState.menuCursor = 1;
        }
    }

    // Runs the action chosen on the option screen
    static final void onSessionEnd() {
        // Option 0 runs the action stored in nextAction; any other option only resets idleTicks.
        if (GameState.selectedOption == 0) {
            switch (GameState.nextAction) {
            case 4:
                // Action 4 goes to screen 12.
                GameController.setScreen(12);
                return;
            case 21:
                // The pause menu is left first, back to play: its leave event still moves the
                // player, which retryLevel drops.
                if (GameState.currentScreen == 16) {
                    GameController.setScreen(10);
                }
                GameController.retryLevel();
                return;
            case 7:
                // Action 7 starts a new profile in the selected slot, saves settings, then
                // restarts the level.
                ScriptEngine.initProfile(GameState.selectedSlot);
                ScriptEngine.saveSettings();
                GameController.restartLevelAction();
                return;
            case 6:
                // Action 6 resets the cursor, releases every entity, clears the level data, then
                // starts the level and restarts it.
                GameState.menuCursor = 0;
                EntityManager.releaseAllEntities();
                GameController.clearLevelData();
                GameController.startLevel();
                // The level (and the player) goes only after the pause menu's leave event, which
                // still moves the player.
                GameController.restartLevel();
                return;
            default:
                return;
            }
        } else {
            // Restarts handleGameOver's 60-tick wait.
            GameState.idleTicks = 0;
        }
    }

    // Computes the text window layout
    static final void computeLayout() {
        // The text is centred at x 88 and wrapped at 166, which leaves 5 pixels each side of the
        // 176-pixel screen.
        GameState.textCenterX = 88;
        GameState.menuTextWidth = 166;
        byte[] text = getAsset(GameState.textId);
        int textHeight = GameState.sprites[0].countLines(
                text, 0, GameState.sprites[0].textLength(text) - 1, GameState.menuTextWidth,
                Renderer.wrapFlags);
        int lineH = textHeight;
        // halfH is half the text block's height at 13 pixels a line, and it places the title and
        // the items below it.
        int halfH = (lineH * 13) >> 1;
        // Lines are 13 pixels tall, with 10 and 32 pixels of margin, and the window is centred on
        // y 110. Example: 3 lines with menuCount 0 give height 81, y 70, title at 105 and text at
        // 134.
        GameState.windowHeight = (GameState.menuCount + lineH) * 13
                + 0
                + 10
                + 32;
        // vertically centre the window at y=110
        GameState.panelY = 110 - (GameState.windowHeight >> 1) + 0;
        GameState.titleY = GameState.panelY + 0 + halfH
                + 16;
        GameState.itemsY = GameState.titleY + halfH
                + 10;
    }

    // Handles the title screen
    public static final void handleTitle(int subAction) {
        if (subAction == 0) {
            // Any held key starts the level.
            if (ScriptEngine.anyKeyHeld()) {
                GameController.startLevel();
                return;
            }
        } else {
            if (subAction == 1) {
                GameState.mainSprite.drawFrame(GameState.screen, 0,
                        88, 110, 0, 0, 0);
                // The two optional images are placed for the language: x comes from entry language
                // * 2 of the position table and y from the entry after it.
                if (GameState.fgSprite != null) {
                    GameState.fgSprite.drawFrame(GameState.screen, 0,
                            GameState.resultImagePos[GameState.language << 1],
                            GameState.resultImagePos[(GameState.language << 1) + 1],
                            0, 0, 0);
                }
                if (GameState.overlaySprite != null) {
                    GameState.overlaySprite.drawFrame(GameState.screen, 0,
                            GameState.resultOverlayPos[GameState.language << 1],
                            GameState.resultOverlayPos[(GameState.language << 1) + 1],
                            0, 0, 0);
                }
                // blinking prompt
                GameController.drawBlinkingSprite(6,
                        88, 140 + 10, 3, 0, 0, 3);
            } else if (subAction == 2) {
                // Setup restarts the tick count and plays sound 0.
                GameState.introTicks = 0;
                ScriptEngine.playSound(0);
            } else if (subAction == 3) {
                return;
            }
            return;
        }
    }

    // Asks whether to play sound, then opens the title screen
    static final void handleSoundPrompt(int subAction) {
        if (subAction == 0) {
            // Without a pending load, the option screen opens. On return, option 0 turns sound on
            // and any other option turns it off.
            if (GameState.loadPending == false) {
                GameController.pushScreen(19);
            } else {
                GameState.loadPending = false;
                if (GameState.selectedOption == 0) {
                    enableSound();
                } else {
                    disableSound();
                }
                // After the answer, screen 3 follows.
                GameController.setScreen(3);
            }
        } else if (subAction == 1) {
            if (GameState.menuDirty) {
                // When the screen is dirty, it is cleared to black in full.
                GameState.screen.setClip(0, 0, 176,
                        220);
                GameState.screen.setColor(0x000000);
                GameState.screen.fillRect(0, 0, 176, 220);
            }
        }
    }

    // Turns sound on and plays a sample
    static final void enableSound() {
        GameState.soundOn = true;
        // Sound 8 plays right after the switch is turned on.
        ScriptEngine.playSound(8);
    }

    // Stops the sound and turns it off
    static final void disableSound() {
        // The current sound stops before the flag is cleared.
        ScriptEngine.stopCurrent(-1);
        GameState.soundOn = false;
    }

    // Toggles sound on and off
    static final void toggleSound() {
        if (GameState.soundOn) {
            disableSound();
            return;
        } else {
            enableSound();
        }
    }

    // Toggles vibration
    static final void toggleVibration() {
        GameState.vibrateOn = !GameState.vibrateOn;
    }

    // Handles the scrolling and paged text screen
    static final void handleTextPages(int command) {
        if (command == 0) {
            if (GameState.showingMessage) {
                // Message mode scrolls 2 pixels a frame. It closes on the leave key, or once the
                // text's top has risen a full text height above itemsY. Example: 20 lines of 12
                // pixels close at itemsY + scrollOffset of -240.
                int scrollH = GameState.sprites[
                        GameState.itemFont].lineHeight;
                if ((GameController.getIndexedLevel(GameState.currentScreen) == 14
                        && ScriptEngine
                                .isPressed(0x50020))
                        || (GameController.getIndexedLevel(GameState.currentScreen) == 6
                                && ScriptEngine
                                        .isPressed(0x20000))) {
                    GameController.popScreen();
                } else if (GameState.itemsY
                        + GameState.scrollOffset <= GameState.messageHeight
                                * -scrollH) {
                    GameController
                            .popScreen();
                }
                // Scrolling and the repaint flag still update on the frame that pops the screen.
                GameState.scrollOffset -= 2;
                GameState.menuDirty = true;
            } else if (ScriptEngine
                    .isPressed(0x10A0)) {
                // Paging back wraps from the first page to the last. textId moves with the cursor
                // from 65599, the first help page set by updateAnimations.
                GameState.menuCursor--;
                GameState.textId--;
                GameState.menuDirty = true;
                if (GameState.menuCursor == -1) {
                    GameState.menuCursor = GameState.menuCount - 1;
                    GameState.textId = 65599 + GameState.menuCount - 1;
                }
            } else if (ScriptEngine
                    .isPressed(0x2240)
                    || ScriptEngine
                            .isPressed(0x10020)) {
                // Paging past the last page with 0x10020 closes the screen; with the other key it
                // wraps to the first page.
                GameState.menuCursor++;
                GameState.textId++;
                GameState.menuDirty = true;
                if (GameState.menuCursor == GameState.menuCount) {
                    if (ScriptEngine
                            .isPressed(0x10020)) {
                        GameController.popScreen();
                    } else {
                        GameState.menuCursor = 0;
                        GameState.textId = 65599;
                    }
                }
            } else if (ScriptEngine
                    .isPressed(0x20000)) {
                GameController.popScreen();
            } else {
                // With no key pressed, all entities are reset.
                EntityManager.resetAllEntities();
            }
        } else if (command == 1) {
            if (GameState.menuDirty) {
                drawBufferAt(GameState.screen, 0, 0);
            }
            GameController.paintMenu();
        } else if (command == 2) {
            // Setup opens layout 5, starts the scroll at 0 and paints the background into
            // mapBuffer for command 1 to copy.
            GameController.openScreen(5);
            GameState.scrollOffset = 0;
            drawSpriteTo(GameState.hudSprite, 0,
                    8 + 80, 22 + 88);
        } else if (command == 3) {
            // Leaving ends message mode, marks the text panel for repaint, frees the arrows and
            // forces a full map redraw, since mapBuffer holds the menu background.
            GameState.showingMessage = false;
            markDirty();
            releaseResources();
            GameState.fullRedraw = true;
        }
    }

    // Renders a page of text entries with optional icons
    public static final void drawRow(
            int type) {
        // pageLayouts rows hold entries of four values: text id, icon entry (-1 for none), icon
        // group and frame. Entries sit 40 pixels apart from y 40, so two entries land at y 40 and
        // 80.
        int[] desc = GameState.pageLayouts[type];
        int accumY = 0;
        GameState.sprites[GameState.itemFont].setColorIndex(
                GameState.pageColor);
        for (int j = 0; j < desc.length; j += 4) {
            byte[] text = getAsset(
                    desc[0 + j]);
            Renderer renderer;
            int bmpId;
            int rowOffset;
            int align;
            // With an icon, the text starts at x 40 and the icon sits to its left. Without one,
            // the text uses x 88 and the other align value.
            if (desc[1 + j] != -1) {
                renderer = getSprite(
                        desc[1 + j],
                        desc[2 + j]);
                bmpId = desc[3 + j];
                rowOffset = 40;
                align = 16777236;
            } else {
                renderer = null;
                bmpId = -1;
                rowOffset = 88;
                align = 16777233;
            }
            drawPicture(text, renderer, bmpId,
                    rowOffset, 40 + accumY, align);
            accumY += 40;
        }
        // Page counter display
        Renderer.setNumberArg(GameState.menuCursor + 1, 0);
        Renderer.setNumberArg(GameState.menuCount, 1);
        GameState.sprites[GameState.itemFont]
                .setColorIndex(2);
        drawLabel(GameState.screen,
                getAsset(65611),
                GameState.sprites[GameState.itemFont], 88, 189,
                3, getSprite(0, 2), 0, 1);
    }

    // Renders a text entry with an optional icon on its left
    public static final void drawPicture(byte[] text,
            Renderer icon, int iconFrame,
            int rowOffset, int rowY, int align) {
        byte[] line = text;
        // cursorX is passed where the text call takes its wrap width: 176 - 40 - 3 = 133 beside an
        // icon, or 173 without one.
        int cursorX =
                (icon != null ? 176 - rowOffset : 176)
                        - 3;
        int textH = GameState.sprites[GameState.itemFont].drawTextWithColor(
                GameState.screen, line, rowOffset,
                rowY + GameState.scrollOffset, 0x1000000 | align,
                cursorX, 0, -1);
        // handleTextPages uses this line count to tell when scrolling is done. With several
        // entries, only the last entry's count remains.
        GameState.messageHeight = textH;
        if (icon != null) {
            int scrollH = GameState.sprites[GameState.itemFont].lineHeight;
            // The icon is centred 20 pixels left of the text and halfway down the text block, at
            // rowY + textH * lineHeight / 2. drawSpriteAt leaves the top-left draw point in
            // scoreBox[0] and scoreBox[1].
            int col1x = rowOffset - 20;
            int col2y = rowY
                    + (textH * scrollH >> 1);
            drawSpriteAt(icon, -1, iconFrame,
                    col1x, col2y);
            icon.drawFrame(GameState.screen, iconFrame,
                    GameState.scoreBox[0], GameState.scoreBox[1], 0, 0,
                    0);
        }
    }

    // Measures a sprite and stores its centred draw position
    public static final void drawSpriteAt(
            Renderer sprite, int frame, int z, int x,
            int y) {
        ScriptEngine.drawSprite(sprite, frame,
                z);
        // Turns the frame's bounds into a draw position that puts the frame's centre at (x, y).
        // Example: bounds left -8 and width 16 give rx = x. The result is left in scoreBox[0]
        // and [1] for the caller.
        int rx = x
                - (GameState.scoreBox[0] + (GameState.scoreBox[2] >> 1));
        int ry = y
                - (GameState.scoreBox[1] + (GameState.scoreBox[3] >> 1));
        GameState.scoreBox[0] = rx;
        GameState.scoreBox[1] = ry;
    }

    // Sets a softkey label and marks it for repaint
    static final void setPendingValue(int index,
            int value) {
        // Index 0 writes label slot 1 (the right label) and any other index writes slot 0 (the
        // left). A dirty bit is set only when the label changes.
        int stat = index == 0 ? 1 : 0;
        if (GameState.softkeyLabels[stat] != value) {
            GameState.softkeyLabels[stat] = value;
            GameState.softkeyDirty |= 1 << stat;
        }
    }

    // Sets both softkey labels and resets the bar colours
    static final void resetStatus(int timerDigit,
            int cursorBits) {
        setPendingValue(0, timerDigit);
        setPendingValue(1, cursorBits);
        // The icon is hidden and the bar colours return to their default pair. setBanner can
        // replace that pair afterwards.
        GameState.statusIcon = false;
        GameState.barColorTop = -13148160;
        GameState.barColorBottom = 0;
    }

    // Sets the status bar background colour band
    static final void setBanner(int topColor,
            int bottomColor) {
        GameState.barColorTop = topColor;
        GameState.barColorBottom = bottomColor;
    }

    // Draws the bottom status bar
    static final void drawStatusBar() {
        // The bar is sprite 0's line height plus 3 pixels above and below, and it sits on the
        // bottom edge at y 220.
        int lineH =
                GameState.sprites[0].lineHeight
                        + 3 * 2;
        int top = 220 - lineH;
        GameState.screen.setClip(0, top, 176, lineH);

        // A top colour of -1, which setBanner(-1, -1) sets, turns off the gradient, and the area
        // under the bar is left as it is.
        if (GameState.barColorTop != -1
                && GameState.barColorTop != -1) {
            fillGradientRect(GameState.screen, 0, top, 176,
                    lineH, GameState.barColorTop, GameState.barColorBottom, false,
                    false);
        }

        if (GameState.statusIcon) {
            Renderer text = getSprite(1, 2);
            text.drawFrame(GameState.screen, 7, 0, 12, 220, 0, 0,
                    0);
        }

        GameState.sprites[0].setColorIndex(0);

        // Left softkey label
        if (GameState.softkeyLabels[0] > 0) {
            byte[] pause = getAsset(
                    GameState.softkeyLabels[0]);
            GameState.sprites[0].drawText(GameState.screen, pause, 2, 217,
                    36);
        }

        // Right softkey label
        if (GameState.softkeyLabels[1] > 0) {
            byte[] bind = getAsset(
                    GameState.softkeyLabels[1]);
            GameState.sprites[0].drawText(GameState.screen, bind, 174, 217,
                    40);
        }

    }

    // Creates the off-screen buffer and graphics context
    static final void initDisplay() {
        if (GameState.mapBuffer == null) {
            // The buffer is 12 by 13 tiles of 16 pixels. That is one tile more than the 11 columns
            // across 176 pixels and one row more than the 12 rows over 188, so a view that is
            // partly scrolled always fits.
            GameState.mapBuffer = Image
                    .createImage(192, 208);
        }
        if (GameState.mapGraphics == null) {
            GameState.mapGraphics = GameState.mapBuffer
                    .getGraphics();
        }
        // The buffer's contents are unknown after this, so the next renderTiles draws every cell.
        GameState.fullRedraw = true;
        return;
    }

    // Paints a background then draws a sprite on top
    static final void drawSpriteTo(
            Renderer sprite, int frame, int x,
            int y) {
        // Painting goes into mapGraphics, the tile buffer, so any caller must force a full map
        // redraw before play shows again.
        GameController
                .paintBackground(
                        GameState.mapGraphics);
        sprite.drawFrame(GameState.mapGraphics, frame, x, y, 0, 0, 0);
    }

    // Copies the buffered image to the main display
    static final void drawBufferAt(Graphics to,
            int x, int y) {
        // Anchor 20 is the TOP | LEFT combination of the MIDP Graphics anchors.
        to.drawImage(GameState.mapBuffer, x, y, 20);
    }

    // Draws the map layers at the given scroll position
    static final void drawTiles(int offX, int offY) {
        renderTiles(GameState.mapLayers, offX, offY);
    }

    // Renders the map layers into the wrapping buffer, redrawing only new strips
    static final void renderTiles(int[] layers, int dox,
            int doy) {
        int scrollX = dox;
        int scrollY = doy;
        // The visible cells come from the view of 176 by 188. Example: a scroll x of 40 covers
        // columns 2 to 13, since 215 / 16 = 13.
        int scanLeft = scrollX / 16;
        int clipLeft = scanLeft;
        int scanRight = (scrollX + 176 - 1)
                / 16;
        int clipRight = scanRight;
        int scanTop = scrollY / 16;
        int scanBottom = (scrollY + 188 - 1)
                / 16;
        for (int li = 0; li < layers.length; li++) {
            int layer = layers[li];
            // horizontal strip that became visible
            if (!GameState.fullRedraw
                    && (scanLeft != GameState.bufferLeft
                            || scanRight != GameState.bufferRight)) {
                if (scanRight < GameState.bufferLeft
                        || scanLeft > GameState.bufferRight) {
                    GameState.fullRedraw = true;
                } else if (scanLeft < GameState.bufferLeft) {
                    clipLeft = GameState.bufferLeft;
                    renderTileRow(layer, scanLeft,
                            scanTop, GameState.bufferLeft - 1,
                            scanBottom);
                } else if (scanRight > GameState.bufferRight) {
                    clipRight = GameState.bufferRight;
                    renderTileRow(layer,
                            GameState.bufferRight + 1, scanTop,
                            scanRight, scanBottom);
                }
            }
            // vertical strip that became visible
            if (!GameState.fullRedraw
                    && (scanTop != GameState.bufferTop
                            || scanBottom != GameState.bufferBottom)) {
                if (scanBottom < GameState.bufferTop
                        || scanTop > GameState.bufferBottom) {
                    GameState.fullRedraw = true;
                } else if (scanTop < GameState.bufferTop) {
                    renderTileRow(layer, clipLeft,
                            scanTop, clipRight,
                            GameState.bufferTop - 1);
                } else if (scanBottom > GameState.bufferBottom) {
                    renderTileRow(layer, clipLeft,
                            GameState.bufferBottom + 1, clipRight,
                            scanBottom);
                }
            }
            // full region re-render if needed
            if (GameState.fullRedraw) {
                renderTileRow(layer, scanLeft, scanTop,
                        scanRight, scanBottom);
            }
        }
        // The range is stored for the next comparison, before the buffer is copied to the screen.
        GameState.fullRedraw = false;
        GameState.bufferLeft = scanLeft;
        GameState.bufferTop = scanTop;
        GameState.bufferRight = scanRight;
        GameState.bufferBottom = scanBottom;
        renderViewport(scrollX, scrollY);
    }

    // Re-renders a sub-region of all map layers
    static final void renderRegion(int[] layers,
            int left, int top, int right,
            int bottom) {
        // The region is clamped to the cells the buffer holds, since other cells will be drawn
        // when they scroll into view.
        if (left < GameState.bufferLeft) {
            left = GameState.bufferLeft;
        }
        if (top < GameState.bufferTop) {
            top = GameState.bufferTop;
        }
        if (right > GameState.bufferRight) {
            right = GameState.bufferRight;
        }
        if (bottom > GameState.bufferBottom) {
            bottom = GameState.bufferBottom;
        }
        for (int li = 0; li < layers.length; li++) {
            renderTileRow(layers[li], left, top,
                    right, bottom);
        }
    }

    // Draws a single map layer within the given cell range
    static final void renderTileRow(int layer, int scanLeft,
            int scanTop, int scanRight,
            int scanBottom) {
        byte[] map = GameState.layerData[layer];
        // A layer with no data draws nothing.
        if (map == null) {
            return;
        }
        // spriteInfo rows hold per layer: [0] width, [1] height, [2] tile mask, [3] empty tile
        // value, [4] flip bit mask, and [5] the layer whose bytes carry the flip bits.
        byte[] variants =
                GameState.layerData[GameState.spriteInfo[layer][5]];
        short flipFlag =
                GameState.spriteInfo[layer][4];
        Renderer tileset = GameState.loadedSprites[layer];
        short mapWidth =
                GameState.spriteInfo[layer][0];
        short mapHeight =
                GameState.spriteInfo[layer][1];
        // When the range fits inside the map, idx walks forward in a straight line. Otherwise
        // every index is taken modulo the map size, so the map repeats.
        boolean inRange = scanRight < mapWidth
                && scanBottom < mapHeight;
        int idx = scanLeft
                + scanTop * mapWidth;
        // After each row, idx moves on by the gap minus one to reach the start of the next row.
        // Example: width 40 and columns 2 to 13 move 12 cells, then 40 - 11 - 1 = 28, which makes
        // 40 in all.
        int idxRowGap =
                mapWidth - (scanRight - scanLeft);
        for (int cy = scanTop; cy <= scanBottom;
                cy++) {
            // Buffer positions wrap at 12 columns and 13 rows, the buffer's size in cells.
            int py = cy % 13;
            for (int cx = scanLeft; cx <= scanRight;
                    cx++) {
                int px = cx % 12;
                if (!inRange) {
                    idx = (cx % mapWidth)
                            + (cy % mapHeight)
                                    * mapWidth;
                }
                int icon = map[idx]
                        & GameState.spriteInfo[layer][2];
                // The empty value becomes -1, and drawIcon then draws nothing in that cell.
                if (icon == GameState.spriteInfo[layer][3]) {
                    icon = -1;
                }
                int flag = variants[idx]
                        & flipFlag;
                drawIcon(GameState.mapGraphics, tileset, px * 16,
                        py * 16, icon, flag);
                idx++;
            }
            idx += idxRowGap - 1;
        }
    }

    // Draws the entity groups in their layer order, including the player
    static final void drawEntityGroups(int from, int to) {
        // Drawing is clipped to the play area. Groups are drawn in order, each followed by its
        // flagged visible actors, and later groups appear on top.
        setClipForMode(GameState.screen);
        for (int g = from; g <= to; g++) {
            EntityManager.drawGroup(g);
            notifyActive(g);
        }
        EntityManager.drawGroup(10);
        notifyActive(
                10);
        EntityManager.drawGroup(13);
        // The player blinks while the wait state is active
        if (EntityManager.isWaitActive()
                && !ScriptEngine
                        .isWaitingForActor(
                                GameState.player)) {
            int hp;
            if (GameState.player.type == 0) {
                hp = GameState.player.link;
            } else {
                hp = getStat(6);
            }
            // While blinking, the player is drawn when the counter modulo 3 is below 2, so two
            // frames out of three. Example: counters 6 and 7 draw, and 8 does not.
            if (hp % 3 < 2) {
                GameState.player.draw();
            }
        } else {
            GameState.player.draw();
        }
        notifyActive(
                11);
        EntityManager.drawGroup(11);
        notifyActive(
                12);
        EntityManager.drawGroup(12);
    }

    // Draws the level's entities and the banner
    static final void updateLevel() {
        int startGroup = 0;
        // Level drawing covers groups 0 and 1, then the fixed groups and the player.
        drawEntityGroups(startGroup, 1);
        if (GameState.bannerTimer > 0) {
            drawBanner();
            GameState.bannerTimer--;
        }
    }

    // Returns the camera left edge
    static final int getPosXOffset(int screen) {
        return getPosX(screen) - 88;
    }

    // Returns the camera top edge, with shake and clamping
    static final int computeClamp(int screen,
            boolean applyShake) {
        // 94 is half of the 188-pixel play height, so the camera centre is in the middle of the
        // view.
        int scrollY = getPosY(screen)
                - 94;
        if (applyShake) {
            // Only the shaken value is clamped, from 0 to maxScrollY - 188. Example: a camera y of
            // 60 gives -34, which clamps to 0.
            scrollY = ScriptEngine.clamp(
                    scrollY - GameState.shakeOffset, 0,
                    GameState.maxScrollY - 188);
        }
        return scrollY;
    }

    // Copies visible slices from the wrapping buffer to the display
    static final void renderViewport(int dox, int doy) {
        // Buffer positions wrap. When the view's right edge wraps past the buffer edge, the copy
        // splits into a left and a right piece, and the same applies to the bottom. Example: at x
        // 100 the right edge is 276 % 192 = 84, giving a piece 92 wide to screen x 0 and one 84
        // wide to screen x 92.
        int extentLeft = dox
                % 192;
        int extentTop = doy
                % 208;
        int extentRight = (dox + 176)
                % 192;
        int extentBottom = (doy + 188)
                % 208;
        if (extentRight > extentLeft) {
            if (extentBottom > extentTop) {
                // Screen rows start at 32, below the HUD. A bottom piece goes to 220 -
                // extentBottom.
                blitSection(extentLeft, extentTop,
                        176, 188, 0, 32);
            } else {
                blitSection(extentLeft, extentTop,
                        176, 188 - extentBottom,
                        0, 32);
                blitSection(extentLeft, 0, 176,
                        extentBottom, 0,
                        220 - extentBottom);
            }
        } else {
            if (extentBottom > extentTop) {
                blitSection(extentLeft, extentTop,
                        176 - extentRight, 188, 0,
                        32);
                blitSection(0, extentTop,
                        extentRight, 188,
                        176 - extentRight, 32);
            } else {
                blitSection(extentLeft, extentTop,
                        176 - extentRight,
                        188 - extentBottom, 0, 32);
                blitSection(extentLeft, 0,
                        176 - extentRight,
                        extentBottom, 0,
                        220 - extentBottom);
                blitSection(0, extentTop,
                        extentRight,
                        188 - extentBottom,
                        176 - extentRight, 32);
                blitSection(0, 0, extentRight,
                        extentBottom,
                        176 - extentRight,
                        220 - extentBottom);
            }
        }
    }

    // Copies a single rectangular strip from buffer to screen
    static final void blitSection(int srcX, int srcY,
            int w, int h, int dstX, int dstY) {
        setClipForMode(GameState.screen);
        // The whole buffer is drawn shifted so that buffer point (srcX, srcY) lands on (dstX,
        // dstY), within the play area clip. Anchor 0 is the top-left default of MIDP drawImage.
        GameState.screen.drawImage(GameState.mapBuffer, dstX - srcX,
                dstY - srcY,
                0);
    }

    // Sets every block overlapping a rect to the given state
    static final void updateCollisions(int blockType,
            short[] rect) {
        // Every block whose rectangle overlaps is switched, and its cells are redrawn. blockType
        // is passed on as the block's state.
        int count = GameState.blockRects.length;
        for (int i = 0; i < count; i++) {
            if (EntityManager
                    .rectsOverlap(rect,
                            GameState.blockRects[i])) {
                setTile(i, blockType,
                        true);
            }
        }
    }

    // Snaps each block to the tile grid and stores its open and closed tiles
    static final void buildCollisionCache() {
        if (GameState.blockRects == null) {
            return;
        }
        GameState.blockOpenTiles =
                new short[GameState.blockRects.length][];
        GameState.blockClosedTiles =
                new short[GameState.blockRects.length][];
        for (int i = 0; i < GameState.blockRects.length; i++) {
            short[] block = GameState.blockRects[i];
            // Each block is snapped to whole cells, with inclusive right and bottom edges.
            // Example: x 20 to 50 becomes columns 1 to 3, which is x 16 to 63.
            int col = block[0] / 16;
            int row = block[1] / 16;
            int right = block[2] / 16;
            int bottom = block[3] / 16;
            block[0] = (short) (col * 16);
            block[1] = (short) (row * 16);
            block[2] = (short) (right * 16
                    + 16 - 1);
            block[3] = (short) (bottom * 16
                    + 16 - 1);
            int lvl = GameState.levelLayers[GameState.currentLevel];
            short mapW = GameState.spriteInfo[lvl][0];
            int mapIndex = col + row * mapW;
            int pattern = (right + 1 - col) * (bottom + 1 - row);
            GameState.blockOpenTiles[i] = new short[pattern];
            GameState.blockClosedTiles[i] = new short[pattern];
            // Block i has its own texture of levelSizes[i]. The offsets start it at tx = 0 on the
            // block's left column and ty = 0 on its top row.
            short texW = GameState.levelSizes[i][0];
            short texH = GameState.levelSizes[i][1];
            int texX = col % texW;
            int texY = row % texH;
            short[] tex = GameState.levelTiles[i];
            int k = 0;
            for (int y = row; y <= bottom; y++) {
                int cell = mapIndex;
                int ty = (y - texY) % texH;
                for (int x = col; x <= right; x++) {
                    int tx = (x - texX) % texW;
                    // The map's present tiles are saved as the open state. The texture is written
                    // into the map and saved as the closed state, so each block starts closed.
                    GameState.blockOpenTiles[i][k] =
                            GameState.tileData[lvl][cell];
                    GameState.tileData[lvl][cell] =
                            GameState.blockClosedTiles[i][k] =
                                    tex[tx + ty * texW];
                    k++;
                    cell++;
                }
                mapIndex += mapW;
            }
        }
    }

    // Puts every block back into its closed state
    static final void resetTiles() {
        int blocks = 0;
        if (GameState.blockRects != null) {
            for (blocks = 0; blocks < GameState.blockRects.length;
                    blocks++) {
                // State 0 selects the closed tiles. No region is redrawn, because refresh is
                // false.
                setTile(blocks, 0, false);
            }
        }
    }

    // Checks whether a world point sits inside a closed block
    static final boolean isBlockedAt(int px, int py) {
        int i;
        short[] block;
        if (GameState.blockRects != null) {
            for (i = 0; i < GameState.blockRects.length; i++) {
                block = GameState.blockRects[i];
                // The comparisons are strict, so a point on a block's edge does not count. Only
                // blocks with state 0 (closed) block.
                if (px > block[0]
                        && px < block[2]
                        && py > block[1]
                        && py < block[3]
                        && GameState.blockStates[i] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Switches a block between its open and closed tiles
    static final void setTile(int blockType, int visible,
            boolean refresh) {
        // The state is stored and the blocked flags refreshed before the tiles change. State 1
        // uses the open tiles and any other value the closed ones.
        GameState.blockStates[blockType] = (byte) visible;
        EntityManager.refreshBlockedFlags();
        short[] texture;
        if (visible == 1) {
            texture = GameState.blockOpenTiles[blockType];
        } else {
            texture = GameState.blockClosedTiles[blockType];
        }
        int lvl = GameState.levelLayers[GameState.currentLevel];
        short mapW = GameState.spriteInfo[lvl][0];
        short flip = GameState.spriteInfo[lvl][5];
        short flipFlag = GameState.spriteInfo[lvl][4];
        short[] block = GameState.blockRects[blockType];
        int left = block[0] / 16;
        int top = block[1] / 16;
        int right = block[2] / 16;
        int bottom = block[3] / 16;
        int idx = left + top * mapW;
        int i = 0;
        for (int row = top; row <= bottom; row++) {
            int rowIndex = idx;
            for (int col = left; col <= right;
                    col++) {
                // Each stored tile is masked with [2]. Its bit 32768 becomes the flip bit [4] in
                // the flip layer after that bit is cleared first.
                GameState.layerData[lvl][rowIndex] = (byte) (texture[i]
                        & GameState.spriteInfo[lvl][2]);
                GameState.layerData[flip][rowIndex] =
                        (byte) (GameState.layerData[flip][rowIndex] & ~flipFlag);
                GameState.layerData[flip][rowIndex] |= (texture[i] & 32768)
                        == 0 ? (short) 0 : flipFlag;
                rowIndex++;
                i++;
            }
            idx += mapW;
        }
        // The changed cells are redrawn into the buffer only when asked.
        if (refresh) {
            renderRegion(GameState.mapLayers, left, top, right,
                    bottom);
        }
    }

    // Writes a code into every tile under a rectangle
    public static final void stampTile(int type,
            int pattern, short[] bounds) {
        // Adding 8 and shifting by 4 rounds to the nearest cell, and the right and bottom edges
        // are excluded. Example: x 20 to 60 covers columns 1 to 3.
        int tileLeft = bounds[0] + 8 >> 4;
        int tileTop = bounds[1] + 8 >> 4;
        int tileRight = bounds[2] + 8 >> 4;
        int tileBottom = bounds[3] + 8 >> 4;
        int stride = GameState.spriteInfo[type][0];
        for (int row = tileTop; row < tileBottom;
                row++) {
            for (int col = tileLeft; col < tileRight;
                    col++) {
                int tileIdx = col + row * stride;
                writeTileBits(type, pattern,
                        tileIdx);
            }
        }
    }

    // Writes a code into a tile byte of layer 2
    static final void writeTileBits(int type, int code,
            int blockIdx) {
        // Only layer 2 is handled; any other type changes nothing.
        switch (type) {
        case 2:
            int slotIdx = code;

            // Code 31 clears the slot value of a slot-backed tile
            if (slotIdx == 31) {
                // A tile with bit 64 set uses a slot. Its low 6 bits give an id, and the slot
                // table index is id * 2 plus the parity of the block index. Example: value 0x45 at
                // block 11 clears entry 11.
                int tileVal = GameState.collisionMap[
                        blockIdx];
                if ((tileVal & 64) == 64) {
                    int localID = tileVal & 63;
                    int market =
                            (localID << 1) + (blockIdx & 1);
                    GameState.slotTable[market] = 0;
                }
            }
            // Allocate a slot index or pass the code through
            int tileVal2;
            // A code with bit 16384 allocates a slot and marks the tile with 64; any other code
            // keeps its low 7 bits. Bit 128 of the stored byte is kept either way.
            if ((code & 16384) != 0) {
                tileVal2 = ScriptEngine.allocSlot(
                        code & ~16384, blockIdx);
                tileVal2 |= 64;
            } else {
                tileVal2 = code & 127;
            }
            GameState.layerData[type][blockIdx] &= 128;
            GameState.layerData[type][blockIdx] |= (byte) tileVal2;
            break;
        }
    }

    // Draws a tile with optional flipping
    static final void drawIcon(Graphics gfx,
            Renderer tileset, int px, int py, int tile,
            int flip) {
        int frame, flipped;
        if (tile != -1) {
            frame = tile;
            flipped = 0;
            // A tileset with transforms draws flipped tiles with drawFrame, moving x by 16 so the
            // mirrored tile stays in its cell. Otherwise drawTile takes the flip flag directly.
            if (tileset.transforms != null) {
                if (flip != 0) {
                    flipped = 1;
                    px += 16;
                }
                tileset.drawFrame(gfx, frame, px, py,
                        flipped, 0, 0);
            } else {
                flipped = 0;
                if (flip != 0) {
                    flipped = 1;
                }
                tileset.drawTile(gfx, frame, px, py,
                        flipped);
            }
        }
    }

    // Sets the play area clip; smaller while a hint panel is shown
    public static final void setClipForMode(Graphics g) {
        {
            int clip_y = 32;
            int clip_h = 188;
            if (isInSpecialMode()) {
                clip_y = 50;
                clip_h = 170;
            }
            g.setClip(0, clip_y, 176,
                    clip_h);
        }
    }

    // Applies an explicit graphics clip rectangle
    public static final void setRedrawArea(int x, int y,
            int w, int h) {
        GameState.screen.setClip(x, y, w, h);
    }

    // Spawns a new world entity from the given descriptor
    public static final Actor createActor(short[] data,
            int ramDict) {
        // Actors made here always get flag 0x80000 on top of what allocActor sets.
        Actor e = GameController.allocActor(
                data, ramDict, 0, -1, -1);
        e.flags |= 0x80000;
        return e;
    }

    // Releases an entity by instance reference, optionally
    // releasing it completely
    public static final void removeActor(Actor e,
            boolean force) {
        if (e == null) {
            return;
        }
        // A linear search of the pool; an actor not in the pool is left as it is.
        for (int i = 0; i < GameState.actorCount; i++) {
            if (GameState.actorPool[i] == e) {

                // The actor's state byte gets value 1. Persistent actors also write it into the
                // high (checkpoint) nibble, so a restart keeps it, and isPassable then rejects the
                // entry. Address 0 is ignored.
                writePixelNibble(
                        GameState.actorPool[i]
                                .stateAddress,
                        1,
                        GameState.actorPool[i].isPersistent());
                if (e.isBoss()) {
                    GameState.boss = null;
                }
                e.detach();
                // A forced removal also releases the actor and clears flag 128, the flag
                // notifyActive needs for drawing.
                if (force) {
                    e.release();
                    e.flags &= ~0x80;
                }
                {
                    GameController
                            .recycleActor(
                                    GameState.actorPool[i]
                                            .index);
                }
                return;
            }
        }
    }

    // Convenience wrapper that removes an entity completely
    public static final void removeActorFully(
            Actor e) {
        removeActor(e, true);
    }

    // Returns whether any active type-8 actor overlaps a rect
    public static final boolean hasActorWith(
            short[] box) {
        // Only visible type 8 actors with flag 0x20 are checked.
        for (int i = 0; i < GameState.visibleCount; i++) {
            Actor a = GameState.visibleActors[i];
            if (a != null && a.type == 8
                    && (a.flags
                            & 0x20) != 0) {
                if (EntityManager.rectsOverlap(
                        a.bounds, box)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Looks up an entity by its unique identifier
    public static final Actor findActorById(
            int id) {
        // The player is checked first, then the pool in order, so the first match wins.
        if (GameState.player != null && GameState.player.id == id) {
            return GameState.player;
        }
        for (int i = 0; i < GameState.actorCount; i++) {
            if (GameState.actorPool[i] != null
                    && GameState.actorPool[i].id == id) {
                return GameState.actorPool[i];
            }
        }
        return null;
    }

    // Removes every live entity; optionally releases the player too
    public static final void clearActors(boolean clearPlayer) {
        // Depends on each recycleActor(0) lowering actorCount; the loop ends only when the count
        // reaches 0.
        while (GameState.actorCount > 0) {
            GameController.recycleActor(0);
        }
        if (clearPlayer && GameState.player != null) {
            GameState.player.detach();
            GameState.player.release();
            GameState.player = null;
        }
        GameState.actorCount = 0;
        if (GameState.visibleActors != null) {
            // The visible list is emptied so no stale references are drawn or moved.
            for (int i = 0; i < GameState.visibleActors.length; i++) {
                GameState.visibleActors[i] = null;
            }
        }
        GameState.visibleCount = 0;
        GameState.boss = null;
    }

    // Returns a loaded sprite of a resource group
    public static final Renderer getSprite(
            int screen, int id) {
        // resourceGroupStarts is indexed from group id 2, so group id 2 begins at
        // resourceGroupStarts[0] plus the entry number.
        return GameState.resources[screen
                + GameState.resourceGroupStarts[id - 2]];
    }

    // Marks the sprites needed by the level's actors
    static final void parseTriggers() {
        // Entries 0 and 1 of group 6 are always kept.
        retainSprite(0, 6);
        retainSprite(1, 6);
        byte argCount;
        // Each record is a count byte followed by that many 16-bit little-endian words, the first
        // of which is the type, so the step over a record is count * 2 bytes.
        for (int i = 0; i < GameState.levelScript.length; i += argCount * 2) {
            argCount = GameState.levelScript[i++];
            short entityType =
                    (short) ((GameState.levelScript[i] & 0xFF)
                            + (GameState.levelScript[i + 1] << 8));

            // Types 2000 to 2002 are shapes and have no sprites. For other types, table column 2
            // gives the entry and column 3 the group, and a negative entry means none.
            if (entityType != 2001
                    && entityType != 2000
                    && entityType != 2002) {
                int bank = EntityManager.getTableValue(
                        entityType, 2);
                if (bank >= 0) {
                    retainSprite(bank,
                            EntityManager.getTableValue(
                                    entityType, 3));
                }
            }
        }
    }

    // Parses the level script into spawn tables and static shapes
    static final void parseObjects() {
        EntityManager.resetQuadCount();
        EntityManager.resetSegmentCount();
        EntityManager.resetShapeCount();
        GameState.pickupCount = 0;
        GameState.killCount = 0;
        GameState.secretCount = 0;
        GameState.totalScore = 0;

        // First pass: count actors and register static shapes
        int i = 0;
        int countR = 0;
        int countC = 0;
        int countS = 0;
        int countMeta = -1;
        while (i < GameState.levelScript.length) {
            byte argCount = GameState.levelScript[i++];
            // Reads the type word, little-endian, moving i past both bytes.
            short objId = (short) ((GameState.levelScript[i++] & 0xFF)
                    + (GameState.levelScript[i++] << 8));
            GameState.scriptArgs[0] = objId;
            if (objId != 2001
                    && objId != 2000
                    && objId != 2002) {
                if (objId == 0) {
                    // i - 3 points back at the count byte of the id 0 record.
                    countMeta = i - 3;
                }
                countR++;
                countC += argCount;
                // Shift binds more loosely than minus, so this skips (count - 1) * 2 bytes, the
                // words left after the type.
                i += argCount - 1 << 1;
                GameController.handleIntroEvent(objId);
                int shape = EntityManager.getTableValue(
                        objId, 5);
                // Types whose table column 5 is 14 each need one place in Actor.specialValues.
                if (shape == 14) {
                    countS++;
                }
                continue;
            }
            // Shape records: argument 1 goes last to each add call, and arguments 2 to 6 carry the
            // geometry.
            for (int j = 1; j < argCount; j++) {
                GameState.scriptArgs[j] = (short) ((GameState.levelScript[i++] & 0xFF)
                        + (GameState.levelScript[i++] << 8));
            }
            if (objId == 2001) {
                EntityManager.addRegion(GameState.scriptArgs[2],
                        GameState.scriptArgs[3], GameState.scriptArgs[4], GameState.scriptArgs[5],
                        GameState.scriptArgs[6], GameState.scriptArgs[1]);
            } else if (objId == 2000) {
                EntityManager.addQuad(
                        GameState.scriptArgs[2], GameState.scriptArgs[3], GameState.scriptArgs[4],
                        GameState.scriptArgs[5], GameState.scriptArgs[1]);
            } else if (objId == 2002) {
                EntityManager.addSegment(
                        GameState.scriptArgs[2], GameState.scriptArgs[3], GameState.scriptArgs[4],
                        GameState.scriptArgs[5], GameState.scriptArgs[1]);
            }
        }

        if (countS > 0) {
            Actor.specialValues =
                    new short[countS];
            Actor.specialFlags =
                    new byte[countS];
        }

        // Size all per-spawn runtime arrays
        GameState.sectorCounts = new byte[countR];
        // One extra offset marks the end, so entry k spans sectorOffsets[k] to sectorOffsets[k + 1].
        // Example: entries of 3 and 5 words give offsets 0, 3, 8.
        GameState.sectorOffsets = new short[countR + 1];
        GameState.sectorFlags = new short[countC];
        GameState.levelStates = new byte[countR];
        GameState.actorIds = new short[countR];
        GameState.sectorMasks = new long[countR];
        for (int k = 0; k < countR; k++) {
            // All mask bits start set.
            GameState.sectorMasks[k] = -1L;
        }
        int pos = 0;
        int totalActors = 0;
        int dataCount = 0;
        GameState.spawnActors = new Actor[countR];
        GameState.sectorBoxes = new short[countR][4];

        // Slot 0: the player entry
        if (countMeta >= 0) {
            // Slot 0 holds the id-0 entry when there is one, and prepareLevel builds the player
            // from it.
            pos = countMeta;
            byte argCount = GameState.levelScript[pos++];
            GameState.sectorOffsets[0] = 0;
            for (int j = 0; j < argCount; j++) {
                // Slot 0 copies every word of the id 0 record, and actorIds takes word 1, the word
                // after the type.
                GameState.sectorFlags[dataCount++] = (short) ((GameState.levelScript[pos++] & 0xFF)
                        + (GameState.levelScript[pos++] << 8));
            }
            GameState.actorIds[0] = GameState.sectorFlags[GameState.sectorOffsets[0] + 1];
            totalActors++;
            pos = 0;
        }

        // Store every other actor entry
        while (pos < GameState.levelScript.length) {
            byte argCount = GameState.levelScript[pos++];
            short ownerId = (short) ((GameState.levelScript[pos++] & 0xFF)
                    + (GameState.levelScript[pos++] << 8));
            // The second pass skips id 0 and the shapes, since slot 0 is already filled.
            if (ownerId != 0
                    && ownerId != 2001
                    && ownerId != 2000
                    && ownerId != 2002) {
                GameState.sectorOffsets[totalActors] = (short) dataCount;
                GameState.sectorFlags[dataCount++] = ownerId;
                for (int j = 1; j < argCount; j++) {
                    GameState.sectorFlags[dataCount++] = (short) ((GameState.levelScript[pos++] & 0xFF)
                            + (GameState.levelScript[pos++] << 8));
                }
                GameState.actorIds[totalActors] = GameState.sectorFlags[GameState.sectorOffsets[totalActors] + 1];
                totalActors++;
                continue;
            }
            pos += argCount - 1 << 1;
        }
        // The closing offset marks where the last entry ends.
        GameState.sectorOffsets[totalActors] = (short) dataCount;
    }

    // Clears the boss and target references
    static final void resetCursor() {
        GameState.boss = null;
        Actor.targetIndex = -1;
    }

    // Level queue step before the level start (which moves the camera to the player): builds
    // the spawn slots and the player, then refreshes the tile slots the actors hold.
    static final void loadLevelTiles() {
        prepareLevel();
        refreshAll();
    }

    // Resets the spawn slots and creates the player if needed
    static final void prepareLevel() {
        resetCursor();
        Actor.lastIndex = -1;
        Actor.targetLocked = false;
        // Remembers whether the player was missing, so an existing player is kept across a level
        // load.
        GameState.createPlayer = GameState.player == null;
        for (int i = 0; i < GameState.spawnActors.length; i++) {
            GameState.spawnActors[i] = null;
        }
        for (int i = 0; i < GameState.sectorBoxes.length; i++) {
            // Each spawn slot is handed to updateTile after every reference has been cleared.
            GameController.updateTile(i);
        }

        // Create the player from its spawn entry
        if (GameState.createPlayer) {
            // The player is built from slot 0's words, which run from sectorOffsets[0] to
            // sectorOffsets[1].
            GameState.player = new Actor(GameState.sectorFlags,
                    GameState.sectorOffsets[1]
                            - GameState.sectorOffsets[0], GameState.sectorOffsets[0], 0);
        }
    }

    // Tests a spawn entry against the difficulty mask and its stored state
    public static final boolean isPassable(byte[] data,
            int tx, int band) {
        // Minus binds tighter than the shift, so slot s tests bit s - 1: slot 2 tests bit value 2.
        // A band of -1 skips this test.
        if (band >= 0
                && (band & (1 << GameState.selectedSlot - 1))
                        == 0) {
            return false;
        }
        // A live state nibble of 1, which removeActor writes, rejects the entry.
        if ((data[tx] & 0xF) != 1) {
            return true;
        }
        return false;
    }

    // Removes all entities but keeps the player
    public static final void clearAll() {
        clearActors(false);
    }

    // Restores saved HUD values and session statistics
    public static final void restoreStats() {
        // Only values 7 and 1 are restored. Value 3 is then filled to value 7, and no fill effect
        // starts.
        adjustStat(7, GameState.savedStatValues[7],
                false);
        adjustStat(1, GameState.savedStatValues[1],
                false);
        adjustStat(3, getStat(7), false);
        GameState.hudEvents = 0;

        // savedStats[11] counts restores before all statistics are copied back into scores.
        GameState.savedStats[11]++;
        System.arraycopy(GameState.savedStats, 0,
                GameState.scores, 0, GameState.savedStats.length);
    }

    // Saves HUD values, statistics and state bytes
    public static final void saveStats() {
        System.arraycopy(GameState.stats, 0,
                GameState.savedStatValues, 0, GameState.savedStatValues.length);
        System.arraycopy(GameState.scores, 0,
                GameState.savedStats, 0, GameState.savedStats.length);
        // expandNibbles copies each live nibble into the checkpoint nibble, which packNibbles
        // later restores.
        expandNibbles(GameState.levelStates,
                GameState.levelStates.length);
        expandNibbles(GameState.globalStates,
                GameState.globalStates.length);
    }

    // Clears the stored state bytes
    public static final void clearBuffers() {
        GameState.levelStates = null;
        for (int i = 0; i < GameState.globalStates.length; i++) {
            GameState.globalStates[i] = 0;
        }
    }

    // Copies the low nibble of each byte into its high nibble
    public static final void expandNibbles(
            byte[] array, int length) {
        for (int i = 0; i < length; i++) {
            // Example: 0x73 becomes 0x33.
            int v = array[i] & 0x0F;
            array[i] =
                    (byte) ((v << 4) | v);
        }
    }

    // Copies the high nibble of each byte into its low nibble
    public static final void packNibbles(byte[] array,
            int length) {
        for (int i = 0; i < length; i++) {
            int value = 0;
            // Example: 0x51 becomes 0x55.
            int v = ((array[i]
                    & 0xF0) >> 4);
            array[i] =
                    (byte) ((v << 4) | v);
        }
    }

    // Extracts a field from a stored state byte
    public static final int readPixelNibble(int address,
            int bits) {
        // Bit 24 of the address picks the level table over the global one, and the low 24 bits
        // index it. A mask of 0xF0 is shifted down, so both nibbles come back as 0 to 15.
        int i = address & 0xFFFFFF;
        int v;
        if ((address & (1 << 24)) != 0) {
            v = GameState.levelStates[i] & bits;
        } else {
            v = GameState.globalStates[i] & bits;
        }
        if (bits == 0xF0) {
            v = v >> 4;
        }
        return v;
    }

    // Updates a stored state byte
    public static final void writePixelNibble(int address,
            int value, boolean isHigh) {
        if (address == 0) {
            return;
        }
        byte[] source;
        int i = address & 0xFFFFFF;
        if ((address & (1 << 24)) != 0) {
            source = GameState.levelStates;
        } else {
            source = GameState.globalStates;
        }
        // With isHigh, the value goes into both nibbles; otherwise the high nibble is kept.
        // Example: byte 0x30 with value 2 gives 0x32, or 0x22 with isHigh.
        source[i] = (byte) ((isHigh
                ? ((value << 4) & 0xF0)
                : (source[i] & 0xF0))
                | (value & 0x0F));
    }

    // Loads the character map and the two fonts
    static final void loadMenuData() {
        try {
            // Done once: bank 0 is read from language file 0, the character map is built, and its
            // first 255 entries are kept in charMapCopy.
            if (GameState.charMapCopy == null) {
                GameState.charMapCopy = new byte[256];
                GameState.textBanks[0] = readChunkTable(0, 0);
                buildByteMap();
                System.arraycopy(GameState.charMap, 0, GameState.charMapCopy,
                        0, 255);
            }
            GameState.sprites = new Renderer[2];
            buildByteMap();
            // File "/0" holds both fonts. Sprite 0 loads with step 8 and sprite 1 with step 0.
            ScriptEngine.openResource(
                    "/" + 0);
            GameState.sprites[0] = loadSpriteResource(0, true,
                    true, 8);
            GameState.sprites[1] = loadSpriteResource(1, false,
                    true, 0);
            ScriptEngine.closeStream();
            GameController.drawTileLayer();
            GameState.sprites[0].spacing = 1;
            GameState.sprites[1].spacing = 0;
            // Sprite 1 maps only digits, plus character code 88 to glyph 10.
            initSprite(GameState.sprites[1], 88);
            GameState.sprites[1].glyphMap[88] = 10;
            GameState.sprites[0].glyphMap = GameState.charMap;
            GameState.sprites[0].init();
            GameState.sprites[1].init();
            GameState.sprites[0].highlightColor = -1;
            // Line height gets 2 extra pixels of spacing.
            GameState.sprites[0].lineHeight
                    = GameState.sprites[0].lineHeight + 2;
            return;
        } catch (Exception e) {
        }
    }

    // Maps the digit characters to glyph indices
    static final void initSprite(Renderer sprite, int key) {
        int i = 0;
        // The map is sized key + 1 so that index key is valid, and '0' to '9' map to glyphs 0 to
        // 9.
        sprite.glyphMap = new byte[key + 1];

        for (i = '0'; i <= '9'; i++) {
            sprite.glyphMap[i] = (byte) (i - '0');
        }
    }

    // Builds the 255-entry character lookup table
    static final void buildByteMap() {
        if (GameState.charMap == null) {
            GameState.charMap = new byte[255];
        }
        // Asset 0x3D lists the characters in glyph order, and charMap[c] becomes each one's
        // position. Unlisted characters map to glyph 0, and a repeated character takes its last
        // position.
        byte[] chars = getAsset(0x3D);
        int length = chars.length;
        for (int i = 0; i < 255; i++) {
            GameState.charMap[i] = 0;
        }
        for (int i = 0; i < length; i++) {
            int index = chars[i] & 0xFF;
            GameState.charMap[index] = (byte) i;
        }
    }

    // Reads and unpacks a single image resource
    static final Renderer loadSpriteResource(int index, boolean compressed,
            boolean master, int step)
    {
        try {
            Renderer bmp = new Renderer();
            // Reads block index from the stream the caller opened. Any failure is printed and
            // gives null.
            bmp.loadFont(ScriptEngine.readBlock(index), 0,
                    step);
        return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Flags a resource as currently referenced
    public static final void retainSprite(int scope, int subScope)
    {
        // The mark is kept until a later pass frees or loads resources.
        GameState.resourceUsed[resourceSlot(
                scope, subScope)] = true;
    }

    // Clears all reference marks before a rescan
    public static final void buildParallax() {
        for (int i = 0; i < GameState.resourceUsed.length;
                i++) {
            // Every mark is cleared, so only resources marked again afterwards stay loaded.
            GameState.resourceUsed[i] = false;
        }
    }

    // Frees every resource no longer flagged as used
    public static final void buildBackground() {
        for (int i = 0; i < GameState.resources.length;
                i++) {
            if (!GameState.resourceUsed[i]
                    && GameState.resources[i] != null) {
                // Each unmarked resource that is still loaded is released and its flag 128
                // cleared.
                GameState.resources[i].release();
                GameState.resources[i] = null;
                clearLoadedFlag(i,
                        128);
            }
        }
        System.gc();
    }

    // Loads all resources that are marked but not yet in memory,
    // and frees the loaded ones that are no longer marked
    public static final void buildForeground() {
        int done = 0;
        for (int i = 0; i < GameState.resourceGroupStarts.length;
                i++) {
            boolean opened =
                    false;
            // Group i runs from its start to the next group's start, and the last group ends at
            // 56. Example: starts 0 and 10 give 0 to 9 and 10 to 55.
            int end = i
                    < GameState.resourceGroupStarts.length - 1
                            ? GameState.resourceGroupStarts[i + 1]
                            : 56;
            for (int j = done; j < end; j++) {
                if (GameState.resourceUsed[j]
                        && GameState.resources[j] == null) {
                    try {
                        // File "/(2 + i)" opens only when a resource in the group needs loading,
                        // and at most once per group.
                        if (!opened) {
                            loadResourceFile(
                                    2 + i);
                            opened =
                                    true;
                        }
                        byte[] data =
                                ScriptEngine.readBlock(
                                        j - GameState.resourceGroupStarts[i]);
                        GameState.resources[j] =
                                new Renderer();
                        GameState.resources[j].load(data, 0);
                    } catch (Exception re) {
                    }
                } else if (
                        !GameState.resourceUsed[j]
                                && GameState.resources[j] != null) {
                    GameState.resources[j].release();
                    GameState.resources[j] = null;
                    clearLoadedFlag(
                            j, 128);
                }
            }
            done = end;
            // The stream is closed after each group, even if it was never opened.
            flushStorage();
        }
    }

    // Sets a frame flag on the effect sprite when it is in use
    public static final void buildOverlay()
    {
        // When that slot is marked used, frame 0 of the group 2 entry 10 sprite gets frame flag 8.
        if (GameState.resourceUsed[resourceSlot(
                -1, 4)]) {
            getSprite(10, 2).setFrameFlag(0,
                    8);
        }
    }

    // Refreshes the slot-backed values of all actors
    public static final void refreshAll() {
        // Slots are cleared first, then each pooled actor and finally the player refresh theirs,
        // so the player must exist.
        ScriptEngine.clearSlots();
        for (int i = 0; i < GameState.actorCount; i++) {
            if (GameState.actorPool[i] != null) {
                GameState.actorPool[i].refreshSlots();
            }
        }
        GameState.player.refreshSlots();
    }

    // Opens a storage file by its indexed name
    public static final void loadResourceFile(int i) {
        String name = "/" + i;
        // A failed open is swallowed, and the reads that follow then fail in their own try blocks.
        try {
            ScriptEngine.openResource(name);
        } catch (Exception e) {
        }
    }

    // Closes the active storage stream
    public static final void flushStorage() {
        try {
            ScriptEngine.closeStream();
        } catch (Exception e) {
        }
    }

    // Returns the resource slot of an entry within a group
    public static final int resourceSlot(int scope,
            int subScope) {
        // Same indexing as getSprite: group ids start at 2.
        return scope
                + GameState.resourceGroupStarts[subScope - 2];
    }

    // Removes a specific flag from a resource slot
    public static final void clearLoadedFlag(int slot,
            int flag) {
        GameState.resourceFlags[slot] &= ~flag;
    }

    // Loads a language-dependent text bank
    static final void loadLevelMap(int i) {
        // Banks 2 and up come from the current language's file.
        int slot = 2 + i;
        GameState.textBanks[slot] = readChunkTable(slot,
                GameState.language);
    }

    // Loads the first two text banks
    static final void loadMenuAssets() {
        if (GameState.textBanks == null) {
            // Room for 10 banks; banks 0 and 1 load here.
            GameState.textBanks = new byte[10][][];
        }
        for (int i = 0; i < 2; i++) {
            GameState.textBanks[i] =
                    readChunkTable(i, GameState.language);
        }
    }

    // Parses an offset-packed binary table into row byte arrays
    static final byte[][] readChunkTable(int i, int j) {
        byte[][] table = null;
        try {
            // The language picks the file and i picks the block within it.
            loadResourceFile(
                    GameState.languageFiles[j]);
            int k;
            byte[] src = ScriptEngine
                    .readBlock(i);
            int offset = 0;
            // Layout: a 32-bit little-endian row count, then each row's end offset as a running
            // total, then the row bytes. Example: end offsets 5 and 12 give rows of 5 and 7 bytes.
            int rows =
                    src[offset++] & 0xFF
                            | (src[offset++]
                                    & 0xFF) << 8
                            | (src[offset++]
                                    & 0xFF) << 16
                            | (src[offset++]
                                    & 0xFF) << 24;
            table = new byte[rows][];
            k = 0;
            for (int row = 0; row < rows;
                    row++) {
                int end = src[offset++]
                        & 0xFF
                        | (src[offset++]
                                & 0xFF) << 8
                        | (src[offset++]
                                & 0xFF) << 16
                        | (src[offset++]
                                & 0xFF) << 24;
                table[row] = new byte[end - k];
                k = end;
            }
            for (int row = 0; row < rows;
                    row++) {
                System.arraycopy(src, offset,
                        table[row], 0,
                        table[row].length);
                offset += table[row].length;
            }
            // Any exception is swallowed and the table is returned as it stands, possibly null.
            flushStorage();
        } catch (Exception e) {
        }
        return table;
    }

    // Returns an entry of a text bank; the high 16 bits select the bank
    static final byte[] getAsset(int id) {
        // The high 16 bits pick the bank and the low 16 the entry. Banks 2 and up are mapped
        // through bankOffsets. Example: 65541 = 0x10005 is bank 1, entry 5. A missing bank or
        // entry gives null.
        int i = id >> 16 & 0xFFFF;
        int j = id >> 0 & 0xFFFF;
        if (i >= 2) {
            i = TextBankMap.bankOffsets[i - 2]
                    + 2;
        }
        try {
            return GameState.textBanks[i][j];
        } catch (Exception e) {
        }
        return null;
    }

    // Splits the event script into per-item bytecode blocks
    public static final void loadCollision(byte[] data) {
        GameState.scriptCursor = 0;
        GameState.scriptEvent = -1;
        int cursor = 0;
        cursor++;
        // Layout: a count byte, then for each event a 2-byte id, an item-count byte and two
        // skipped bytes. Each item has a type byte, a skipped byte, an actor word for type 2, a
        // 2-byte line count, and lines of two bytes, an op count and ops.
        short eventCount = (short) data[0];
        GameState.frameData = new byte[eventCount][][];
        GameState.frameIds = new short[eventCount];
        GameState.frameOffsets = new int[eventCount][];
        GameState.frameActors = new int[eventCount][];
        for (int i = 0; i < eventCount; i++) {
            GameState.frameIds[i] = (short) ((data[cursor] & 0xFF)
                    + ((data[cursor + 1] & 0xFF) << 8));
            cursor += 2;
            byte itemCount = data[cursor++];
            cursor += 2;
            GameState.frameData[i] = new byte[itemCount][];
            GameState.frameOffsets[i] = new int[itemCount];
            GameState.frameActors[i] = new int[itemCount];
            for (int j = 0; j < itemCount; j++) {
                int start = cursor;
                byte type = data[cursor++];
                cursor++;
                switch (type) {
                case 2: {
                    int param = (data[cursor] & 0xFF)
                            + ((data[cursor + 1] & 0xFF) << 8);
                    GameState.frameActors[i][j] = param;
                    cursor += 2;
                    break;
                }
                default:
                    break;
                }
                short lineCount = (short) ((data[cursor] & 0xFF)
                        + ((data[cursor + 1] & 0xFF) << 8));
                cursor += 2;
                int body = cursor;
                // Skip over the body to find the block length
                for (int line = 0; line < lineCount; line++) {
                    cursor += 2;
                    byte opCount = data[cursor++];
                    for (int k = 0; k < opCount; k++) {
                        byte opcode = data[cursor++];
                        // Opcodes of 100 and up take their operand lengths from ScriptEngine.
                        // Lower ones use the fixed sizes below, and unknown ones take none.
                        if (opcode >= 100) {
                            cursor += ScriptEngine.operandLength(opcode);
                        } else {
                            switch (opcode) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                cursor += 2;
                                cursor += 2;
                                break;
                            case 13:
                                cursor++;
                                cursor += 2;
                                cursor += 2;
                                break;
                            case 22:
                            case 32:
                            case 42:
                                cursor++;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                cursor += 4;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                // Operands of 4, 6 and 8 bytes for opcodes 34, 35 and 36, since
                                // the shift binds after the +1.
                                cursor += ((opcode - 34) % 3 + 1 << 1) + 2;
                                break;
                            case 37:
                            case 38:
                            case 39:
                                // Operands of 2, 4 and 6 bytes for opcodes 37, 38 and 39.
                                cursor += (opcode - 34) % 3 + 1 << 1;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                int length = cursor - start;
                // Each item is copied with two extra bytes that hold its body offset, stored
                // little-endian.
                GameState.frameData[i][j] = new byte[length + 2];
                GameState.frameOffsets[i][j] = body - start;
                System.arraycopy(data, start,
                        GameState.frameData[i][j], 0, length);
                // The body offset is appended after the block
                GameState.frameData[i][j][length] = (byte) (
                        GameState.frameOffsets[i][j] & 0xFF);
                GameState.frameData[i][j][length
                        + 1] = (byte) (GameState.frameOffsets[i][j] >> 8
                                & 0xFF);
            }
        }
        // One timer per event, then the script engine is reset to use the new data.
        GameState.frameTimers = new short[eventCount];
        ScriptEngine.reset();
    }

}
