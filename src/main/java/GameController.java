/*
 * Runs the game's screen flow and its loading pipeline on shared static state kept in GameState.
 * Screens are changed with setScreen, pushScreen and popScreen, which send numbered events (0
 * tick, 1 paint, 2 entry, 3 exit) through switchScreen to per-screen handlers; menu screens are
 * configured by openScreen and drawn by paintMenu. Loads are built as command queues by
 * queueStartupLoad, queueMenuLoad and queueLevelLoad, and screen 9 then drains the queue, its last
 * command switching to the next screen, so a queue must be filled before setScreen(9). Other
 * helpers parse level block data, spawn and recycle pooled actors from sector records by camera
 * visibility, move the camera and tally the results screen.
 */
import javax.microedition.lcdui.Graphics;

final class GameController {
   /**
    * Takes a snapshot of free heap, requests a collection, then yields up to ten times so the
    * collector can run. It returns early on the first check that finds free memory below the
    * snapshot, otherwise after the tenth yield. It is called after large references are dropped
    * (resetLevelState, restartLevel, releaseUnusedSprites) so the space is given back before the
    * next load.
    */
   public static final void reclaimMemory() {
      long freeBefore = Runtime.getRuntime().freeMemory();
      System.gc();

      for(int attempt = 0; attempt < 10; ++attempt) {
         Thread.yield();
         if (Runtime.getRuntime().freeMemory() < freeBefore) {
            return;
         }
      }

   }

   /**
    * Appends one command at commandCount; handleLoading later runs the commands in this order, one
    * per tick. The type is stored as a byte, which holds every type used here (0 to 27). No
    * capacity check is made, so the queue arrays must hold the longest sequence queueLevelLoad
    * builds; the queue is emptied only when the loading screen exits (event 3 sets commandCount to
    * 0).
    */
   static final void enqueueCommand(int type, int arg) {
      GameState.commandTypes[GameState.commandCount] = (byte)type;
      GameState.commandArgs[GameState.commandCount] = arg;
      ++GameState.commandCount;
   }

   /**
    * True only when flag bit 512 is set and exactly one command is left, the one at commandIndex.
    * Example: with 20 commands queued it turns true once commandIndex reaches 19. handleLoading
    * uses it to hold that last command, the final setScreen, until a key is held, and to draw the
    * blinking prompt in place of the progress display.
    */
   static final boolean isAtQueueEnd() {
      if ((GameState.flags & 512) != 0 && GameState.commandIndex + 1 == GameState.commandCount) {
         return true;
      } else {
         return false;
      }
   }

   // Loading screen: event 0 runs one queued load command per tick.
   static final void handleLoading(int event) {
      if (event == 0) {
         // running is cleared on entry (event 2) and set by the first paint (event 1), so no
         // command runs before the loading screen has been drawn once.
         if (!GameState.running) {
            return;
         }

         // A collection is requested only before the first command of a queue.
         if (GameState.commandIndex == 0) {
            System.gc();
         }

         byte type = GameState.commandTypes[GameState.commandIndex];
         int arg = GameState.commandArgs[GameState.commandIndex];
         // Bit 2 of redrawFlags asks the next paint to refresh the bottom strip, where the
         // progress bar or actor animation is drawn.
         GameState.redrawFlags |= 2;
         if ((GameState.flags & 65536) != 0) {
            // scrollPos is fixed point with 8 fractional bits. scrollStep is set on entry to the
            // actor animation's frame length shifted left 8 and divided by commandCount, so the
            // animation plays through once across the whole queue. The loop ticks the actor once
            // per whole unit crossed: a 10-frame animation and 20 commands give a step of 128, so
            // the actor ticks on every second command.
            int before = GameState.scrollPos >> 8;
            GameState.scrollPos += GameState.scrollStep;

            for(int steps = (GameState.scrollPos >> 8) - before; steps > 0; --steps) {
               GameState.mainActor.tick();
            }

            // hasScroll is set on entry only for queues with flag 256; the intro entities spawned
            // then are run through resetAllEntities each tick.
            if (GameState.hasScroll) {
               EntityManager.resetAllEntities();
            }
         }

         // Holding the last command keeps the loading screen up, with its blinking prompt, until a
         // key is held; without flag 512 the queue runs straight through.
         if (isAtQueueEnd() && !ScriptEngine.anyKeyHeld()) {
            return;
         }

         // Any exception from a command is swallowed, so a failing step is skipped and the queue
         // still moves on to the next command.
         try {
            switch(type) {
            case 0:
               GameLogic.initDisplay();
               break;
            case 1:
               GameLogic.loadResourceFile(arg);
               break;
            case 2:
               GameState.sprites[0].visible = false;
               GameState.sprites[0].reset();
               GameState.sprites[0].setColors(8, 0, -1, -1);
               break;
            case 3:
               // The argument carries the sprite slot in its top byte and the mode in the next
               // byte; the slot must already hold a sprite, for example from a type 16 command,
               // and have tileData and spriteInfo entries.
               setTileFlagsAt(arg >> 24, arg >> 16 & 255);
               break;
            case 4:
               GameLogic.loadMenuData();
               break;
            case 5:
               GameLogic.loadLevelTiles();
               break;
            case 6:
               // levelStart records the elapsed counter here; initActorPool then marks the pool
               // empty, creating its 30 actors only the first time.
               GameState.levelStart = (int)GameState.elapsed;
               initActorPool();
               break;
            case 7:
               GameLogic.loadLevelMap(GameState.currentLevel);
               break;
            case 8: {
               // Level start. resetGameState leaves the camera at 0 with bounds over the whole
               // map, and the updateCamera(false) that follows snaps the centre straight onto the
               // player instead of easing toward it; scripts, HUD, entities and level contents are
               // set up after that.
               resetGameState();
               GameState.levelTicks = 0;
               ScriptEngine.reset();
               updateCamera(false);
               ScriptEngine.startLevel();
               GameLogic.resetStatus(-1, -1);
               GameState.gaugeValue = 110;
               GameState.gaugeDelta = 0;
               GameLogic.setPanelTarget(0); // bars closed by a lost last life open for the new try
               GameLogic.initDisplay();
               GameState.needsRedraw = true;
               GameLogic.initHud();
               EntityManager.initialize();
               GameLogic.prepareLevel();
               Actor.spawnCounter = 0;
               EntityManager.loadLevelEntities();
               GameLogic.getSprite(1, 2).setFrameState(0, 7);
               EntityManager.startAll();
               break;
            }
            case 9:
               // levelScript is held only for the two parses and dropped right after.
               // Entry 0 holds the actor template table the parses read.
               Actor.loadTemplates(ScriptEngine.readBlock(0));
               GameState.levelScript = ScriptEngine.readBlock(12);
               GameLogic.parseObjects();
               GameLogic.parseTriggers();
               GameState.levelScript = null;
               break;
            case 10:
               GameLogic.loadCollision(ScriptEngine.readBlock(13));
               break;
            case 11: {
               byte[] data;
               // Block 14 is optional: when readBlock returns null the block arrays stay as they
               // were, and restartLevel nulls them before every level load queued here.
               if ((data = ScriptEngine.readBlock(14)) != null) {
                  parseLevelData(data);
               }
               break;
            }
            case 12:
               ScriptEngine.loadSounds(arg);
               break;
            case 13:
               GameLogic.buildBackground();
               GameLogic.buildForeground();
               GameLogic.buildOverlay();
               GameLogic.buildParallax();
               break;
            case 14:
               loadResources();
               break;
            case 15:
               ScriptEngine.loadLevelScript(GameState.currentLevel);
               break;
            case 16: {
               // The argument is packed by queueLevelLoad as slot << 24 | mode << 16 | spriteId; a
               // slot that already holds a sprite is left as it is.
               int slot = arg >> 24;
               int spriteId = arg & 65535;
               int mode = arg >> 16 & 255;
               if (GameState.loadedSprites[slot] == null) {
                  loadSprite(spriteId, slot, mode);
               }
               break;
            }
            case 17:
               ScriptEngine.loadSettings();
               break;
            case 19:
               // Stops the current sound, forgets any sound waiting in pendingSound and starts
               // sound 0.
               ScriptEngine.stopCurrent(-1);
               GameState.pendingSound = -1;
               ScriptEngine.playSound(0);
               break;
            case 20:
               popScreen();
               break;
            case 21:
               // Rebuilds the frame cache so sprites loaded by earlier commands are included.
               drawTileLayer();
               break;
            case 22:
               // Drops sprites not marked as retained and rebuilds the cache; queueLevelLoad puts
               // this command first so memory is freed before the level's own data is read.
               releaseUnusedSprites();
               break;
            case 24:
               ScriptEngine.loadScreenAssets(24);
               break;
            case 25:
               GameLogic.loadMenuAssets();
               break;
            case 26:
               // Type 26 ends every queue built here. setScreen runs this screen's exit event
               // (which empties the queue) and the next screen's entry from inside this call;
               // control then returns here to bump commandIndex, which the next loading entry
               // resets to 0.
               setScreen(arg);
               break;
            case 27:
               GameLogic.flushStorage();
               break;
            default:
               break;
            }
         } catch (Exception e) {
         }

         // commandIndex advances even when the command threw, keeping the pace of one command per
         // tick.
         ++GameState.commandIndex;
         if (isAtQueueEnd()) {
            // Reaching the held last command asks for a full repaint, both bits, so the prompt
            // replaces the progress display.
            GameState.redrawFlags = 3;
            return;
         }
      } else {
         if (event == 1) {
            GameState.running = true;
            GameState.screen.setClip(0, 0, 176, 220);
            // redrawFlags choose what is cleared: bit 1 the top 172 rows and bit 2 the bottom 48,
            // 220 rows in all.
            if ((GameState.flags & 1) != 0) {
               if ((GameState.redrawFlags & 1) != 0) {
                  fillRect(0, 0, 0, 176, 172);
               }

               if ((GameState.redrawFlags & 2) != 0) {
                  fillRect(0, 0, 172, 176, 48);
               }
            } else if ((GameState.flags & 2) != 0) {
               GameLogic.fillGradientRect(GameState.screen, 0, 0, 176, 220, -16777216, -16777216, false, false);
            }

            GameState.screen.setClip(0, 0, 176, 220);
            // The level title bar is drawn only for queues with flag 256 and only on a full
            // repaint. The two setTextArg calls fill arguments 0 and 1 of text asset 26 with
            // level-indexed text ids before it is drawn.
            if ((GameState.flags & 256) != 0 && (GameState.redrawFlags & 1) != 0) {
               int lv = GameState.currentLevel;
               fillRectWithBorder(0, 0, 176, 24, -13148160, -4466345);
               Renderer.setTextArg(65554 + lv, 0);
               Renderer.setTextArg(65565 + LevelTable.titleOffsets[lv], 1);
               GameState.sprites[0].setColorIndex(4);
               GameState.sprites[0].drawTextWithColor(GameState.screen, GameLogic.getAsset(26), 88, 12, 16777219, 176, 0, -1);
               // Intro texts are drawn from the same entry that spawnIntroEntities chose on entry.
               if (GameState.hasScroll) {
                  drawIntroTexts();
               }
            }

            if ((GameState.redrawFlags & 2) != 0) {
               // The bottom strip shows one of three things: the blinking prompt while the last
               // command is held, the main actor with a labelled box for flag 65536, or a progress
               // bar for any flags value other than 4, so queueMenuLoad's value 4 shows none of
               // them.
               if (isAtQueueEnd()) {
                  drawBlinkingSprite(6, 88, 200, 3, 0, 0, 3);
               } else if ((GameState.flags & 65536) != 0) {
                  GameState.mainActor.paint(false);
                  ScriptEngine.drawSprite(GameState.mainActor.sprite, 1, 0);
                  // ScriptEngine.drawSprite results land in scoreBox, so each value is read before
                  // the next call overwrites it.
                  int partHeight = GameState.scoreBox[3];
                  ScriptEngine.drawSprite(GameState.mainActor.sprite, 0, 0);
                  // hudX puts the box 5 pixels right of the actor plus the width of sprite part 0;
                  // hudY puts the bottom of part 2 at y 217, and part 1 is stacked directly above
                  // it by part 1's own height.
                  int hudX = GameState.mainActor.x + GameState.scoreBox[2] + 5;
                  ScriptEngine.drawSprite(GameState.mainActor.sprite, 2, 0);
                  int hudY = 217 - GameState.scoreBox[3];
                  GameState.mainActor.sprite.drawFrame(GameState.screen, 1, 0, hudX, hudY - partHeight, 0, 0, 0);
                  GameState.mainActor.sprite.drawFrame(GameState.screen, 2, 0, hudX, hudY, 0, 0, 0);
                  // The label is drawn at the middle of part 2 and wrapped to part 2's width less
                  // 10.
                  int textX = hudX + (GameState.scoreBox[2] >> 1);
                  int textY = hudY + (GameState.scoreBox[3] >> 1);
                  GameState.sprites[0].setColorIndex(6);
                  GameState.sprites[0].drawTextWithColor(GameState.screen, GameLogic.getAsset(65625), textX, textY, 16777219, GameState.scoreBox[2] - 10, 0, -1);
               } else if (GameState.flags != 4) {
                  // The maximum is commandCount - 1, so the bar is full once the last command is
                  // reached.
                  drawProgressBar(28, 212, 120, 3, GameState.commandCount - 1, GameState.commandIndex, 16711680, 16777215);
               }
            }

            // Bits are cleared after painting so later paints redraw only what the next commands
            // flag.
            GameState.redrawFlags = 0;
            return;
         }

         if (event == 2) {
            // Entry: running stays false until the first paint, and commandIndex goes back to the
            // start of the queue filled before setScreen(9).
            GameState.running = false;
            GameState.screenBuffer = null;
            EntityManager.releaseAllEntities();
            GameState.commandIndex = 0;
            if ((GameState.flags & 65536) != 0) {
               try {
                  // The actor sprite is read from resource file /1, entry 3, and the cache rebuilt
                  // so it can be drawn.
                  ScriptEngine.openResource("/1");
                  GameState.mainActor.sprite = GameLogic.loadSpriteResource(3, true, false, 0);
                  ScriptEngine.closeStream();
                  drawTileLayer();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               GameState.mainActor.setAnimation(0);
               GameState.mainActor.setPosition(5, 225);
               int frameLength;
               // The queue must already be filled here, since commandCount is the divisor of the
               // per-command step that event 0 adds to scrollPos.
               GameState.scrollStep = ((frameLength = GameState.mainActor.sprite.getFrameLength(GameState.mainActor.animation)) << 8) / GameState.commandCount;
               GameState.scrollPos = 0;
            }

            // loadStart takes the absolute value of the elapsed counter cast to int.
            GameState.loadStart = (int)GameState.elapsed;
            GameState.loadStart = Math.abs(GameState.loadStart);
            GameState.redrawFlags = 3;
            GameState.hasScroll = false;
            // Flag 256 turns on the intro: entities are spawned now and drawn along with the intro
            // texts on each full paint.
            if ((GameState.flags & 256) != 0) {
               GameState.hasScroll = true;
               spawnIntroEntities();
               return;
            }
         } else {
            if (event == 3) {
               // Exit: commandCount 0 empties the queue so the next queue call fills it from slot
               // 0.
               EntityManager.releaseAllEntities();
               GameState.commandCount = 0;
               if ((GameState.flags & 65536) != 0) {
                  GameState.mainActor.release();
               }

               GameState.redrawFlags = 0;
               return;
            }

            if (event == 5) {
               // Event 5: queues with flag 4 gain flag 1, so later paints clear the regions chosen
               // by redrawFlags, and a full repaint is requested.
               if ((GameState.flags & 4) != 0) {
                  GameState.flags |= 1;
               }

               GameState.redrawFlags = 3;
            }
         }
      }

   }

   /**
    * Loads the stage's sprite set for stageIndex, each sprite only if it is not loaded yet; -1 in
    * stageSprites2 or stageSprites3 means the stage has no such sprite. The cache rebuild at the
    * end takes in whatever was loaded.
    */
   static final void loadResources() {
      if (GameState.mainSprite == null) {
         GameState.mainSprite = GameLogic.loadSpriteResource(GameState.stageSprites1[GameState.stageIndex], true, false, 0);
      }

      if (GameState.stageSprites2[GameState.stageIndex] != -1 && GameState.fgSprite == null) {
         GameState.fgSprite = GameLogic.loadSpriteResource(GameState.stageSprites2[GameState.stageIndex], true, false, 0);
      }

      if (GameState.stageSprites3[GameState.stageIndex] != -1 && GameState.overlaySprite == null) {
         GameState.overlaySprite = GameLogic.loadSpriteResource(GameState.stageSprites3[GameState.stageIndex], true, false, 0);
      }

      if (GameState.hudSprite == null) {
         GameState.hudSprite = GameLogic.loadSpriteResource(12, false, true, 0);
      }

      drawTileLayer();
   }

   /**
    * Draws text asset textId with sprites[font] during the first half of each 2 * period cycle of
    * screenTime. With period 6 it shows on screenTime 0 to 5, hides on 6 to 11 and shows again
    * from 12; screenTime restarts at 0 on every screen change.
    */
   static final void drawBlinkingSprite(int period, int x, int y, int anchor, int textId, int font, int color) {
      int phase;
      if ((phase = GameState.screenTime % (period << 1)) < period) {
         GameState.sprites[font].setColorIndex(color);
         GameState.sprites[font].drawText(GameState.screen, GameLogic.getAsset(textId), x, y, anchor);
      }

   }

   /**
    * The value is clamped into 0..max before use. The fill width uses fixed point with 8
    * fractional bits: width 120, max 19 and value 10 give 30720 / 19 = 1616, times 10 is 16160,
    * shifted right 8 is 63 pixels.
    */
   static final void drawProgressBar(int x, int y, int width, int height, int max, int value, int fillColor, int borderColor) {
      if (value > max) {
         value = max;
      } else if (value < 0) {
         value = 0;
      }

      int filled;
      int fillW = (filled = (width << 8) / max * value) >> 8;
      // The clip is two pixels larger than the bar so the outline's right and bottom edges, which
      // drawRoundRect puts at x + width and y + height, are kept; the fill starts one pixel in
      // from the left.
      GameState.screen.setClip(x, y, width + 2, height + 2);
      GameState.screen.setColor(fillColor);
      GameState.screen.fillRoundRect(x + 1, y, fillW, height, 2, 2);
      GameState.screen.setColor(borderColor);
      GameState.screen.drawRoundRect(x, y, width, height, 2, 2);
   }

   /**
    * Linear blend per RGB channel: each channel moves from its value in from toward its value in
    * to by step / total, with the difference shifted left 12 to keep precision through the
    * division. Example for one channel from 64 to 192 at step 125 of 250: 128 << 12 = 524288,
    * times 125 over 250 is 262144, shifted back is 64, giving 128. The top byte of from is ignored
    * and the result carries no alpha.
    */
   static final int blendColor(int from, int to, int step, int total) {
      int r = from >> 16 & 255;
      int g = from >> 8 & 255;
      int b = from & 255;
      return r + (((to >> 16 & 255) - r << 12) * step / total >> 12) << 16 | g + (((to >> 8 & 255) - g << 12) * step / total >> 12) << 8 | b + (((to & 255) - b << 12) * step / total >> 12);
   }

   /**
    * Draws a bar inside a filled background with a 2-pixel inset. The colour table is built on
    * each call, so pulsing never builds up. The bar width uses the same 8-bit fixed point as
    * drawProgressBar on the inset width: width 50, max 10 and value 4 give inner width 46, 11776 /
    * 10 = 1177, times 4 is 4708, so 18 pixels.
    */
   static final void drawHealthBar(int x, int y, int width, int height, int max, int value) {
      int[] colors = new int[]{0, 13916676, 16564740, 16580108, 5526108, 5526108, 7632484};
      // At 3 or less, entries 2 and 3 pulse toward a fixed colour. pulse is a triangle wave over
      // each 500 ms: 0 at the start, 250 at 250 ms and back down toward 0 at 500; 375 ms gives
      // 125, a half-way blend.
      if (value <= 3) {
         int pulse;
         if ((pulse = (int)(System.currentTimeMillis() % 500L)) > 250) {
            pulse = 500 - pulse;
         }

         for(int k = 2; k <= 3; ++k) {
            colors[k] = blendColor(colors[k], 16711680, pulse, 250);
         }
      }

      // The clip is one pixel larger than the box, and the background fill covers the whole box
      // before the inset is applied.
      GameState.screen.setClip(x, y, width + 1, height + 1);
      GameState.screen.setColor(colors[0]);
      GameState.screen.fillRect(x, y, width, height);
      x += 2;
      y += 2;
      width -= 4;
      height -= 4;
      if (value < 0) {
         value = 0;
      }

      int filled;
      int barW = (filled = (width << 8) / max * value) >> 8;
      // Layered fill: entry 1 over the whole bar plus one pixel, entry 2 over its inset body, and
      // entry 3 as a one-pixel line along the top of the body.
      GameState.screen.setColor(colors[1]);
      GameState.screen.fillRect(x, y, barW + 1, height);
      GameState.screen.setColor(colors[2]);
      GameState.screen.fillRect(x + 1, y + 1, barW - 1 + 1, height - 2);
      GameState.screen.setColor(colors[3]);
      GameState.screen.fillRect(x + 1, y + 1, barW - 1 + 1, 1);
      int edgeX = x + barW;
      int restW = width - barW;
      // When the bar is not full, a 2-pixel divider in entry 4 straddles its end, and the rest of
      // the track is drawn with entry 5 on its top two rows and entry 6 below.
      if (max != value) {
         --edgeX;
         ++restW;
         GameState.screen.setColor(colors[4]);
         GameState.screen.fillRect(edgeX, y, 2, height);
         edgeX += 2;
         restW -= 2;
         GameState.screen.setColor(colors[5]);
         GameState.screen.fillRect(edgeX, y, restW, 2);
         y += 2;
         height -= 2;
         GameState.screen.setColor(colors[6]);
         GameState.screen.fillRect(edgeX, y, restW, height);
      }

   }

   /**
    * Picks the intro entry: the level's own id, or, when levelIntroIds holds -1, the next id from
    * introPool, advancing introIndex and wrapping to 0 after the last. Each record in
    * introEntities[entry] is 5 ints, two that select the sprite through GameLogic.getSprite and
    * three handed on to createEntityWithGroup; each entity is created with group argument 1, the
    * group that drawIntroTexts draws.
    */
   static final void spawnIntroEntities() {
      int entry;
      if (GameState.levelIntroIds[GameState.currentLevel] == -1) {
         if (++GameState.introIndex >= GameState.introPool.length) {
            GameState.introIndex = 0;
         }

         entry = GameState.introPool[GameState.introIndex];
      } else {
         entry = GameState.levelIntroIds[GameState.currentLevel];
      }

      int[] spawns;
      int length = (spawns = GameState.introEntities[entry]).length;

      for(int i = 0; i < length; i += 5) {
         EntityManager.createEntityWithGroup(GameLogic.getSprite(spawns[i + 0], spawns[i + 1]), spawns[i + 2], spawns[i + 3], spawns[i + 4], 1, 131072);
      }

   }

   /**
    * Chooses the entry by the same rule as spawnIntroEntities but without advancing introIndex, so
    * the texts match the entities spawned on entry. Each text record is 3 ints, a text asset id, x
    * and y, drawn in colour 4 and wrapped at 156 pixels.
    */
   static final void drawIntroTexts() {
      EntityManager.drawGroup(1);
      int entry = GameState.levelIntroIds[GameState.currentLevel] == -1 ? GameState.introPool[GameState.introIndex] : GameState.levelIntroIds[GameState.currentLevel];
      int[] texts;
      int length = (texts = GameState.introTexts[entry]).length;

      for(int i = 0; i < length; i += 3) {
         GameState.sprites[0].setColorIndex(4);
         GameState.sprites[0].drawTextWithColor(GameState.screen, GameLogic.getAsset(texts[i + 0]), texts[i + 1], texts[i + 2], 16777219, 156, 0, -1);
      }

   }

   /**
    * Rebuilds frame cache 0 from scratch: beginCache(0, true) opens it, each loaded sprite has its
    * frames cached, and endCache(0, 80) closes it. The 56 shared resource slots, the font sprites
    * and the named sprites are visited; null ones are skipped, but mainActor itself must exist. A
    * sprite loaded later is not in the cache until this runs again, which is why loads in this
    * class are followed by a call to it.
    */
   static final void drawTileLayer() {
      Renderer.beginCache(0, true);

      for(int i = 0; i < 56; ++i) {
         prepareSprite(GameState.resources[i]);
      }

      if (GameState.sprites != null) {
         for(int i = 0; i < GameState.sprites.length; ++i) {
            prepareSprite(GameState.sprites[i]);
         }
      }

      prepareSprite(GameState.hudSprite);
      prepareSprite(GameState.effectSprite);
      prepareSprite(GameState.itemSprite);
      prepareSprite(GameState.mainActor.sprite);
      prepareSprite(GameState.mainSprite);
      prepareSprite(GameState.fgSprite);
      prepareSprite(GameState.overlaySprite);
      Renderer.endCache(0, 80);
   }

   /**
    * Skips absent sprites and sprites with no image data; only those with images have their frames
    * cached.
    */
   static final void prepareSprite(Renderer sprite) {
      if (sprite == null) {
         return;
      }

      if (sprite.images == null) {
         return;
      }

      sprite.cacheFrames(0);
   }

   static final void releaseUnusedSprites() {
      // Only entries marked in resourceUsed survive. A level load clears the marks once it has
      // loaded, so the common sprites, which every loading screen draws with, are marked again
      // here. The cache is emptied and memory reclaimed before drawTileLayer rebuilds it.
      registerCommonSprites();
      // resources and resourceUsed share indices, and only the first 56 entries are checked, the
      // same slots drawTileLayer visits.
      for(int i = 0; i < 56; ++i) {
         if (!GameState.resourceUsed[i]) {
            GameState.resources[i] = null;
         }
      }

      Renderer.beginCache(0, true);
      reclaimMemory();
      drawTileLayer();
   }

   /**
    * Marks eight shared sprites as retained so releaseUnusedSprites keeps them; it runs at
    * startup, before each level load and inside releaseUnusedSprites.
    */
   static final void registerCommonSprites() {
      GameLogic.retainSprite(0, 2);
      GameLogic.retainSprite(0, 3);
      GameLogic.retainSprite(1, 2);
      GameLogic.retainSprite(11, 2);
      GameLogic.retainSprite(2, 2);
      GameLogic.retainSprite(13, 2);
      GameLogic.retainSprite(12, 2);
      GameLogic.retainSprite(2, 5);
      // The defaults are copied only once, so later changes to resourceUsed last from then
      // on.
      if (GameState.resourceUsed == null) {
         GameState.resourceUsed = new boolean[GameState.defaultPersistent.length];
         System.arraycopy(GameState.defaultPersistent, 0, GameState.resourceUsed, 0, GameState.defaultPersistent.length);
      }

   }

   /**
    * Flags 131076 are 131072 plus 4 and have none of the bits 1, 256, 512 or 65536 that
    * handleLoading tests, so loading shows only the progress bar and runs straight through. If the
    * main sprite is absent its load is queued with a sound stop and a final switch to screen 6;
    * otherwise screen 6 opens at once.
    */
   static final void startLevel() {
      GameState.flags = 131076;
      if (queueMainSpriteLoad()) {
         enqueueCommand(19, -1);
         enqueueCommand(26, 6);
         setScreen(9);
      } else {
         setScreen(6);
      }
   }

   /**
    * Queues the main sprite's load only when it is absent and reports whether it did. The four
    * commands read resource file 1, load the stage sprites (type 14), flush storage and load sound
    * segment 8192, the segment setupLevelBlock unloads along with the main sprite.
    */
   static final boolean queueMainSpriteLoad() {
      if (GameState.mainSprite == null) {
         enqueueCommand(1, 1);
         enqueueCommand(14, -1);
         enqueueCommand(27, -1);
         enqueueCommand(12, 8192);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds the queue that runs after the splash animation: screen assets, sound segment 4096,
    * display setup, layer building, the actor pool, the main sprite when needed and finally screen
    * 4. nextAction 5 is set now; openScreen reads nextAction as the title text id for menu type 4.
    */
   static final void queueStartupLoad() {
      registerCommonSprites();
      GameState.flags = 131076;
      enqueueCommand(24, -1);
      enqueueCommand(12, 4096);
      enqueueCommand(0, -1);
      enqueueCommand(13, -1);
      enqueueCommand(6, -1);
      queueMainSpriteLoad();
      GameState.nextAction = 5;
      enqueueCommand(26, 4);
   }

   /**
    * Flags are exactly 4, so handleLoading draws no progress bar or actor. The queue loads menu
    * assets and data, builds layers, loads settings and ends on screen 2; the retainSprite call
    * takes effect immediately, while the rest waits for the loading screen.
    */
   static final void queueMenuLoad() {
      GameState.flags = 4;
      enqueueCommand(25, -1);
      enqueueCommand(4, -1);
      GameLogic.retainSprite(0, 2);
      enqueueCommand(13, -1);
      enqueueCommand(17, -1);
      enqueueCommand(26, 2);
   }

   /**
    * Queues a full level load. Flags 66305 are 65536 + 512 + 256 + 1: the actor animation in the
    * bottom strip, the last command held for a key, the title and intro on full repaints, and
    * region clearing while painting. Unretained sprites are released first, then the level file (7
    * + level), block data, script, templates and objects, collision and file 26 are read, before
    * sounds, layers, the cache, map, tiles and level start; the final command opens screen 10.
    */
   static final void queueLevelLoad(int level) {
      Renderer special;
      // Both sprite adjustments happen before System.gc, so whatever they let go can be collected
      // before the load begins.
      if (ScriptEngine.isSpecialLevel(level) && (special = GameLogic.getSprite(0, 3)) != null) {
         special.reset();
      }

      Renderer effect;
      if ((effect = GameLogic.getSprite(10, 2)) != null) {
         effect.unloadFrames(15, -1);
      }

      System.gc();
      // The effect sprite and sprite (14, 2) are retained along with the common set, so the type
      // 22 command at the head of the queue keeps them.
      registerCommonSprites();
      GameLogic.retainSprite(10, 2);
      GameLogic.retainSprite(14, 2);
      GameState.flags = 66305;
      enqueueCommand(22, -1);
      enqueueCommand(1, 7 + level);
      enqueueCommand(11, -1);
      enqueueCommand(15, -1);
      enqueueCommand(9, -1);
      enqueueCommand(10, -1);
      enqueueCommand(27, -1);
      enqueueCommand(1, 26);
      // levelSpriteTable holds 4 values per level, a spriteId and mode pair for each of the two
      // slots; a negative id leaves that slot out. Example: slot 1, mode 3 and sprite 300 pack to
      // 1 << 24 | 3 << 16 | 300 = 16974124, which handleLoading case 16 unpacks.
      int tableIndex = level * 4;

      for(int slot = 0; slot < 2; ++slot) {
         int spriteId = GameState.levelSpriteTable[tableIndex + 0];
         int mode = GameState.levelSpriteTable[tableIndex + 1];
         tableIndex += 2;
         if (spriteId >= 0) {
            enqueueCommand(16, slot << 24 | (mode & 255) << 16 | spriteId & 65535);
         }
      }

      enqueueCommand(27, -1);
      // bitFor(level) selects the level's sound segment; restartLevel unloads the same bit.
      enqueueCommand(12, ScriptEngine.bitFor(level));
      enqueueCommand(13, -1);
      enqueueCommand(21, -1);
      enqueueCommand(7, -1);
      enqueueCommand(5, -1);
      enqueueCommand(8, -1);
      // openScreen ignores negative types, so restoring this value later, for example through
      // popScreen, sets up no menu.
      GameState.menuType = -1;
      enqueueCommand(26, 10);
   }

   /**
    * Reads a big-endian unsigned 16-bit value: bytes 1 and 44 give 256 + 44 = 300.
    */
   static final int readShort(byte[] data, int i) {
      return ((data[i] & 255) << 8) + (data[i + 1] & 255);
   }

   /**
    * Reads one byte as 0..255 instead of Java's signed -128..127.
    */
   static final int readByte(byte[] data, int i) {
      return data[i] & 255;
   }

   /**
    * Drops every array parseLevelData fills, so a later level starts without the old blocks.
    */
   static final void clearLevelData() {
      GameState.blockStates = null;
      GameState.blockRects = null;
      GameState.levelSizes = null;
      GameState.levelTiles = null;
      GameState.blockOpenTiles = null;
      GameState.blockClosedTiles = null;
   }

   /**
    * Parses block data: one count byte, then per block six bytes of rectangle (x and y as 16-bit
    * tile coordinates, width and height as bytes), two bytes of grid size, and width * height
    * big-endian 16-bit tiles in row order. Data shorter than its counts describe throws out of
    * here, and handleLoading swallows the exception.
    */
   static final void parseLevelData(byte[] data) throws Exception {
      int i = 0;
      ++i;
      byte count;
      GameState.blockStates = new byte[count = data[0]];
      GameState.blockRects = new short[count][4];
      GameState.levelSizes = new short[count][2];
      GameState.levelTiles = new short[count][];

      for(int li = 0; li < count; ++li) {
         GameState.blockStates[li] = 0;
         int x1 = readShort(data, i);
         int y1 = readShort(data, i + 2);
         // Rectangles are stored in pixels, 16 per tile, with inclusive far edges; + and - bind
         // tighter than <<, so x 3 with width 2 gives left 48 and right (3 + 2 - 1) << 4 = 64, the
         // left pixel of the last tile.
         GameState.blockRects[li][0] = (short)(x1 << 4);
         GameState.blockRects[li][1] = (short)(y1 << 4);
         GameState.blockRects[li][2] = (short)(x1 + readByte(data, i + 4) - 1 << 4);
         GameState.blockRects[li][3] = (short)(y1 + readByte(data, i + 5) - 1 << 4);
         i += 6;
         int w = readByte(data, i);
         int h = readByte(data, i + 1);
         i += 2;
         GameState.levelSizes[li][0] = (short)w;
         GameState.levelSizes[li][1] = (short)h;
         // The grid size is read separately from the rectangle, and each block's tiles go into a
         // fresh array of w * h entries.
         GameState.levelTiles[li] = new short[w * h];
         int idx = 0;

         for(int row = 0; row < h; ++row) {
            for(int col = 0; col < w; ++col) {
               int tile = readShort(data, i);
               i += 2;
               // Masking with 65535 and casting back to short leaves the 16 bits unchanged.
               GameState.levelTiles[li][idx++] = (short)(tile & 65535);
            }
         }
      }

   }

   /**
    * The same mode value is passed to the loader as an option and then set as the sprite's colour
    * index.
    */
   static final void loadSprite(int spriteId, int slot, int mode) {
      GameState.loadedSprites[slot] = GameLogic.loadSpriteResource(spriteId, false, true, mode);
      GameState.loadedSprites[slot].setColorIndex(mode);
   }

   /**
    * Each tile whose bits under spriteInfo[slot][2] differ from spriteInfo[slot][3] is passed on with
    * its low 14 bits. The sprite is committed once at the end.
    */
   static final void setTileFlagsAt(int slot, int mode) {
      GameState.loadedSprites[slot].setColorIndex(mode);
      int length = GameState.tileData[slot].length;

      for(int i = 0; i < length; ++i) {
         int masked;
         // setTile receives the masked value's low 14 bits, not the raw tile's: with mask 65535
         // and reference 0, tile 16389 masks to 16389, differs from 0 and passes 5.
         if ((masked = GameState.tileData[slot][i] & GameState.spriteInfo[slot][2]) != GameState.spriteInfo[slot][3]) {
            GameState.loadedSprites[slot].setTile(mode, masked & 16383);
         }
      }

      GameState.loadedSprites[slot].commit();
   }

   /**
    * Empties both sprite slots that type 16 commands fill.
    */
   static final void releaseLoadedSprites() {
      for(int i = 0; i < 2; ++i) {
         if (GameState.loadedSprites[i] != null) {
            GameState.loadedSprites[i] = null;
         }
      }

   }

   /**
    * Tears down the current level: runtime state, parsed block data, the level's sound segment and
    * the slot sprites, then reclaims memory. The segment comes from currentLevel, so callers must
    * change currentLevel only after this call.
    */
   static final void restartLevel() {
      resetLevelState();
      clearLevelData();
      ScriptEngine.unloadSegment(ScriptEngine.bitFor(GameState.currentLevel));
      releaseLoadedSprites();
      reclaimMemory();
   }

   /**
    * Stops sound, clears buffers and actors, then nulls every sector table and actor cache, so
    * updateActors and getActor must not run until a new level fills them again.
    */
   static final void resetLevelState() {
      GameLogic.adjustStat(2, 0, false);
      GameState.pendingSound = -1;
      GameLogic.clearCurrent();
      ScriptEngine.stopCurrentSound();
      ScriptEngine.stopCurrent(-1);
      GameLogic.clearBuffers();
      GameLogic.clearActors(true);
      GameState.sectorCounts = null;
      GameState.sectorOffsets = null;
      GameState.sectorFlags = null;
      GameState.spawnActors = null;
      GameState.sectorBoxes = null;
      Actor.cacheA = null;
      Actor.cacheB = null;
      Actor.cacheCount = 0;
      GameState.actorIds = null;
      GameState.sectorMasks = null;
      GameState.followTarget = null;
      ScriptEngine.clearTiles();
      ScriptEngine.stopAll();
      reclaimMemory();
   }

   /**
    * Starts the selected save slot over from level 0.
    */
   public static final void restartLevelAction() {
      ScriptEngine.resetProgress(GameState.selectedSlot);
      setupLevelBlock(0);
   }

   /**
    * When the main sprite set is loaded it is dropped first, together with segment 8192. nextLevel
    * is set, then restartLevel tears down the old level while currentLevel still names it, so the
    * old level's sound segment is the one unloaded; only then is currentLevel changed and the new
    * load queued. setScreen(9) must come last because the loading entry reads the filled queue.
    */
   static final void setupLevelBlock(int level) {
      if (GameState.mainSprite != null) {
         ScriptEngine.unloadSegment(8192);
         GameState.mainSprite = null;
         GameState.fgSprite = null;
         GameState.overlaySprite = null;
         System.gc();
      }

      GameState.nextLevel = level;
      restartLevel();
      GameState.needsRedraw = true;
      GameState.currentLevel = level;
      queueLevelLoad(GameState.currentLevel);
      setScreen(9);
   }

   /**
    * Reloads the current level with the same teardown and queue, plus an early release of
    * unretained sprites; unlike setupLevelBlock it keeps the main sprite set.
    */
   static final void retryLevel() {
      restartLevel();
      releaseUnusedSprites();
      queueLevelLoad(GameState.currentLevel);
      setScreen(9);
   }

   /**
    * Sets mask on a live actor with that id. For ids below 9999, which have sector records, bits 4
    * to 7 of mask become lasting overrides in sectorCounts, the low nibble forcing bits on and the
    * high nibble forcing them off (see slotValue). Example: mask 48 gives nibble 3, so the low
    * nibble gains 3 and the high nibble loses it, and later reads of the record's flags have 16
    * and 32 set. The id must be in actorIds.
    */
   static final void setTileFlags(int index, int mask, boolean z) {
      Actor actor;
      if ((actor = GameLogic.findActorById(index)) != null) {
         actor.flags |= mask;
      }

      if (index < 9999) {
         int slot = findIndex(index);
         int bitsNew;
         int bitsShift = (bitsNew = mask >> 4 & 15) << 4;
         GameState.sectorCounts[slot] |= bitsNew;
         GameState.sectorCounts[slot] &= ~bitsShift;
      }

   }

   /**
    * The live actor loses the whole mask, while the stored override covers only bits 4 to 7 of it.
    */
   static final void clearTileFlags(int index, int mask) {
      Actor actor;
      if ((actor = GameLogic.findActorById(index)) != null) {
         actor.flags &= ~mask;
      }

      if (index < 9999) {
         int slot = findIndex(index);
         int bitsNew;
         // This mirrors setTileFlags: the nibble bits move from force-on to force-off.
         int bitsShift = (bitsNew = mask >> 4 & 15) << 4;
         GameState.sectorCounts[slot] &= ~bitsNew;
         GameState.sectorCounts[slot] |= bitsShift;
      }

   }

   /**
    * Returns the live actor for an id, or spawns one from its sector record when none is live; ids
    * of 0 or less give null. A spawned actor gets bit 524288, which updateActors checks to keep it
    * in the pool even when its record would recycle it, and which recycleActor clears.
    */
   static final Actor getActor(int id) {
      if (id <= 0) {
         return null;
      } else {
         Actor actor;
         if ((actor = GameLogic.findActorById(id)) == null) {
            int slot;
            if ((slot = findIndex(id)) != -1) {
               // The record length is the distance to the next record's offset.
               actor = createActorAt(id, GameState.sectorOffsets[slot], GameState.sectorOffsets[slot + 1] - GameState.sectorOffsets[slot], slot);
            }

            if (actor != null) {
               actor.flags |= 524288;
            }
         }

         return actor;
      }
   }

   /**
    * Walks the sector records from index 1 up to the one before the last offset entry and decides
    * for each whether an actor should exist. Unspawned records whose cached cell mask misses the
    * camera's cells are skipped; for the rest, a mode of 2 or less keeps or creates an actor,
    * while a larger mode recycles one that is not pinned. When ScriptEngine.firstActiveValue()
    * returns 0, every cell counts as visible.
    */
   static final void updateActors() {
      int i = 1;
      int actorFlags = 0;
      int attribute = 0;
      int last = GameState.sectorOffsets.length - 1;
      long visibleMask = computeVisibleMask();
      int activeCount;
      if ((activeCount = ScriptEngine.firstActiveValue()) == 0) {
         visibleMask = -1L;
      }

      short[] box = null;

      while(i < last) {
         short offset = GameState.sectorOffsets[i];
         short actorId = GameState.sectorFlags[offset + 1];
         boolean passable = true;
         Actor actor;
         int templateId;
         if ((actor = GameState.spawnActors[i]) != null) {
            // Type 6 actors that have an alternate box use it for the visibility test.
            box = actor.type == 6 && actor.altBox != null ? actor.altBox : actor.hitBox;
            templateId = actor.type;
            actorFlags = actor.flags;
            attribute = actor.attribute;
         } else {
            // sectorMasks caches each record's cell bits; -1 means not computed yet, so such a
            // record is never skipped and gets its mask filled below.
            if (GameState.sectorMasks[i] != -1L && (visibleMask & GameState.sectorMasks[i]) == 0L) {
               ++i;
               continue;
            }

            // Record fields read here are +0 template, +1 actor id, +4 tile id and +6 flag bits.
            // Fields +2/+3 (position) and +5 (frame) are used by updateTile.
            templateId = GameState.sectorFlags[offset + 0];
            short tileId = GameState.sectorFlags[offset + 4];
            // When the tile check fails, passable stays false and the record is left alone this
            // tick: no actor is created or recycled.
            if (passable = GameLogic.isPassable(GameState.levelStates, i, tileId)) {
               box = GameState.sectorBoxes[i];
               // Overrides set through setTileFlags are merged in before the template's own bits
               // are tested.
               actorFlags = slotValue(i, (GameState.sectorFlags[offset + 6] & 65535) | EntityManager.getTableValue(templateId, 8));
               attribute = EntityManager.getTableValue(templateId, 9);
            }

            if (GameState.sectorMasks[i] == -1L) {
               // computeSectorMaskOf clips sectorBoxes[i] to the map in place while building the
               // mask.
               GameState.sectorMasks[i] = computeSectorMaskOf(GameState.sectorBoxes[i]);
            }
         }

         if (passable) {
            // The mode starts at 3, which recycles; only flag 32 or a waiting script can lower it.
            int mode = 3;
            // With flag 32 the template classifies the box; any result of 1 or more becomes 1 when
            // bit 16 or bit 131072 is also set, since 131088 is their sum.
            if ((actorFlags & 32) != 0 && (mode = EntityManager.classifyVisibility(templateId, box, actorFlags, attribute)) >= 1 && (actorFlags & 131088) != 0) {
               mode = 1;
            }

            // A script waiting on this actor id keeps it alive: the box is classified again and
            // anything above 2 is capped at 2.
            if (mode > 2 && ScriptEngine.hasActive() && ScriptEngine.isWaitingFor(actorId) && (mode = EntityManager.classifyVisibility(templateId, box, actorFlags, attribute)) > 2) {
               mode = 2;
            }

            if (mode <= 2) {
               // A new actor takes the next pool entry and then gets the merged sector flags as
               // its whole flag word.
               if (actor == null) {
                  (actor = createActorAt(actorId, offset, GameState.sectorOffsets[i + 1] - GameState.sectorOffsets[i], i)).setFlags(16777216, i);
                  actor.flags = actorFlags;
               }

               actor.visibility = mode;
            } else if (actor != null) {
               int poolIndex = actor.index;
               // With a mode above 2 the actor is recycled unless it is pinned by bit 524288 or
               // isFlagSet reports true; a kept actor just records the mode.
               if ((GameState.actorPool[poolIndex].flags & 524288) == 0 && !GameState.actorPool[poolIndex].isFlagSet()) {
                  recycleActor(poolIndex);
               } else {
                  actor.visibility = mode;
               }
            }
         }

         ++i;
      }

   }

   /**
    * Recomputes sectorBoxes[i] from the record's position and template size. By default the box is
    * bottom-centred on (x, y): x 100, y 200, width 20 and height 30 give [90, 170, 110, 200].
    * Shape 10 takes record fields +7 and +8 as a size from the top-left (x, y); shape 6, except
    * for template 11, takes +8 and +9 as size and +10 and +11 as offset; shape 4 covers a grid of
    * cells.
    */
   static final void updateTile(int i) {
      short[] box = GameState.sectorBoxes[i];
      short offset = GameState.sectorOffsets[i];
      short templateId = GameState.sectorFlags[offset + 0];
      short frame = GameState.sectorFlags[offset + 5];
      int width = EntityManager.getTableValue(templateId, 6);
      int height = EntityManager.getTableValue(templateId, 7);
      // A negative template size means the size comes from the sprite frame.
      // ScriptEngine.drawSprite leaves it in scoreBox[2] and [3].
      if (width < 0 || height < 0) {
         Renderer sprite;
         ScriptEngine.drawSprite(sprite = GameLogic.getSprite(EntityManager.getTableValue(templateId, 2), EntityManager.getTableValue(templateId, 3)), frame, 0);
         width = GameState.scoreBox[2];
         height = GameState.scoreBox[3];
      }

      short x = GameState.sectorFlags[offset + 2];
      short y = GameState.sectorFlags[offset + 3];
      box[0] = (short)(x - (width >> 1));
      box[1] = (short)(y - height);
      box[2] = (short)(x + (width >> 1));
      box[3] = (short)y;
      int shape;
      if ((shape = EntityManager.getTableValue(templateId, 5)) == 10) {
         short w = GameState.sectorFlags[offset + 7 + 0];
         short h = GameState.sectorFlags[offset + 7 + 1];
         box[0] = (short)x;
         box[1] = (short)y;
         box[2] = (short)(x + w);
         box[3] = (short)(y + h);
         return;
      }

      if (shape == 6) {
         // Template 11 keeps the default box.
         if (templateId != 11) {
            short offX = GameState.sectorFlags[offset + 7 + 3];
            short offY = GameState.sectorFlags[offset + 7 + 4];
            short w = GameState.sectorFlags[offset + 7 + 1];
            short h = GameState.sectorFlags[offset + 7 + 2];
            box[0] = (short)(x + offX);
            box[1] = (short)(y + offY);
            box[2] = (short)(box[0] + w);
            box[3] = (short)(box[1] + h);
            return;
         }
      } else if (shape == 4) {
         // Shape 4 snaps (x, y - height / 2) down to the cell grid and spans columns by rows cells
         // from there. Example: width and height 16, x 37, y 40, 3 columns and 2 rows give gridX
         // 32, gridY (40 - 8) / 16 * 16 = 32, a span of 48 by 32 and the box [32, 32, 80, 64].
         short columns = GameState.sectorFlags[offset + 7 + 3];
         short rows = GameState.sectorFlags[offset + 7 + 4];
         int spanX = columns * width;
         int spanY = rows * height;
         int gridX = x / width * width;
         int gridY = (y - (height >> 1)) / height * height;
         int centerX = gridX + (spanX >> 1);
         int bottom = gridY + spanY;
         box[0] = (short)(centerX - (spanX >> 1));
         box[1] = (short)(bottom - spanY);
         box[2] = (short)(centerX + (spanX >> 1));
         box[3] = (short)bottom;
      }

   }

   /**
    * Drops every pending override for all records.
    */
   static final void clearTileFlagsAll() {
      int count = GameState.sectorOffsets.length - 1;

      for(int i = 0; i < count; ++i) {
         GameState.sectorCounts[i] = 0;
      }

   }

   /**
    * Applies a record's overrides to a flag value: the low nibble of sectorCounts is ORed in at
    * bits 4 to 7, then the high nibble clears those bits, so off wins when both name a bit.
    * Example: sectorCounts 33 (low 1, high 2) and value 37 give 37 | 16 = 53, then 53 & ~32 = 21.
    */
   static final int slotValue(int slot, int value) {
      int lo = GameState.sectorCounts[slot] & 15;
      int hi = GameState.sectorCounts[slot] >> 4 & 15;
      int combined;
      int result;
      return result = (combined = value | lo << 4) & ~(hi << 4);
   }

   /**
    * Writes the overrides into each record's field +6 and clears them, so slotValue on that field
    * returns it unchanged until new overrides are set. The short is widened with its sign, masked
    * to 16 bits and narrowed again, which keeps the same bits.
    */
   static final void applySectorFlags() {
      int count = GameState.sectorOffsets.length - 1;

      for(int i = 0; i < count; ++i) {
         int idx = GameState.sectorOffsets[i] + 6;
         GameState.sectorFlags[idx] = (short)(slotValue(i, GameState.sectorFlags[idx]) & 65535);
         GameState.sectorCounts[i] = 0;
      }

   }

   static final Actor createActorAt(int actorId, int offset, int length, int slot) {
      return allocActor(GameState.sectorFlags, length, offset, actorId, slot);
   }

   /**
    * Takes the pool entry at actorCount, reinitialises it from the record data and stores its own
    * pool index for recycleActor. The pool has the 30 actors initActorPool creates, so at most 30
    * can be live.
    */
   static final Actor allocActor(short[] data, int length, int offset, int actorId, int slot) {
      GameState.actorPool[GameState.actorCount].reset();
      GameState.actorPool[GameState.actorCount].init(data, length, offset, slot);
      GameState.actorPool[GameState.actorCount].clearState();
      GameState.actorPool[GameState.actorCount].index = GameState.actorCount;
      ++GameState.actorCount;
      return GameState.actorPool[GameState.actorCount - 1];
   }

   /**
    * Swap-removes pool entry index: the last live actor moves into its place and the freed Actor
    * object goes to the end, ready for allocActor to reuse. Example: with 5 live, recycling 1
    * moves entry 4 to 1, puts the old entry 1 at 4 and leaves 4 live; recycling the last entry
    * swaps it with itself. The freed actor loses pin bit 524288 (-524289 is its complement) and
    * has stopAnim, resetRender and detach run on it.
    */
   static final void recycleActor(int index) {
      Actor last = GameState.actorPool[GameState.actorCount - 1];
      GameState.actorPool[GameState.actorCount - 1] = GameState.actorPool[index];
      GameState.actorPool[index].flags &= -524289;
      GameState.actorPool[index].stopAnim();
      GameState.actorPool[index].resetRender();
      GameState.actorPool[index].detach();
      GameState.actorPool[index] = last;
      GameState.actorPool[index].index = index;
      --GameState.actorCount;
   }

   /**
    * Linear search of actorIds that returns the first matching index or -1; callers use that index
    * into sectorOffsets and sectorCounts.
    */
   static final int findIndex(int id) {
      int result = -1;

      for(int i = 0; i < GameState.actorIds.length; ++i) {
         if (GameState.actorIds[i] == id) {
            result = i;
            break;
         }
      }

      return result;
   }

   /**
    * Creates the 30 pooled actors once and reuses them for every level; later calls only mark the
    * pool empty.
    */
   static final void initActorPool() {
      if (GameState.actorPool == null) {
         GameState.actorPool = new Actor[30];

         for(int i = 0; i < GameState.actorPool.length; ++i) {
            GameState.actorPool[i] = new Actor();
         }
      }

      GameState.actorCount = 0;
   }

   /**
    * Builds a 528 by 376 box centred on the camera, 264 and 188 either side, in visibleRect and
    * returns its cell mask; visibleRect is clipped to the map in the process.
    */
   static final long computeVisibleMask() {
      GameState.visibleRect[0] = (short)(GameState.cameraX - 264);
      GameState.visibleRect[1] = (short)(GameState.cameraY - 188);
      GameState.visibleRect[2] = (short)(GameState.cameraX + 264);
      GameState.visibleRect[3] = (short)(GameState.cameraY + 188);
      return computeSectorMaskOf(GameState.visibleRect);
   }

   // One bit per 352x282 map cell overlapped by the box; the box is clipped to the map first.
   static final long computeSectorMaskOf(short[] ss) {
      if (ss[0] < 0) {
         ss[0] = 0;
      }

      if (ss[1] < 0) {
         ss[1] = 0;
      }

      if (ss[2] > GameState.maxScrollX) {
         ss[2] = (short)GameState.maxScrollX;
      }

      if (ss[3] > GameState.maxScrollY) {
         ss[3] = (short)GameState.maxScrollY;
      }

      long mask = 0L;
      // Cells are numbered row by row with stride = cols + 1 cells per row. Example: maxScrollX
      // 1000 gives cols 999 / 352 = 2 and stride 3; a box from (300, 300) to (800, 400) spans
      // columns 0 to 2 of row 1, so rowBits starts at 1 << 3 and the mask is 8 | 16 | 32 = 56.
      int cols = (GameState.maxScrollX - 1) / 352;
      int colEnd = ss[2] / 352;
      int colStart = ss[0] / 352;
      int rowStart = 0;
      int rowEnd = 0;
      // On special levels both row indices stay 0, so the mask depends only on columns.
      if (!ScriptEngine.isSpecialLevel(GameState.currentLevel)) {
         rowStart = ss[1] / 282;
         rowEnd = ss[3] / 282;
      }

      int stride = cols + 1;
      long rowBits = 1L << rowStart * stride;

      for(; rowStart <= rowEnd; ++rowStart) {
         for(int col = colStart; col <= colEnd; ++col) {
            mask |= rowBits << col;
         }

         rowBits <<= stride;
      }

      return mask;
   }

   /**
    * Routes a screen event to the handler for the screen type; types without a case do nothing. An
    * entry event (2) is followed by pendingRedraw = true, so the first paint after entry redraws
    * everything. Exceptions from the loading handler are caught and printed so they do not escape
    * a screen switch.
    */
   public static final void switchScreen(int type, int arg) {
      switch(type) {
      case 0:
         GameLogic.handleSoundPrompt(arg);
         break;
      case 1:
         handleSplash(arg);
         break;
      case 2:
         handleSplashAnimation(arg);
         break;
      case 3:
         GameLogic.handleTitle(arg);
         break;
      case 4:
         handleTextNotice(arg);
         break;
      case 5:
         handleAnimatedNotice(arg);
         break;
      case 6:
         handleMainMenu(arg);
         break;
      case 7:
         GameLogic.handleHighScores(arg);
         break;
      case 9:
         try {
            handleLoading(arg);
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case 10:
         GameLogic.handleGameplay(arg);
         break;
      case 13:
         GameLogic.handleDialog(arg);
         break;
      case 14:
         GameLogic.handleEnding(arg);
         break;
      case 15:
         GameLogic.handleGameOver(arg);
         break;
      case 16:
         handlePauseMenu(arg);
         break;
      case 17:
         handleLevelEnd(arg);
         break;
      case 18:
         GameLogic.handleLifeLost(arg);
         break;
      case 19:
         GameLogic.handleConfirm(arg);
         break;
      case 20:
         GameLogic.handleTextPages(arg);
         break;
      case 21:
         handleLevelSelect(arg);
         break;
      case 22:
         handleSlotSelect(arg);
         break;
      case 23:
         GameLogic.handleRefill(arg);
         break;
      case 24:
         handleResults(arg);
         break;
      case 25:
         handleOptions(arg);
         break;
      default:
         break;
      }

      if (arg == 2) {
         GameState.pendingRedraw = true;
      }

   }

   /**
    * Returns the screen beneath the given one on the stack. screenStack[k] holds the screen that
    * was current when depth k was pushed, so for the current screen the answer is
    * screenStack[menuDepth], and for a screen found at depth i it is screenStack[i - 1]: with A
    * under B and B under C, C gives B and B gives A. -1 means the screen was not found.
    */
   public static final int getIndexedLevel(int screen) {
      if (GameState.currentScreen == screen) {
         return GameState.screenStack[GameState.menuDepth];
      } else {
         for(int i = 1; i <= GameState.menuDepth; ++i) {
            if (GameState.screenStack[i] == screen) {
               return GameState.screenStack[i - 1];
            }
         }

         return -1;
      }
   }

   /**
    * Saves the current screen, menu type and cursor at the next depth and enters the new screen.
    * The covered screen gets no exit event, so its state stays in place for popScreen.
    */
   public static final void pushScreen(int screen) {
      ++GameState.menuDepth;
      GameState.screenStack[GameState.menuDepth] = GameState.currentScreen;
      GameState.menuTypeStack[GameState.menuDepth] = GameState.menuType;
      GameState.cursorStack[GameState.menuDepth] = GameState.menuCursor;
      GameState.currentScreen = screen;
      GameState.screenTime = 0;
      switchScreen(GameState.currentScreen, 2);
   }

   /**
    * Exits the current screen and returns to the one saved at menuDepth. The restored screen gets
    * no entry event; openScreen rebuilds its saved menu instead, and the saved cursor is written
    * after openScreen because openScreen resets it.
    */
   public static final void popScreen() {
      switchScreen(GameState.currentScreen, 3);
      GameState.currentScreen = GameState.screenStack[GameState.menuDepth];
      GameState.menuType = GameState.menuTypeStack[GameState.menuDepth];
      int savedCursor = GameState.cursorStack[GameState.menuDepth];
      --GameState.menuDepth;
      GameState.screenTime = 0;
      openScreen(GameState.menuType);
      GameState.menuCursor = savedCursor;
      GameState.pendingRedraw = true;
   }

   /**
    * Replaces the current screen without touching the stack: an exit event for the old one when
    * currentScreen is 0 or more, then entry for the new one with screenTime reset. Handlers call
    * this from inside their own events, so the new screen's entry runs before the caller's
    * remaining code.
    */
   public static final void setScreen(int screen) {
      if (GameState.currentScreen >= 0) {
         switchScreen(GameState.currentScreen, 3);
      }

      GameState.currentScreen = screen;
      GameState.screenTime = 0;
      switchScreen(GameState.currentScreen, 2);
   }

   /**
    * Fills the whole 176 by 220 screen and leaves the clip covering all of it.
    */
   static final void fillRectAll(int color) {
      GameState.screen.setColor(color);
      GameState.screen.setClip(0, 0, 176, 220);
      GameState.screen.fillRect(0, 0, 176, 220);
   }

   /**
    * Leaves the clip set to the filled rectangle, so later drawing stays inside it until the clip
    * is changed.
    */
   static final void fillRect(int color, int x, int y, int width, int height) {
      GameState.screen.setColor(color);
      GameState.screen.setClip(x, y, width, height);
      GameState.screen.fillRect(x, y, width, height);
   }

   /**
    * Looks up the player's parameter 3 in the track list: a hit sets the panel target to 220,
    * starts that track and returns to screen 10; a miss goes to screen 24.
    */
   static final void checkItemAndAdvance() {
      short itemId;
      int entry;
      if ((entry = ScriptEngine.indexOfId(itemId = GameState.player.getParam(3))) != -1) {
         GameLogic.setPanelTarget(220);
         ScriptEngine.startTrack(entry);
         setScreen(10);
      } else {
         setScreen(24);
      }

   }

   /**
    * Level-end sequence. Ticks wait for the player's animation to finish, then phase 0 lowers
    * timerValue by 10 per tick from 176 and phase 1 spawns particles until the screen moves on.
    * Paint draws the level, a vignette drawn with timerValue around the player, the group 1
    * entities and, in phase 1, two lines of text.
    */
   static final void handleLevelEnd(int event) {
      if (event == 0) {
         setControlFlags2(48);
         updateCamera(false);
         EntityManager.resetAllEntities();
         if (!GameState.player.isFinished()) {
            GameState.player.tick();
         } else {
            switch(GameState.phase) {
            case 0:
               // From 176 the value reaches -4 on the 18th tick, which starts phase 1 with counter
               // 0; a timerValue of -1 with counter above 0 first counts counter down.
               if (GameState.timerValue == -1 && GameState.counter > 0) {
                  --GameState.counter;
               } else {
                  GameState.timerValue -= 10;
                  if (GameState.timerValue <= 0) {
                     GameState.counter = 0;
                     GameState.phase = 1;
                  }
               }
               break;
            case 1:
               // Leaving is allowed after 36 ticks while a key is held and forced at 84; the test
               // runs before counter is incremented.
               if (ScriptEngine.anyKeyHeld() && GameState.counter >= 36 || GameState.counter >= 84) {
                  checkItemAndAdvance();
               }

               ++GameState.counter;
               spawnParticles();
               break;
            default:
               break;
            }
         }

      } else if (event == 1) {
         GameLogic.drawTiles(GameLogic.getPosXOffset(0), GameLogic.computeClamp(0, true));
         if (GameState.phase != 1) {
            GameLogic.drawHud();
            GameLogic.updateLevel();
         }

         GameLogic.setRedrawArea(0, 0, 176, 220);
         if (GameState.player.isFinished()) {
            // cameraX - 88 and cameraY - 94 are the view's top-left in world space, so this
            // converts the player's position to screen coordinates; the position arguments sit 10
            // pixels right of the player and 50 above.
            ScriptEngine.drawVignette(GameState.screen, GameState.player.x + 10 - (GameState.cameraX - 88), GameState.player.y - 50 - (GameState.cameraY - 94), GameState.timerValue, 0, null);
         }

         EntityManager.drawGroup(1);
         GameState.player.visibility = 0;
         GameState.player.flags |= 128;
         GameState.player.draw();
         if (GameState.phase == 1) {
            GameState.sprites[0].setColorIndex(0);
            GameState.sprites[0].drawText(GameState.screen, GameLogic.getAsset(39), 88, 25, 17);
            GameState.sprites[0].drawText(GameState.screen, GameLogic.getAsset(40), 88, 175, 17);
         }

      } else {
         if (event == 2) {
            try {
               EntityManager.releaseAllEntities();
               GameState.player.resetRender();
               drawTileLayer();
               setControlFlags2(48);
               GameState.followTarget = GameState.player;
               // Two entities are created at the player's x plus and minus 88 with group argument
               // 1, which the paint draws through drawGroup(1); exit releases both.
               GameState.leftSprite = EntityManager.createEntityWithGroup(GameLogic.getSprite(0, 6), 3, GameState.player.x + 88, GameState.player.y, 1, 524288);
               GameState.rightSprite = EntityManager.createEntityWithGroup(GameLogic.getSprite(1, 6), 1, GameState.player.x - 88, GameState.player.y, 1, 524288);
               // The pending flags added here are removed again on exit.
               EntityManager.addPendingFlags(Integer.MAX_VALUE);
               GameState.player.setSpeed(0);
               GameState.player.setAnimation(41);
               GameState.player.setFlag(30, 1, 24576);
               ScriptEngine.playSound(7);
               // Phase 0 starts with timerValue 176 and counter 0.
               GameState.timerValue = 176;
               GameState.counter = 0;
               GameState.phase = 0;
            } catch (Exception e) {
            }
         } else if (event == 3) {
            EntityManager.clearEffects();
            EntityManager.releaseAllEntities();
            GameState.leftSprite.release();
            GameState.leftSprite = null;
            GameState.rightSprite.release();
            GameState.rightSprite = null;
            EntityManager.removePendingFlags(Integer.MAX_VALUE);
         }

      }
   }

   /**
    * After the last of the 8 levels, 0 to 7, screen 14 follows instead of 17. Special levels, or
    * secretFlags bit 4, go straight to screen 24.
    */
   public static final void advanceLevel() {
      if (!ScriptEngine.isSpecialLevel(GameState.currentLevel) && (GameState.secretFlags & 4) == 0) {
         if (GameState.currentLevel + 1 < 8) {
            setScreen(17);
         } else {
            setScreen(14);
         }
      } else {
         setScreen(24);
      }

   }

   /**
    * On even counter values, spawns ScriptEngine.nextRandom(4) entities at random positions within
    * 176 by 220, with group argument 1.
    */
   public static final void spawnParticles() {
      if (GameState.counter % 2 == 0) {
         int count = ScriptEngine.nextRandom(4);

         for(int p = 0; p < count; ++p) {
            int px = ScriptEngine.nextRandom(176);
            int py = ScriptEngine.nextRandom(220);
            EntityManager.createEntityWithGroup(GameLogic.getSprite(10, 2), 35, px, py, 1, 139264);
         }
      }

   }

   /**
    * Results tally. Entry computes all scores and starts at stage 0; each tick counts the current
    * stage's score up by 1000 until it reaches its target, then advances, so stages 0 to 5 count
    * on ticks while stage 6 counts in the paint. Holding a key at any time banks the result: the
    * next level is flagged for the slot, records and settings are saved, and the next level's load
    * starts, or after level 7 the screen pops back.
    */
   static final void handleResults(int event) {
      if (event == 0) {
         if (ScriptEngine.anyKeyHeld()) {
            ScriptEngine.setFlagBit(GameState.currentLevel + 1, GameState.selectedSlot);
            ScriptEngine.setProfileParty(GameState.currentLevel + 1, GameState.selectedSlot);
            ScriptEngine.resetProgress(GameState.selectedSlot);
            ScriptEngine.updateRecords();
            ScriptEngine.saveSettings();
            restartLevel();
            if (GameState.currentLevel + 1 < 8) {
               setupLevelBlock(GameState.currentLevel + 1);
            } else {
               GameState.menuCursor = 0;
               popScreen();
            }
         } else if (GameState.stage < 6) {
            // stageTarget is the computed score that advanceStage saved before zeroing it for
            // counting. Example: a target of 2500 shows 1000, 2000, 2500, and the next tick
            // advances.
            if (GameState.scores[GameState.stage] == GameState.stageTarget) {
               advanceStage();
            } else {
               GameState.scores[GameState.stage] += 1000;
               if (GameState.scores[GameState.stage] >= GameState.stageTarget) {
                  GameState.scores[GameState.stage] = GameState.stageTarget;
               }
            }
         }
      } else {
         if (event == 1) {
            Renderer font;
            (font = GameState.sprites[0]).setColorIndex(3);
            // mode 1 marks a full repaint (set on entry and event 5, cleared at the end); each
            // panel is drawn when stage equals its index, or on a full repaint once stage has
            // passed it. Partial paints clip to the panel's lines and repaint the background under
            // them through drawHud first.
            int lineHeight = font.lineHeight;
            // slideY is the gap between the line height and the measured text height; the clips
            // below use it to cover one line of text.
            int slideY = font.lineHeight - font.measureHeight();
            if (GameState.mode == 1) {
               GameState.screen.setClip(0, 0, 176, 220);
               drawHud();
               fillRectWithBorder(0, 0, 176, 20, -13148160, -4466345);
               font.setColorIndex(4);
               font.drawText(GameState.screen, GameLogic.getAsset(39), 88, 10, 3);
               GameLogic.drawStatusBar();
            }

            if (GameState.stage == 5 || 5 <= GameState.stage && GameState.mode == 1) {
               GameState.screen.setClip(0, 0, 176, 220);
               GameState.screen.setColor(-131166);
               GameState.screen.fillRect(18, 169, 141, 3);
               GameState.screen.setColor(-16721408);
               GameState.screen.drawLine(19, 170, 157, 170);
               GameState.screen.setClip(0, 176 - slideY, 176, lineHeight);
               drawHud();
               font.setColorIndex(3);
               font.drawText(GameState.screen, GameLogic.getAsset(37), 19, 176, 20);
               Renderer.setNumberArg(GameState.scores[5], 0);
               font.drawText(GameState.screen, GameLogic.getAsset(32), 161, 176, 24);
            }

            if (GameState.stage == 4 || 4 <= GameState.stage && GameState.mode == 1) {
               GameState.screen.setClip(0, 0, 176, 220);
               font.setColorIndex(2);
               font.drawText(GameState.screen, GameLogic.getAsset(34), 19, 148, 20);
               Renderer.setNumberArg(GameState.scores[11], 0);
               Renderer.setNumberArg(500, 1);
               font.drawText(GameState.screen, GameLogic.getAsset(35), 42, 158, 20);
               Renderer.setNumberArg(GameState.scores[4], 0);
               font.drawText(GameState.screen, GameLogic.getAsset(36), 161, 158, 24);
            }

            if (GameState.stage == 3 || 3 <= GameState.stage && GameState.mode == 1) {
               // scores[10] divided by 12 gives the seconds figure; 300 is the limit of the time
               // bonus, shown as 5:00.
               int seconds = GameState.scores[10] / 12;
               drawScorePanel(GameLogic.getSprite(1, 2), 18, 24, 118, seconds, 300, 100, GameState.scores[3], true);
            }

            if (GameState.stage == 0 || 0 <= GameState.stage && GameState.mode == 1) {
               drawScorePanel(GameLogic.getSprite(2, 2), 0, 24, 28, GameState.scores[7], GameState.smallItemTotal, 100, GameState.scores[0], false);
            }

            if (GameState.stage == 1 || 1 <= GameState.stage && GameState.mode == 1) {
               drawScorePanel(GameLogic.getSprite(11, 2), 0, 24, 58, GameState.scores[8], GameState.mediumItemTotal, 300, GameState.scores[1], false);
            }

            if (GameState.stage == 2 || 2 <= GameState.stage && GameState.mode == 1) {
               drawScorePanel(GameLogic.getSprite(1, 2), 11, 24, 88, GameState.scores[9], GameState.largeItemTotal, 500, GameState.scores[2], false);
            }

            if (GameState.stage == 6 || 6 <= GameState.stage && GameState.mode == 1) {
               GameState.screen.setClip(0, 188 - slideY, 176, lineHeight);
               drawHud();
               font.setColorIndex(2);
               font.drawText(GameState.screen, GameLogic.getAsset(38), 19, 188, 20);
               int levelBest = ScriptEngine.getLevelScore(GameState.currentLevel, GameState.selectedSlot);
               // Only at stage 6, and when the new total beats the saved best, does the best
               // figure count up by 1000 per paint, capped at the total; otherwise it shows the
               // saved best.
               if (GameState.stage == 6 && levelBest < GameState.scores[5]) {
                  GameState.scores[6] += 1000;
                  if (GameState.scores[6] > GameState.scores[5]) {
                     GameState.scores[6] = GameState.scores[5];
                  }
               } else {
                  GameState.scores[6] = levelBest;
               }

               Renderer.setNumberArg(GameState.scores[6], 0);
               font.drawText(GameState.screen, GameLogic.getAsset(32), 161, 188, 24);
            }

            GameState.mode = 0;
         } else if (event == 2) {
            ScriptEngine.clearInput();
            GameState.mode = 1;
            // computeScore fills scores 0 to 5 from the raw counters; stage -1 plus advanceStage
            // then starts counting at stage 0.
            GameState.totalScore = computeScore();
            GameState.stage = -1;
            advanceStage();
            GameLogic.resetStatus(-1, 17);
         } else if (event == 3) {
            // Exit drops sprites that are not retained.
            releaseUnusedSprites();
         } else if (event == 5) {
            GameState.mode = 1;
         }

      }
   }

   /**
    * Repaints the gradient only inside the current clip, then HUD frame 0 at (88, 130); callers
    * set the clip to the area they need restored.
    */
   public static final void drawHud() {
      paintBackground(GameState.screen);
      GameState.hudSprite.drawFrame(GameState.screen, 0, 88, 130, 0, 0, 0);
   }

   /**
    * Draws one results line: an icon, a count over its total (or a time over a time limit), the
    * points per unit and the points earned. Sizes come from icons frame 0 through scoreBox: the
    * icon's middle is put at x and its bottom at y + 21, and the clip starts at whichever of the
    * icon top and y is higher on screen and is at least 30 pixels tall.
    */
   public static final void drawScorePanel(Renderer icons, int icon, int x, int y, int value, int total, int unitScore, int points, boolean showTime) {
      ScriptEngine.drawSprite(icons, 0, 0);
      int iconX = x + 0 - (GameState.scoreBox[0] + (GameState.scoreBox[2] >> 1));
      int iconY;
      int iconTop;
      int clipY = (iconTop = (iconY = y + 21 - (GameState.scoreBox[1] + GameState.scoreBox[3])) - GameState.scoreBox[3]) < y ? iconTop : y;
      int clipH = GameState.scoreBox[3] > 30 ? GameState.scoreBox[3] : 30;
      GameState.screen.setClip(0, clipY, 176, clipH);
      drawHud();
      icons.drawFrame(GameState.screen, icon, iconX, iconY, 0, 0, 0);
      Renderer font;
      (font = GameState.sprites[0]).setColorIndex(5);
      if (showTime) {
         // Times are split into digit arguments: a total of 300 gives 5, 0, 0 (5:00) and a value
         // of 83 gives 1, 2, 3 (1:23).
         int mins = value / 60;
         int secs = value % 60;
         Renderer.setNumberArg(total / 60, 0);
         Renderer.setNumberArg(total % 60 / 10, 1);
         Renderer.setNumberArg(total % 60 % 10, 2);
         Renderer.setNumberArg(mins, 3);
         Renderer.setNumberArg(secs / 10, 4);
         Renderer.setNumberArg(secs % 10, 5);
         font.drawText(GameState.screen, GameLogic.getAsset(33), x + 18, y + 0, 20);
      } else {
         Renderer.setNumberArg(value, 0);
         Renderer.setNumberArg(total, 1);
         font.drawText(GameState.screen, GameLogic.getAsset(30), x + 18, y + 0, 20);
      }

      Renderer.setNumberArg(unitScore, 0);
      font.setColorIndex(2);
      font.drawText(GameState.screen, GameLogic.getAsset(31), x + 18, y + 12, 20);
      Renderer.setNumberArg(points, 0);
      font.setColorIndex(3);
      font.drawText(GameState.screen, GameLogic.getAsset(32), x + 137, y + 12, 24);
   }

   /**
    * Clears the raw counters 7 to 11 that computeScore reads; scores 0 to 5 are derived from them.
    */
   public static final void resetStats() {
      GameState.scores[7] = 0;
      GameState.scores[8] = 0;
      GameState.scores[9] = 0;
      GameState.scores[10] = 0;
      GameState.scores[11] = 0;
   }

   /**
    * Converts counters to points: a time bonus of 100 per second under 300, 100 per scores[7], 300
    * per scores[8], 500 per scores[9], minus 500 per scores[11], floored at 0. Example: scores[10]
    * 1800 (150 s) with counts 10, 2, 1 and 3 gives 15000 + 1000 + 600 + 500 - 1500 = 15600.
    */
   public static final int computeScore() {
      int seconds = GameState.scores[10] / 12;
      GameState.scores[3] = 0;
      if (seconds < 300) {
         GameState.scores[3] = (300 - seconds) * 100;
      }

      GameState.scores[0] = GameState.scores[7] * 100;
      GameState.scores[1] = GameState.scores[8] * 300;
      GameState.scores[2] = GameState.scores[9] * 500;
      GameState.scores[4] = GameState.scores[11] * 500;
      GameState.scores[5] = GameState.scores[3] + GameState.scores[0] + GameState.scores[1] + GameState.scores[2] - GameState.scores[4];
      if (GameState.scores[5] < 0) {
         GameState.scores[5] = 0;
      }

      return GameState.scores[5];
   }

   /**
    * Moves to the next stage; for stages 0 to 5 it saves the computed score as the target and
    * zeroes the shown score so handleResults can count it up.
    */
   public static final void advanceStage() {
      ++GameState.stage;
      if (GameState.stage < 6) {
         GameState.stageTarget = GameState.scores[GameState.stage];
         GameState.scores[GameState.stage] = 0;
      }

   }

   /**
    * Counts item totals by type: 2 adds to the small total, 19 to the medium and 6 or 34 to the
    * large; drawScorePanel shows these beside the collected counts.
    */
   public static final void handleIntroEvent(int type) {
      switch(type) {
      case 2:
         ++GameState.smallItemTotal;
         return;
      case 6:
      case 34:
         ++GameState.largeItemTotal;
         break;
      case 19:
         ++GameState.mediumItemTotal;
         return;
      default:
         break;
      }

   }

   /**
    * Copies the four camera bounds and the centre so restoreCamera can return to them.
    */
   public static final void saveCamera() {
      System.arraycopy(GameState.cameraBounds, 0, GameState.savedCameraBounds, 0, 4);
      GameState.savedX = GameState.cameraX;
      GameState.savedY = GameState.cameraY;
   }

   /**
    * Restores bounds and centre; except on special levels, updateCamera(false) then snaps onto the
    * player within the restored bounds.
    */
   public static final void restoreCamera() {
      System.arraycopy(GameState.savedCameraBounds, 0, GameState.cameraBounds, 0, 4);
      GameState.cameraX = GameState.savedX;
      GameState.cameraY = GameState.savedY;
      if (!ScriptEngine.isSpecialLevel(GameState.currentLevel)) {
         updateCamera(false);
      }

   }

   /**
    * 60000 leaves a value unchanged; 60001, which resetGameState stores, is the value updateCamera
    * treats as no override.
    */
   public static final void setMoveInput(int dx, int dy) {
      if (dx != 60000) {
         GameState.moveInputX = dx;
      }

      if (dy != 60000) {
         GameState.moveInputY = dy;
      }

   }

   public static final void setControlFlags2(int value) {
      GameState.controlFlags = value;
   }

   /**
    * Bounds one view wide (176) and 188 tall around the current centre make the clamp in
    * updateCamera hold the camera still: x is clamped between cameraX - 88 + 88 and cameraX + 88 -
    * 88.
    */
   public static final void centerCamera() {
      setCameraBounds(GameState.cameraX - 88, GameState.cameraY - 94, GameState.cameraX - 88 + 176, GameState.cameraY - 94 + 188);
   }

   /**
    * Stores the world rectangle the view must stay inside; updateCamera and clampCamera keep the
    * centre 88 from the sides and 94 from the top and bottom.
    */
   public static final void setCameraBounds(int left, int top, int right, int bottom) {
      GameState.cameraBounds[0] = left;
      GameState.cameraBounds[1] = top;
      GameState.cameraBounds[2] = right;
      GameState.cameraBounds[3] = bottom;
   }

   /**
    * Clears camera motion and easing, runs updateCamera(false) with the bounds still as they were,
    * and only then sets camera mode 99, clears both move overrides and widens the bounds to the
    * whole map.
    */
   static final void resetGameState() {
      GameState.cameraX = 0;
      GameState.cameraY = 0;
      GameState.lastDx = 0;
      GameState.lastDy = 0;
      GameState.shiftX = 0;
      GameState.shiftY = 0;
      GameState.skipRequested = false;
      updateCamera(false);
      GameState.cameraMode = 99;
      setMoveInput(60001, 60001);
      setCameraBounds(0, 0, GameState.maxScrollX, GameState.maxScrollY);
   }

   /**
    * Stores a per-update shift used under control flag 64; clearLockTimer sets pendingCount to -1
    * so the shift applies from the next update.
    */
   public static final void setPendingShift(int dx, int dy) {
      clearLockTimer();
      GameState.pendingX = dx;
      GameState.pendingY = dy;
   }

   /**
    * True when the last updateCamera moved the camera.
    */
   public static final boolean hasCameraMotion() {
      if (GameState.lastDx == 0 && GameState.lastDy == 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * True when control flag 64 is on and no countdown is running, the state in which updateCamera
    * moves by the pending shift.
    */
   public static final boolean isCameraLocked() {
      if ((GameState.controlFlags & 64) != 0 && GameState.pendingCount == -1) {
         return true;
      } else {
         return false;
      }
   }

   public static final void clearLockTimer() {
      GameState.pendingCount = -1;
   }

   /**
    * Moves the camera centre toward the player. Eased look-ahead offsets (shiftX, shiftY) are
    * added to the player's position; follow true moves half the way per call, at most 32, while
    * false snaps. The clamp inside cameraBounds at the end runs even when skipRequested skips
    * everything else.
    */
   public static final void updateCamera(boolean follow) {
      int dxTotal = 0;
      int dyTotal = 0;
      GameState.lastDx = 0;
      GameState.lastDy = 0;
      int oldX = GameState.cameraX;
      int oldY = GameState.cameraY;
      if (!GameState.skipRequested) {
         // A visible follow target with flag 32 replaces the look-ahead: the offset is half the
         // distance from player to target, clamped to 77 and 104 either way, and dxTotal and
         // dyTotal stay 0, so the target point is the current centre plus that offset.
         if (GameState.followTarget != null && GameState.followTarget.visibility <= 1 && (GameState.followTarget.flags & 32) != 0) {
            GameState.offsetX = (GameState.followTarget.x - GameState.player.x) / 2;
            GameState.offsetX = ScriptEngine.clamp(GameState.offsetX, -77, 77);
            GameState.offsetY = (GameState.followTarget.y - GameState.player.y) / 2;
            GameState.offsetY = ScriptEngine.clamp(GameState.offsetY, -104, 104);
         } else {
            int actorDx = GameState.player.velocity[2];
            int actorDy = GameState.player.velocity[3];
            boolean onGround = GameState.player.isOnGround();
            boolean waiting = EntityManager.isWaitingState();
            boolean faceLeft;
            int faceRight;
            boolean faceStop;
            // Facing source: an explicit camera mode of -1 or 1; in mode 99 while airborne, not
            // waiting and with control bit 2 clear, the sign of horizontal speed; otherwise the
            // player's own facing, which mode 66 always uses.
            if (GameState.cameraMode != 99 && GameState.cameraMode != 66) {
               faceLeft = GameState.cameraMode == -1;
               faceRight = GameState.cameraMode == 1 ? 1 : 0;
               faceStop = false;
            } else if (GameState.cameraMode != 66 && (GameState.controlFlags & 2) == 0 && !onGround && !waiting) {
               faceLeft = !onGround && actorDx < 0;
               faceRight = !onGround && actorDx > 0 ? 1 : 0;
               faceStop = onGround;
            } else {
               faceLeft = GameState.player.facingLeft;
               faceRight = !GameState.player.facingLeft ? 1 : 0;
               faceStop = false;
            }

            int rising;
            int falling;
            int idle;
            // Control bit 8 changes only the idle test: still in both axes or grounded, instead of
            // moving sideways with no vertical speed or grounded.
            if ((GameState.controlFlags & 8) != 0) {
               rising = !onGround && ScriptEngine.isKeyHeld(16388) && actorDy < 0 && GameState.jumpCount > 0 ? 1 : 0;
               falling = !onGround && actorDy > 0 ? 1 : 0;
               idle = actorDx == 0 && actorDy == 0 || onGround ? 1 : 0;
            } else {
               rising = !onGround && ScriptEngine.isKeyHeld(16388) && actorDy < 0 && GameState.jumpCount > 0 ? 1 : 0;
               falling = !onGround && actorDy > 0 ? 1 : 0;
               idle = actorDx != 0 && actorDy == 0 || onGround ? 1 : 0;
            }

            if (faceLeft || faceRight != 0 || faceStop || GameState.moveInputX != 60001) {
               int targetDx = 0;
               // Speeds above 3072 widen the look-ahead from 31 to 51 pixels. A moveInputX
               // override is mirrored when the player (mode 99) or the mode (-1) faces left.
               int fast = Math.abs(actorDx) > 3072 ? 1 : 0;
               if (GameState.moveInputX != 60001) {
                  boolean flip;
                  targetDx = (flip = GameState.cameraMode == 99 ? GameState.player.facingLeft : GameState.cameraMode == -1) ? -GameState.moveInputX : GameState.moveInputX;
               } else if (faceRight != 0) {
                  targetDx = fast != 0 ? 51 : 31;
               } else if (faceLeft) {
                  targetDx = fast != 0 ? -51 : -31;
               } else if (faceStop) {
                  targetDx = 0;
               }

               int stepX;
               // Easing: half the remaining distance, capped at 8 per call, snapping once the half
               // is under 8. From 0 toward 51 it goes 8, 16, 24, 32, 40, then (51 - 40) / 2 = 5
               // snaps to 51.
               if (Math.abs(stepX = (targetDx - GameState.shiftX) / 2) < 8) {
                  GameState.shiftX = targetDx;
               } else {
                  int clampedX = ScriptEngine.clamp(stepX, -8, 8);
                  GameState.shiftX += clampedX;
               }
            }

            boolean landed = GameState.player.isLanded(GameState.cameraY);
            // Vertically only landing (target 50) or a moveInputY override give a non-zero target;
            // rising, falling and idle all ease back to 0.
            if (rising != 0 || falling != 0 || idle != 0 || landed || GameState.moveInputY != 60001) {
               int targetDy = 0;
               if (GameState.moveInputY != 60001) {
                  targetDy = GameState.moveInputY;
               } else if (landed) {
                  targetDy = 50;
               } else if (rising != 0) {
                  targetDy = 0;
               } else if (falling != 0) {
                  targetDy = 0;
               } else if (idle != 0) {
                  targetDy = 0;
               }

               int stepY;
               if (Math.abs(stepY = (targetDy - GameState.shiftY) / 2) < 8) {
                  GameState.shiftY = targetDy;
               } else {
                  int clampedY = ScriptEngine.clamp(stepY, -8, 8);
                  GameState.shiftY += clampedY;
               }
            }

            GameState.offsetX = GameState.shiftX;
            GameState.offsetY = GameState.shiftY;
            dxTotal = GameState.player.x - GameState.cameraX;
            int distance = Math.abs(dyTotal = GameState.player.getTop() - GameState.cameraY);
            // Within 94 pixels vertically the gap is divided by lookScale in 8-bit fixed point: 40
            // with lookScale 2 becomes 10240 / 2 = 5120, shifted back to 20.
            if (dyTotal != 0 && distance < 94 && GameState.lookScale != 0) {
               int scaledDy;
               dyTotal = (scaledDy = (dyTotal << 8) / GameState.lookScale) >> 8;
            }
         }

         int targetX;
         int targetY;
         // Control bit 32 ignores the offsets and targets the player's vertical middle directly.
         if ((GameState.controlFlags & 32) != 0) {
            targetX = GameState.player.x;
            targetY = GameState.player.y - (GameState.player.getHeight() >> 1);
         } else {
            targetX = GameState.cameraX + dxTotal + GameState.offsetX;
            targetY = GameState.cameraY + dyTotal + GameState.offsetY;
         }

         if (!follow) {
            GameState.cameraX = targetX;
            GameState.cameraY = targetY;
            GameState.lastDx = 0;
            GameState.lastDy = 0;
         } else {
            // clampStep moves half the remaining distance, at most 32 either way.
            GameState.lastDx = clampStep(targetX - GameState.cameraX);
            GameState.lastDy = clampStep(targetY - GameState.cameraY);
            GameState.cameraX += GameState.lastDx;
            GameState.cameraY += GameState.lastDy;
            // Control bit 64: while pendingCount is positive it counts down and the camera stays
            // put; at -1 the camera moves by exactly the pending shift, replacing this update's
            // step.
            if ((GameState.controlFlags & 64) != 0) {
               if (GameState.pendingCount > 0) {
                  --GameState.pendingCount;
                  if (GameState.pendingCount == 0) {
                     GameState.pendingCount = -1;
                  }
               }

               if (GameState.pendingCount < 0) {
                  GameState.cameraX += GameState.pendingX - (GameState.cameraX - oldX);
                  GameState.cameraY += GameState.pendingY - (GameState.cameraY - oldY);
                  GameState.lastDx = GameState.pendingX;
                  GameState.lastDy = GameState.pendingY;
               } else {
                  GameState.cameraX = oldX;
                  GameState.cameraY = oldY;
                  GameState.lastDx = 0;
                  GameState.lastDy = 0;
               }
            }
         }

         // Offsets last for one update only.
         GameState.offsetX = 0;
         GameState.offsetY = 0;
      }

      GameState.cameraX = ScriptEngine.clamp(GameState.cameraX, GameState.cameraBounds[0] + 88, GameState.cameraBounds[2] - 88);
      GameState.cameraY = ScriptEngine.clamp(GameState.cameraY, GameState.cameraBounds[1] + 94, GameState.cameraBounds[3] - 94);
      // Mode 66 falls back to 99 once a call ends without horizontal movement.
      if (GameState.lastDx == 0 && GameState.cameraMode == 66) {
         GameState.cameraMode = 99;
      }

   }

   /**
    * Places the centre at (x, y), clamped the same way as at the end of updateCamera.
    */
   static final void clampCamera(int x, int y) {
      GameState.cameraX = ScriptEngine.clamp(x, GameState.cameraBounds[0] + 88, GameState.cameraBounds[2] - 88);
      GameState.cameraY = ScriptEngine.clamp(y, GameState.cameraBounds[1] + 94, GameState.cameraBounds[3] - 94);
   }

   /**
    * Half the delta, limited to 32 either way: 100 gives 32, 10 gives 5, -7 gives -3.
    */
   static final int clampStep(int delta) {
      int half;
      int clamped;
      return clamped = ScriptEngine.clamp(half = delta / 2, -32, 32);
   }

   /**
    * Opens screen 16 with the cursor on the first item.
    */
   static final void resetCameraTarget() {
      GameState.menuCursor = 0;
      setScreen(16);
   }

   /**
    * Pause screen over the game view. zeroCount forces a full redraw on the two ticks after entry
    * or event 5, repainting the level behind the panel. Entry opens menu type 1 and pauses scripts
    * and sound; exit resumes them and replays any pending sound.
    */
   static final void handlePauseMenu(int event) {
      if (event == 0) {
         if (GameState.zeroCount > 0) {
            GameState.pendingRedraw = true;
            --GameState.zeroCount;
         }

         updateInput();
         GameLogic.updateAnimations();
      } else if (event == 1) {
         if (GameState.pendingRedraw) {
            GameState.screen.setClip(0, 0, 176, 220);
            GameState.cursorY = -1;
            GameLogic.drawHud();
            GameLogic.drawTiles(GameLogic.getPosXOffset(0), GameLogic.computeClamp(0, true));
            GameLogic.updateLevel();
            GameLogic.drawSlots();
            if (GameState.menuPalette != 3) {
               GameLogic.drawIcons();
            }
         }

         paintMenu();
      } else if (event == 2) {
         GameState.zeroCount = 2;
         openScreen(1);
         ScriptEngine.pause();
         ScriptEngine.stopCurrent(-1);
      } else if (event == 3) {
         ScriptEngine.clearInput();
         GameLogic.releaseResources();
         ScriptEngine.resume();
         GameLogic.refreshState();
         if (GameState.pendingSound != -1) {
            ScriptEngine.playSound(GameState.pendingSound);
         }
      } else if (event == 5) {
         GameState.zeroCount = 2;
         ScriptEngine.stopCurrent(-1);
         // openScreen resets menuCursor, so the cursor is saved around the call.
         int savedCursor = GameState.menuCursor;
         openScreen(1);
         GameState.menuCursor = savedCursor;
      }

   }

   /**
    * Sizes the centred panel for menus with a wrapped title: rows are 13 pixels and the window is
    * centred on y 110. Example: 4 items and a 2-line title give windowHeight 6 * 13 + 37 = 115,
    * panelY 110 - 57 = 53, titleY 53 + 13 + 16 = 82 and itemsY 82 + 13 + 5 = 100.
    */
   static final void updateMenuItems() {
      GameState.menuX = 87;
      GameState.menuTextWidth = 107;
      int lines = 0;
      // Without a title text, lines stays 0 and the window holds only the items.
      if (GameState.textId != -1) {
         byte[] text = GameLogic.getAsset(GameState.textId);
         lines = GameState.sprites[0].countLines(text, 0, GameState.sprites[0].textLength(text) - 1, GameState.menuTextWidth, Renderer.wrapFlags);
      }

      int half = 13 * lines >> 1;
      GameState.windowHeight = (GameState.menuCount + lines) * 13 + 0 + 5 + 32;
      GameState.panelY = 110 - (GameState.windowHeight >> 1) + 0;
      GameState.titleY = GameState.panelY + 0 + half + 16;
      GameState.itemsY = GameState.titleY + half + 5;
   }

   /**
    * Main menu. Ticks handle navigation and two secretFlags bits; paints redraw the saved buffer
    * on full repaints and then the menu. Entry draws HUD frame 0 into the buffer, opens menu type
    * 0 and resets the font sprite.
    */
   static final void handleMainMenu(int event) {
      if (event == 0) {
         int previousBits = GameState.secretFlags;
         updateInput();
         GameLogic.updateAnimations();
         // Only on a tick where secretFlags changed: bit 8 clears bit 4 (-5 is ~4) and flags
         // levels 0 to 7 for the active party; bit 16 is cleared (-17 is ~16) and flags them for
         // slots 1 to 3. Each branch saves the settings.
         if (GameState.secretFlags != previousBits && (GameState.secretFlags & 8) != 0) {
            GameState.secretFlags &= -5;
            int slot = ScriptEngine.getActiveParty();

            for(int level = 0; level < 8; ++level) {
               ScriptEngine.setFlagBit(level, slot);
            }

            ScriptEngine.setProfileParty(7, slot);
            ScriptEngine.saveSettings();
         }

         if (GameState.secretFlags != previousBits && (GameState.secretFlags & 16) != 0) {
            GameState.secretFlags &= -17;

            for(int level = 0; level < 8; ++level) {
               for(int slot = 1; slot <= 3; ++slot) {
                  ScriptEngine.setFlagBit(level, slot);
               }
            }

            for(int slot = 1; slot <= 3; ++slot) {
               ScriptEngine.setProfileParty(7, slot);
            }

            ScriptEngine.saveSettings();
         }
      } else if (event == 1) {
         if (GameState.pendingRedraw) {
            GameState.screen.setClip(0, 0, 176, 220);
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
         }

         paintMenu();
      } else if (event == 2) {
         GameLogic.drawSpriteTo(GameState.hudSprite, 0, 88, 110);
         ScriptEngine.clearInput();
         openScreen(0);
         GameState.sprites[0].reset();
         GameState.sprites[0].visible = true;
      } else if (event == 3) {
         ScriptEngine.stopCurrent(0);
         GameLogic.releaseResources();
      }

   }

   /**
    * Vertical gradient drawn one row at a time, only for rows inside the clip. Each channel runs
    * linearly with y over 220 rows: at y 110 the colour is red 2 + 93, green 97 + 66 and blue 175
    * + 34.
    */
   static final void paintBackground(Graphics graphics) {
      int clipY = graphics.getClipY();
      int clipHeight = graphics.getClipHeight();

      for(int y = clipY; y < clipY + clipHeight; ++y) {
         graphics.setColor(2 + 186 * y / 220 << 16 | 97 + 132 * y / 220 << 8 | 175 + 68 * y / 220);
         graphics.fillRect(0, y, 176, 1);
      }

   }

   /**
    * Options screen: the back key pops to the previous screen unless the cursor is animating. Exit
    * packs the settings and stops sound.
    */
   public static final void handleOptions(int event) {
      if (event == 0) {
         if (!GameState.cursorBusy && ScriptEngine.isPressed(262144)) {
            popScreen();
         } else {
            updateInput();
            GameLogic.updateAnimations();
         }
      } else if (event == 1) {
         if (GameState.pendingRedraw || GameState.cursorMoved || GameState.showingMessage) {
            if (GameState.currentScreen == 6) {
               GameLogic.drawBufferAt(GameState.screen, 0, 0);
            } else {
               GameLogic.drawBufferAt(GameState.screen, 0, 0);
            }
         }

         paintMenu();
      } else if (event == 5) {
         return;
      } else if (event == 2) {
         openScreen(3);
         GameLogic.drawSpriteTo(GameState.hudSprite, 0, 88, 110);
      } else if (event == 3) {
         GameState.cursorY = -1;
         GameLogic.releaseResources();
         ScriptEngine.packSettings();
         ScriptEngine.stopCurrent(-1);
         GameState.needsRedraw = true;
      }

   }

   /**
    * Level select. A selection starts a transition; while beginTransition returns true,
    * pendingSelect latches the choice so a later tick finishes it without the key. The chosen
    * level then becomes current, this screen is popped and the level load begins; the other key
    * opens slot select (22).
    */
   static final void handleLevelSelect(int event) {
      if (event == 0) {
         updateInput();
         if (!GameState.cursorBusy && (ScriptEngine.isPressed(327712) || GameState.pendingSelect == 327712)) {
            if (GameLogic.beginTransition()) {
               GameState.pendingSelect = 327712;
            } else {
               GameState.pendingSelect = 0;
               if (GameState.hasCursor) {
                  GameState.cursor.setAnimation(4);
               }

               GameState.currentLevel = GameState.menuCursor;
               popScreen();
               setupLevelBlock(GameState.currentLevel);
            }
         } else if (!GameState.cursorBusy && ScriptEngine.isPressed(131072)) {
            setScreen(22);
         }
      } else if (event == 1) {
         if (GameState.pendingRedraw || GameState.cursorMoved || GameState.showingMessage) {
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
         }

         paintMenu();
      } else if (event == 2) {
         openScreen(2);
         // openScreen(2) has just cleared the item states that clearSelectionStates now fills.
         clearSelectionStates();
      } else if (event == 3) {
         GameLogic.releaseResources();
      }

   }

   /**
    * Walks levels 7 down to 0: a level whose flag bit is clear for the selected slot gets state
    * bit 2, which hides its row and makes the cursor skip it; the first unlocked level found, the
    * highest, takes the cursor. If only level 0 is unlocked the cursor stays 0.
    */
   public static final void clearSelectionStates() {
      GameState.menuCursor = 0;

      for(int i = 7; i >= 0; --i) {
         if (!ScriptEngine.isFlagBitSet(i, GameState.selectedSlot)) {
            GameState.itemStates[i] |= 2;
         } else if (GameState.menuCursor == 0) {
            GameState.menuCursor = i;
         }
      }

   }

   /**
    * Slot select, with the same latched selection as level select. Slots are 1-based (cursor + 1)
    * and menuDepth 0 drops the screen stack. If the main-menu item that led here is 65539 the
    * level select opens; a slot with a saved stage asks for confirmation (screen 19 with
    * nextAction 7); otherwise the slot starts at level 0.
    */
   static final void handleSlotSelect(int event) {
      if (event == 0) {
         updateInput();
         if (!GameState.cursorBusy && ScriptEngine.isPressed(131072)) {
            popScreen();
         } else if (!GameState.cursorBusy && (ScriptEngine.isPressed(327712) || GameState.pendingSelect == 327712)) {
            if (GameLogic.beginTransition()) {
               GameState.pendingSelect = 327712;
            } else {
               GameState.pendingSelect = 0;
               if (GameState.hasCursor) {
                  GameState.cursor.setAnimation(4);
               }

               // cursorStack[menuDepth] holds the main-menu cursor saved when this screen was
               // pushed, so it must be read before menuDepth is reset.
               boolean isLevelSel = GameState.mainMenuItems[GameState.cursorStack[GameState.menuDepth]] == 65539;
               GameState.selectedSlot = GameState.menuCursor + 1;
               GameState.menuDepth = 0;
               if (isLevelSel) {
                  setScreen(21);
               } else if (ScriptEngine.getSavedStage(GameState.selectedSlot) != -1) {
                  GameState.nextAction = 7;
                  pushScreen(19);
               } else {
                  restartLevelAction();
               }
            }
         }
      } else if (event == 1) {
         if (GameState.pendingRedraw) {
            paintBackground(GameState.screen);
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
         }

         paintMenu();
      } else if (event == 2) {
         openScreen(6);
      } else if (event == 3) {
         GameState.selectedSlot = GameState.menuCursor + 1;
         GameLogic.releaseResources();
      }

   }

   /**
    * Splash: the actor moves 6 pixels right per tick and the image is clipped to the actor's x, so
    * the picture appears behind it; after 36 ticks the menu load is queued and loading opens.
    * Entry copies digitSource into a new digitBuffer, loads the image (/1, entry 0) and the actor
    * (/3, entry 0), and starts the actor at half the width and 110 plus half the height of frame 2
    * as measured into scoreBox.
    */
   static final void handleSplash(int event) {
      if (event == 0) {
         GameState.mainActor.x += 6;
         GameState.mainActor.tick();
         if (GameState.screenTime > 36) {
            queueMenuLoad();
            setScreen(9);
         }
      } else if (event == 1) {
         fillRectAll(0);
         GameState.screen.setClip(0, 0, GameState.mainActor.x, 220);
         GameState.resources[0].drawFrame(GameState.screen, 0, 0, 88, 110, 0, 0, 0);
         GameState.screen.setClip(0, 0, 176, 220);
         GameState.mainActor.drawAt(GameState.mainActor.x, GameState.mainActor.y, 0);
      } else if (event == 2) {
         GameState.digitBuffer = new int[GameState.digitSource.length];

         for(int i = 0; i < GameState.digitBuffer.length; ++i) {
            GameState.digitBuffer[i] = GameState.digitSource[i];
         }

         try {
            ScriptEngine.openResource("/1");
            GameState.resources[0] = GameLogic.loadSpriteResource(0, true, false, 0);
            ScriptEngine.closeStream();
            ScriptEngine.openResource("/3");
            GameState.mainActor.sprite = GameLogic.loadSpriteResource(0, true, false, 0);
            ScriptEngine.closeStream();
            drawTileLayer();
         } catch (Exception e) {
            e.printStackTrace();
         }

         GameState.mainActor.setAnimation(2);
         ScriptEngine.drawSprite(GameState.mainActor.sprite, 2, 0);
         GameState.mainActor.x = GameState.scoreBox[2] >> 1;
         GameState.mainActor.y = 110 + (GameState.scoreBox[3] >> 1);
      } else if (event == 3) {
         GameState.resources[0] = null;
         GameState.mainActor.release();
      }

   }

   /**
    * Plays the actor animation from /1 entry 1 at the screen centre over a solid fill; once it
    * finishes the startup queue is built and loading opens.
    */
   static final void handleSplashAnimation(int event) {
      if (event == 0) {
         GameState.mainActor.tick();
         if (!GameState.mainActor.isFinished()) {
            return;
         }

         queueStartupLoad();
         setScreen(9);
      } else if (event == 1) {
         fillRectAll(2103320);
         GameState.mainActor.paint(false);
      } else if (event == 2) {
         try {
            ScriptEngine.openResource("/1");
            GameState.mainActor.sprite = GameLogic.loadSpriteResource(1, true, false, 0);
            ScriptEngine.closeStream();
            drawTileLayer();
         } catch (Exception e) {
            e.printStackTrace();
         }

         GameState.mainActor.setAnimation(0);
         GameState.mainActor.setPosition(88, 110);
      } else if (event == 3) {
         GameState.mainActor.release();
      }

   }

   /**
    * Shows text asset 65630 with an animation from /1 entry 2, then opens screen 0.
    */
   static final void handleAnimatedNotice(int event) {
      switch(event) {
      case 0:
         GameState.mainActor.tick();
         // The screen leaves when counter drops below 0, 30 ticks after entry, or when the current
         // time falls outside timerStart to timerStart + 3000, including a clock that moves
         // backward.
         if (--GameState.counter >= 0 && System.currentTimeMillis() >= GameState.timerStart && System.currentTimeMillis() <= GameState.timerStart + 3000L) {
            break;
         }

         setScreen(0);
         return;
      case 1:
         if (GameState.pendingRedraw) {
            fillRectAll(0);
         }

         GameState.sprites[0].setColorIndex(8);
         GameState.sprites[0].drawTextWithColor(GameState.screen, GameLogic.getAsset(65630), 88, 25, 16777233, 156, 0, -1);
         GameState.mainActor.paint(false);
         return;
      case 2:
         try {
            ScriptEngine.openResource("/1");
            GameState.mainActor.sprite = GameLogic.loadSpriteResource(2, true, false, 0);
            ScriptEngine.closeStream();
            drawTileLayer();
         } catch (Exception e) {
         }

         GameState.mainActor.setAnimation(0);
         GameState.mainActor.setPosition(88, 190);
         GameState.counter = 30;
         GameState.timerStart = System.currentTimeMillis();
         break;
      case 3:
         GameState.mainActor.release();
         return;
      default:
         break;
      }

   }

   /**
    * Same timing as handleAnimatedNotice, with text only; it leads to screen 5.
    */
   static final void handleTextNotice(int event) {
      switch(event) {
      case 0:
         if (--GameState.counter >= 0 && System.currentTimeMillis() >= GameState.timerStart && System.currentTimeMillis() <= GameState.timerStart + 3000L) {
            break;
         }

         setScreen(5);
         return;
      case 1:
         if (GameState.pendingRedraw) {
            fillRectAll(0);
         }

         GameState.sprites[0].setColorIndex(8);
         GameState.sprites[0].drawTextWithColor(GameState.screen, GameLogic.getAsset(65624), 88, 110, 16777219, 156, 0, -1);
         return;
      case 2:
         GameState.counter = 30;
         GameState.timerStart = System.currentTimeMillis();
         break;
      case 3:
         return;
      default:
         break;
      }

   }

   /**
    * Menu navigation runs first, then cursorBusy is released once the cursor's animation 5 has
    * finished; while it is busy, navigation and selection are ignored.
    */
   static final void updateInput() {
      updateMenuLayout();
      if (GameState.hasCursor && GameState.cursor != null && GameState.cursor.animation == 5 && GameState.cursor.isFinished()) {
         GameState.cursorBusy = false;
      }

      EntityManager.resetAllEntities();
   }

   /**
    * For items -1 and -2 sets text argument 0 to one of two text ids chosen by soundOn or
    * vibrateOn, so the item's text shows that setting.
    */
   static final void showSoftkey(int font, int itemId) {
      if (itemId == -1) {
         Renderer.setTextArg(GameState.soundOn ? 11 : 12, 0);
      } else if (itemId == -2) {
         Renderer.setTextArg(GameState.vibrateOn ? 11 : 12, 0);
      }

   }

   /**
    * Draws the menu set up by openScreen. drawLevelOverlay runs first to clear what must be
    * redrawn; then, when anything changed and the menu is not hidden, layout 1 draws only the
    * current item and layout 0 draws a scrolled window of rows. Arrows, arrow actors and the
    * cursor are painted on every call.
    */
   static final void paintMenu() {
      drawLevelOverlay();
      if ((GameState.cursorMoved || GameState.pendingRedraw || GameState.showingMessage) && !GameState.menuHidden) {
         int bx = GameState.menuX;
         int by = GameState.itemsY;
         if (GameState.menuLayout == 1) {
            // Layout 1 steps past at most one disabled or hidden item.
            if ((GameState.itemStates[GameState.menuCursor] & 2) != 0 || (GameState.itemStates[GameState.menuCursor] & 1) != 0 || (GameState.itemStates[GameState.menuCursor] & 4) != 0) {
               ++GameState.menuCursor;
            }

            int itemId;
            byte[] text = GameLogic.getAsset(itemId = GameState.menuItems[GameState.menuCursor]);
            GameState.savedTextStyle = GameState.sprites[0].textStyle;
            GameState.sprites[0].textStyle = GameState.menuTextStyle;
            showSoftkey(GameState.itemFont, itemId);
            GameState.sprites[GameState.itemFont].setColorIndex(GameState.itemColor);
            GameState.sprites[GameState.itemFont].drawText(GameState.screen, text, bx, by, 3);
            if (GameState.textId != -1) {
               if (GameState.hasTitleBar) {
                  GameState.screen.setColor(-13148160);
                  GameState.screen.fillRect(GameState.titleBarX, GameState.titleBarY, GameState.titleBarWidth, GameState.titleBarHeight);
                  GameState.screen.setColor(-4466345);
                  GameState.screen.drawLine(GameState.titleBarX, GameState.titleBarY - 1, GameState.titleBarX + GameState.titleBarWidth, GameState.titleBarY - 1);
                  GameState.screen.drawLine(GameState.titleBarX, GameState.titleBarY + GameState.titleBarHeight, GameState.titleBarX + GameState.titleBarWidth, GameState.titleBarY + GameState.titleBarHeight);
               }

               GameState.sprites[GameState.titleFont].setColorIndex(GameState.titleColor);
               GameState.sprites[GameState.titleFont].drawTextWithColor(GameState.screen, GameLogic.getAsset(GameState.textId), 88, GameState.titleY, 16777219, GameState.menuTextWidth, 0, -1);
            }

            GameState.sprites[0].textStyle = GameState.savedTextStyle;
         } else {
            GameState.screen.setClip(GameState.panelX, GameState.panelY, GameState.panelWidth, GameState.windowHeight);
            if (GameState.textId != -1) {
               if (GameState.hasTitleBar) {
                  GameState.screen.setColor(-13148160);
                  GameState.screen.fillRect(GameState.titleBarX, GameState.titleBarY, GameState.titleBarWidth, GameState.titleBarHeight);
                  GameState.screen.setColor(-4466345);
                  GameState.screen.drawLine(GameState.titleBarX, GameState.titleBarY - 1, GameState.titleBarX + GameState.titleBarWidth, GameState.titleBarY - 1);
                  GameState.screen.drawLine(GameState.titleBarX, GameState.titleBarY + GameState.titleBarHeight, GameState.titleBarX + GameState.titleBarWidth, GameState.titleBarY + GameState.titleBarHeight);
               }

               GameState.sprites[GameState.titleFont].setColorIndex(GameState.titleColor);
               GameState.sprites[GameState.titleFont].drawTextWithColor(GameState.screen, GameLogic.getAsset(GameState.textId), 88, GameState.titleY, 16777219, GameState.menuTextWidth, 0, -1);
            }

            if (GameState.menuType != 5) {
               int hiddenRows = 0;
               int firstRow;
               // The window ends at the cursor once the cursor is past the first page: 9 visible,
               // 12 items and cursor 10 give rows 2 to 10.
               int lastRow = ScriptEngine.clamp((firstRow = ScriptEngine.clamp(GameState.menuCursor + 1 - GameState.visibleItems, 0, GameState.menuCount)) + GameState.visibleItems, 0, GameState.menuCount);

               for(int row = firstRow; row < lastRow; ++row) {
                  // Rows with state bit 2 are not drawn, and later rows move up into their place,
                  // which keeps the cursor's y in step.
                  if ((GameState.itemStates[row] & 2) != 0) {
                     ++hiddenRows;
                  } else {
                     // Colours by state: bit 1 uses 7, bit 4 uses 5, the selected row
                     // selectedColor (and the cursor moves beside it), any other row itemColor.
                     if ((GameState.itemStates[row] & 1) != 0) {
                        GameState.sprites[GameState.itemFont].setColorIndex(7);
                     } else if ((GameState.itemStates[row] & 4) != 0) {
                        GameState.sprites[GameState.itemFont].setColorIndex(5);
                     } else if (GameState.menuCursor == row) {
                        GameState.sprites[GameState.itemFont].setColorIndex(GameState.selectedColor);
                        if (GameState.cursor != null) {
                           GameState.cursor.setPosition(12, 5 + 13 * (row - hiddenRows - firstRow) + by);
                        }
                     } else {
                        GameState.sprites[GameState.itemFont].setColorIndex(GameState.itemColor);
                     }

                     int itemId;
                     byte[] text;
                     // Negative ids, the -1 and -2 setting items, draw text asset 28 with the
                     // argument set by showSoftkey.
                     if ((itemId = GameState.menuItems[row]) >= 0) {
                        text = GameLogic.getAsset(itemId);
                     } else {
                        text = GameLogic.getAsset(28);
                     }

                     GameState.savedTextStyle = GameState.sprites[0].textStyle;
                     showSoftkey(GameState.itemFont, itemId);
                     int rowY = 13 * (row - hiddenRows - firstRow) + by;
                     // State bit 8 on the selected row draws its text as a label framed with
                     // sprite (0, 2).
                     if ((GameState.itemStates[row] & 8) != 0 && GameState.menuCursor == row) {
                        GameLogic.drawLabel(GameState.screen, text, GameState.sprites[GameState.itemFont], bx, rowY, GameState.itemAnchor, GameLogic.getSprite(0, 2), 0, 1);
                     } else {
                        GameState.sprites[GameState.itemFont].drawText(GameState.screen, text, bx, rowY, GameState.itemAnchor);
                     }

                     if (GameState.itemIcons[row] != null) {
                        GameState.itemIcons[row].drawFrame(GameState.screen, GameState.itemIconFrames[row], 0, bx + 40, rowY, 0, 0, 0);
                     }

                     // Menu type 7 adds each level's best score for the slot, right-aligned at x
                     // 169.
                     if (GameState.menuType == 7) {
                        byte[] scoreText = GameLogic.getAsset(22);
                        int score = ScriptEngine.getLevelScore(row, GameState.selectedSlot);
                        GameState.sprites[GameState.itemFont].setColorIndex(3);
                        Renderer.setNumberArg(score, 0);
                        GameState.sprites[GameState.itemFont].drawText(GameState.screen, scoreText, 169, 13 * (row - hiddenRows - firstRow) + by, 8);
                        GameState.sprites[GameState.itemFont].setColorIndex(2);
                     }

                     GameState.sprites[0].textStyle = GameState.savedTextStyle;
                  }
               }

               // Type 7 footer: a divider at y 185, the total score, and at the top a label chosen
               // by selectedSlot.
               if (GameState.menuType == 7) {
                  GameState.screen.setColor(-16720384);
                  GameState.screen.drawLine(0, 185, 176, 185);
                  GameState.sprites[GameState.itemFont].setColorIndex(2);
                  byte[] scoreText = GameLogic.getAsset(22);
                  GameState.sprites[GameState.itemFont].drawText(GameState.screen, GameLogic.getAsset(37), bx, 190, 0);
                  GameState.sprites[GameState.itemFont].setColorIndex(3);
                  Renderer.setNumberArg(GameState.totalScore, 0);
                  GameState.sprites[GameState.itemFont].drawText(GameState.screen, scoreText, 169, 190, 8);
                  GameState.sprites[GameState.itemFont].setColorIndex(2);
                  GameLogic.drawLabel(GameState.screen, GameLogic.getAsset(65551 + (GameState.selectedSlot - 1)), GameState.sprites[GameState.itemFont], 88, 29, 1, GameLogic.getSprite(0, 2), 0, 1);
               }
            } else if (GameState.showingMessage) {
               int messageId;
               byte[] text = GameLogic.getAsset(messageId = GameState.messageTextId);
               // Message 65612 is drawn plain with text argument 0 set to -1; other messages use
               // itemColor. The drawn height goes to messageHeight, and scrollOffset shifts the
               // text vertically.
               if (messageId == 65612) {
                  Renderer.setTextArg(-1, 0);
                  GameState.messageHeight = GameState.sprites[GameState.itemFont].drawPlainText(GameState.screen, text, 88, GameState.itemsY + GameState.scrollOffset, 16777233, 150, 0);
               } else {
                  GameState.sprites[GameState.itemFont].setColorIndex(GameState.itemColor);
                  GameState.messageHeight = GameState.sprites[GameState.itemFont].drawTextWithColor(GameState.screen, text, 88, GameState.itemsY + GameState.scrollOffset, 16777233, 150, 0, -1);
               }
            } else {
               GameLogic.drawRow(GameState.menuItems[GameState.menuCursor]);
            }
         }

         GameLogic.drawStatusBar();
         // Change flags are cleared only after a full draw, so the next paint skips the body
         // unless something changes.
         GameState.pendingRedraw = false;
         GameState.cursorMoved = false;
      }

      if (GameState.hasArrows) {
         GameState.screen.setClip(0, 0, 176, 220);
         GameState.arrowUp.paint(false);
         GameState.arrowDown.paint(false);
      }

      if (GameState.leftArrowActor != null) {
         GameState.screen.setClip(GameState.leftArrowActor.x - 10 + 1, GameState.leftArrowActor.y, 10, 9);
         GameState.leftArrowActor.paint(false);
      }

      if (GameState.rightArrowActor != null) {
         GameState.screen.setClip(GameState.rightArrowActor.x, GameState.rightArrowActor.y, 10, 9);
         GameState.rightArrowActor.paint(false);
      }

      if (GameState.hasCursor) {
         GameState.screen.setClip(0, 0, 176, 220);
         GameState.cursor.paint(false);
      }

   }

   /**
    * Clears behind the menu before paintMenu draws it. On a full repaint of a panel menu with
    * hasFrame, 16-pixel frame tiles are laid around the panel: four corners, frameColumns tiles
    * along top and bottom and frameRows down each side, with the panel fill after them. Between
    * full repaints the areas under arrows are restored, and when a cursor exists its area is
    * restored from the buffer.
    */
   static final void drawLevelOverlay() {
      if (GameState.hasPanel) {
         if (GameState.panelWidth == 0 || GameState.windowHeight == 0) {
            return;
         }

         if (GameState.pendingRedraw) {
            GameState.screen.setClip(0, 0, 176, 220);
            if (GameState.hasFrame) {
               if (GameState.frameDirty) {
                  GameState.frameDirty = false;
                  GameLogic.clearOverlay();
               }

               Renderer frame = GameLogic.getSprite(0, 2);
               int ox = GameState.panelX - 16;
               int oy = GameState.panelY - 16;
               int width = GameState.panelWidth;
               int height = GameState.windowHeight;
               // The right and bottom tiles sit 16 pixels past the panel's far edge: panelX 29 and
               // width 117 put ox at 13 and ox2 at 146.
               int ox2 = ox + width + 16;
               int oy2 = oy + height + 16;
               frame.drawFrame(GameState.screen, 0, ox, oy, 0, 0, 0);
               frame.drawFrame(GameState.screen, 1, ox2, oy, 0, 0, 0);
               frame.drawFrame(GameState.screen, 3, ox, oy2, 0, 0, 0);
               frame.drawFrame(GameState.screen, 2, ox2, oy2, 0, 0, 0);
               int stepX = 16;

               for(int k = 1; k <= GameState.frameColumns; ++k) {
                  frame.drawFrame(GameState.screen, 4, ox + stepX, oy, 0, 0, 0);
                  frame.drawFrame(GameState.screen, 5, ox + stepX, oy2, 0, 0, 0);
                  stepX += 16;
               }

               int stepY = 16;

               for(int k = 1; k <= GameState.frameRows; ++k) {
                  frame.drawFrame(GameState.screen, 6, ox, oy + stepY, 0, 0, 0);
                  frame.drawFrame(GameState.screen, 7, ox2, oy + stepY, 0, 0, 0);
                  stepY += 16;
               }
            }
         }

         if (GameState.pendingRedraw || GameState.cursorMoved || GameState.showingMessage) {
            fillRectWithBorder(GameState.panelX, GameState.panelY, GameState.panelWidth, GameState.windowHeight, -13148160, -4466345);
         }
      }

      if (GameState.hasArrows && !GameState.cursorMoved && !GameState.pendingRedraw) {
         if (GameState.menuLayout == 1) {
            GameState.screen.setColor(GameState.arrowBgColor);
            GameState.screen.setClip(GameState.arrowAX - 10 + 1, GameState.arrowAY, 10, 9);
            GameState.screen.fillRect(GameState.arrowAX - 10 + 1, GameState.arrowAY, 10, 9);
            GameState.screen.setClip(GameState.arrowBX, GameState.arrowBY, 10, 9);
            GameState.screen.fillRect(GameState.arrowBX, GameState.arrowBY, 10, 9);
         } else {
            GameState.screen.setClip(GameState.arrowAX, GameState.arrowAY, 9, 10);
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
            GameState.screen.setClip(GameState.arrowBX, GameState.arrowBY, 9, 10);
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
         }
      }

      if (GameState.leftArrowActor != null && !GameState.cursorMoved && !GameState.pendingRedraw) {
         GameState.screen.setColor(GameState.arrowBgColor);
         GameState.screen.setClip(GameState.leftArrowActor.x - 10 + 1, GameState.leftArrowActor.y, 10, 9);
         GameLogic.drawBufferAt(GameState.screen, 0, 0);
      }

      if (GameState.rightArrowActor != null && !GameState.cursorMoved && !GameState.pendingRedraw) {
         GameState.screen.setColor(GameState.arrowBgColor);
         GameState.screen.setClip(GameState.rightArrowActor.x, GameState.rightArrowActor.y, 10, 9);
         GameLogic.drawBufferAt(GameState.screen, 0, 0);
      }

      if (GameState.hasCursor) {
         if (GameState.cursor.animation == 4) {
            GameLogic.setRedrawArea(GameState.cursor.x - 13, GameState.cursor.y - 12, 26, 25);
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
         } else {
            GameLogic.setRedrawArea(GameState.cursor.x - 13, GameState.cursor.y - 12, 26, 25);
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
            // Unless the cursor plays animation 4, the 16-pixel band to its right is restored too
            // and pendingRedraw is set, so the paintMenu call that follows redraws the whole menu.
            GameLogic.setRedrawArea(GameState.cursor.x + 13, GameState.cursor.y - 8, 176, 16);
            GameLogic.drawBufferAt(GameState.screen, 0, 0);
            GameState.pendingRedraw = true;
         }
      }

   }

   /**
    * Fills the rectangle and draws a one-pixel border just outside its top, left and right and
    * along the row below it; the clip is not changed, so callers set it.
    */
   static final void fillRectWithBorder(int x, int y, int width, int height, int fillColor, int borderColor) {
      GameState.screen.setColor(fillColor);
      GameState.screen.fillRect(x, y, width, height);
      GameState.screen.setColor(borderColor);
      GameState.screen.drawLine(x - 1, y - 1, x + width, y - 1);
      GameState.screen.drawLine(x, y + height, x + width, y + height);
      GameState.screen.drawLine(x - 1, y, x - 1, y + height);
      GameState.screen.drawLine(x + width, y, x + width, y + height);
   }

   /**
    * Moves menuCursor one step per key press and keeps it off disabled rows; nothing happens while
    * the cursor animates or the menu is empty. Layouts 0 and 1 listen to different key masks.
    */
   static final void updateMenuLayout() {
      if (!GameState.cursorBusy) {
         int menuCount;
         if ((menuCount = GameState.menuCount) <= 0) {
            return;
         }

         int keyPrev;
         int keyNext;
         if (GameState.menuLayout == 0) {
            keyPrev = 16388;
            keyNext = 33024;
         } else {
            keyPrev = 4240;
            keyNext = 8768;
         }

         int movedBack = 0;
         if (ScriptEngine.isPressed(keyPrev)) {
            // Type 7 pages by visibleItems and keeps the cursor on a page's last row, between
            // visibleItems - 1 and the last item. With 20 items and 9 visible, next goes 8, 17, 19
            // and wraps to 8; previous goes 19, 10, 8, and from 8 to 19.
            if (GameState.menuType == 7) {
               if (GameState.menuCursor == GameState.visibleItems - 1) {
                  GameState.menuCursor = GameState.menuCount - 1;
               } else if (GameState.menuCursor - GameState.visibleItems <= GameState.visibleItems - 1) {
                  GameState.menuCursor = GameState.visibleItems - 1;
               } else {
                  GameState.menuCursor -= GameState.visibleItems;
               }
            } else {
               // keyPrev moves back one item. Adding count - 1 avoids a negative modulo: 0 with 5
               // items gives 4.
               GameState.menuCursor += menuCount - 1;
            }

            movedBack = 1;
            GameState.cursorMoved = true;
         } else if (ScriptEngine.isPressed(keyNext)) {
            if (GameState.menuType == 7) {
               if (GameState.menuCursor == GameState.menuCount - 1) {
                  GameState.menuCursor = GameState.visibleItems - 1;
               } else if (GameState.menuCursor + GameState.visibleItems >= GameState.menuCount) {
                  GameState.menuCursor = GameState.menuCount - 1;
               } else {
                  GameState.menuCursor += GameState.visibleItems;
               }
            } else {
               ++GameState.menuCursor;
            }

            GameState.cursorMoved = true;
         }

         // Wraps after next on the last item: 4 + 1 with 5 items gives 0.
         GameState.menuCursor %= menuCount;
         int startCursor = GameState.menuCursor;

         // Skips rows with state bit 1, 2 or 4 in the direction of movement, forward when no key
         // moved, and stops after a full lap when every row would be skipped.
         while((GameState.itemStates[GameState.menuCursor] & 2) != 0 || (GameState.itemStates[GameState.menuCursor] & 1) != 0 || (GameState.itemStates[GameState.menuCursor] & 4) != 0) {
            GameState.menuCursor += movedBack != 0 ? menuCount - 1 : 1;
            GameState.menuCursor %= menuCount;
            if (GameState.menuCursor == startCursor) {
               break;
            }
         }

      }
   }

   /**
    * Configures the shared menu fields for a menu type: item list, title text, layout, colours,
    * positions, panel, title bar, fonts and cursor. Each call with a type of 0 or more clears item
    * states and icons first, and a visibleItems left at -1 becomes the full item count. Afterwards
    * it sets the header through resetStatus, spawns arrows when enabled and, unless the cursor is
    * busy, replaces the cursor entity; negative types change nothing.
    */
   static final void openScreen(int menuType) {
      if (menuType >= 0) {
         int headerA = -1;
         int headerB = -1;

         int i;
         for(i = 0; i < GameState.itemStates.length; ++i) {
            GameState.itemStates[i] = 0;
         }

         for(i = 0; i < GameState.itemIcons.length; ++i) {
            GameState.itemIcons[i] = null;
            GameState.itemIconFrames[i] = -1;
         }

         GameState.visibleItems = -1;
         switch(menuType) {
         case 0:
            GameState.menuItems = GameState.mainMenuItems;
            GameState.textId = 65536;
            GameState.menuLayout = 0;
            GameState.itemColor = 2;
            GameState.selectedColor = 3;
            GameState.titleColor = 4;
            GameState.arrowBgColor = -13148160;
            headerA = -1;
            headerB = 17;
            GameState.titleY = 12;
            GameState.menuX = 88;
            GameState.itemsY = 56;
            GameState.itemAnchor = 17;
            GameState.panelX = 0;
            GameState.panelY = 0;
            GameState.panelWidth = 176;
            GameState.windowHeight = 220;
            GameState.hasArrows = false;
            GameState.fixedArrows = false;
            GameState.hasFrame = false;
            GameState.hasPanel = false;
            GameState.visibleItems = 11;
            GameState.menuCursor = 0;
            GameState.hasTitleBar = true;
            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            // With no save state, the first item is hidden and the cursor starts on the second.
            if (ScriptEngine.getSaveState() == -1) {
               GameState.itemStates[0] |= 2;
               GameState.menuCursor = 1;
            }

            GameState.hasCursor = true;
            break;
         case 1:
            GameState.menuItems = GameState.pauseMenuItems;
            // menuCount is set before updateMenuItems, which sizes the panel from it.
            GameState.menuCount = GameState.menuItems.length;
            GameState.textId = -1;
            GameState.menuLayout = 0;
            GameState.itemColor = 2;
            GameState.selectedColor = 3;
            GameState.titleColor = 4;
            GameState.arrowBgColor = -13148160;
            headerA = -1;
            headerB = 17;
            GameState.menuX = 87;
            GameState.panelX = 29;
            GameState.panelWidth = 117;
            GameState.hasArrows = false;
            GameState.fixedArrows = false;
            GameState.hasFrame = false;
            GameState.hasPanel = true;
            GameState.hasTitleBar = false;
            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            GameState.menuCursor = 0;
            GameState.hasCursor = false;
            updateMenuItems();
            break;
         case 2:
            // Stage index 0 or -1 selects the other level list.
            if (GameState.stageIndex != 0 && GameState.stageIndex != -1) {
               GameState.menuItems = GameState.levelMenuItems;
            } else {
               GameState.menuItems = GameState.levelMenuItemsAlt;
            }

            GameState.textId = 65545;
            GameState.menuLayout = 0;
            GameState.itemColor = 2;
            GameState.selectedColor = 3;
            GameState.titleColor = 4;
            GameState.arrowBgColor = -13148160;
            headerA = 18;
            headerB = 17;
            GameState.titleY = 12;
            GameState.menuX = 88;
            GameState.itemsY = 56;
            GameState.itemAnchor = 17;
            GameState.panelX = 0;
            GameState.panelY = 0;
            GameState.panelWidth = 176;
            GameState.windowHeight = 220;
            GameState.hasArrows = false;
            GameState.fixedArrows = false;
            GameState.visibleItems = 11;
            GameState.hasFrame = false;
            GameState.hasPanel = false;
            GameState.hasTitleBar = true;
            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.pendingRedraw = true;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            GameState.hasCursor = true;
            break;
         case 3:
            GameState.menuItems = GameState.optionsItems;
            GameState.textId = 65540;
            GameState.menuLayout = 0;
            GameState.itemColor = 2;
            GameState.selectedColor = 3;
            GameState.titleColor = 4;
            GameState.arrowBgColor = -13148160;
            headerA = -1;
            headerB = 17;
            GameState.titleY = 12;
            GameState.menuX = 88;
            GameState.itemsY = 36;
            GameState.itemAnchor = 17;
            GameState.panelX = 0;
            GameState.panelY = 0;
            GameState.panelWidth = 176;
            GameState.windowHeight = 220;
            GameState.hasArrows = false;
            GameState.fixedArrows = false;
            GameState.visibleItems = 9;
            GameState.hasFrame = false;
            GameState.hasPanel = false;
            GameState.hasTitleBar = true;
            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.pendingRedraw = true;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            GameState.menuCursor = 1;

            for(i = 0; i < GameState.menuItems.length; ++i) {
               // Items 9, 8, 10 and 27 get state 4 (skipped by navigation, drawn in colour 5) and
               // the item after each gets state 8 (drawn as a label when selected); such an item
               // cannot be last, since i + 1 is written.
               if (GameState.menuItems[i] == 9 || GameState.menuItems[i] == 8 || GameState.menuItems[i] == 10 || GameState.menuItems[i] == 27) {
                  GameState.itemStates[i] |= 4;
                  GameState.itemStates[i + 1] |= 8;
               }
            }

            GameState.hasCursor = true;
            break;
         case 4:
            GameState.textId = GameState.nextAction;
            GameState.menuLayout = 0;
            GameState.itemColor = 2;
            GameState.selectedColor = 3;
            GameState.titleColor = 2;
            GameState.arrowBgColor = -13148160;
            headerA = -1;
            headerB = 17;
            GameState.hasArrows = false;
            GameState.fixedArrows = false;
            GameState.hasFrame = false;
            GameState.hasPanel = true;
            GameState.itemAnchor = 17;
            GameState.panelX = 0;
            GameState.panelWidth = 176;
            GameState.menuCursor = 1;
            GameState.menuItems = GameState.confirmItems;
            GameState.menuCount = GameState.menuItems.length;
            updateMenuItems();
            GameState.hasTitleBar = true;
            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            GameState.hasCursor = false;
            break;
         case 5:
            GameState.menuLayout = 0;
            GameState.panelX = 0;
            GameState.panelY = 0;
            GameState.panelWidth = 176;
            GameState.windowHeight = 220;
            GameState.hasArrows = false;
            GameState.fixedArrows = false;
            GameState.hasFrame = false;
            GameState.hasPanel = false;
            GameState.itemAnchor = 17;
            // Type 5 either lists items under a title or, while a message is shown, places the
            // text near the bottom at y 204 with no title; the header pair then depends on whether
            // screen 14 lies beneath the current screen.
            if (!GameState.showingMessage) {
               GameState.menuCursor = 0;
               headerA = 18;
               GameState.itemsY = 34;
               GameState.titleY = 12;
               GameState.hasTitleBar = true;
               GameState.itemColor = 2;
            } else {
               headerB = -1;
               headerA = -1;
               GameState.itemsY = 204;
               GameState.hasTitleBar = false;
               GameState.textId = -1;
               GameState.itemColor = 8;
               if (GameState.messageTextId == 65612) {
                  if (getIndexedLevel(GameState.currentScreen) == 14) {
                     headerB = 19;
                  } else {
                     headerA = 18;
                  }
               } else {
                  headerA = 18;
               }
            }

            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.selectedColor = 3;
            GameState.titleColor = 4;
            GameState.arrowBgColor = -13148160;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            GameState.hasCursor = false;
            break;
         case 6: {
            GameState.menuItems = GameState.slotMenuItems;
            GameState.textId = 65550;
            GameState.menuLayout = 0;
            GameState.itemColor = 2;
            GameState.selectedColor = 3;
            GameState.titleColor = 4;
            GameState.arrowBgColor = -13148160;
            headerA = 18;
            headerB = 17;
            GameState.titleY = 12;
            GameState.menuX = 88;
            GameState.itemsY = 56;
            GameState.itemAnchor = 17;
            GameState.panelX = 0;
            GameState.panelY = 0;
            GameState.panelWidth = 176;
            GameState.windowHeight = 220;
            // The cursor starts on the active party's slot, turned from 1-based to 0-based.
            GameState.menuCursor = ScriptEngine.getActiveParty() - 1;
            GameState.hasArrows = false;
            GameState.fixedArrows = false;
            GameState.hasFrame = false;
            GameState.hasPanel = false;
            GameState.hasTitleBar = true;
            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            GameState.hasCursor = true;
            // Slot 3's row stays hidden until level 0 is flagged for slot 3.
            if (!ScriptEngine.isFlagBitSet(0, 3)) {
               GameState.itemStates[2] |= 2;
            }

            Renderer icons = GameLogic.getSprite(1, 2);

            // Each unlocked slot gets an icon from sprite (1, 2) through GameLogic.drawSprite.
            for(int slot = 1; slot <= 3; ++slot) {
               if (ScriptEngine.isUnlocked(slot)) {
                  GameLogic.drawSprite(slot - 1, icons, 8);
               }
            }
            break;
         }
         case 7:
            headerA = -1;
            headerB = -1;
            if (GameState.stageIndex != 0 && GameState.stageIndex != -1) {
               GameState.menuItems = GameState.levelMenuItems;
            } else {
               GameState.menuItems = GameState.levelMenuItemsAlt;
            }

            GameState.textId = 65541;
            GameState.menuLayout = 0;
            GameState.itemColor = 2;
            GameState.selectedColor = 2;
            GameState.titleColor = 4;
            GameState.arrowBgColor = -13148160;
            if (getIndexedLevel(GameState.currentScreen) == 14) {
               headerB = 19;
            } else {
               headerA = 18;
            }

            GameState.titleY = 12;
            GameState.menuX = 7;
            GameState.itemsY = 53;
            GameState.itemAnchor = 20;
            GameState.panelX = 0;
            GameState.panelY = 0;
            GameState.panelWidth = 176;
            GameState.windowHeight = 220;
            GameState.hasArrows = false;
            GameState.fixedArrows = true;
            GameState.visibleItems = 9;
            GameState.hasFrame = false;
            GameState.hasPanel = false;
            GameState.arrowAX = 84;
            GameState.arrowBX = 84;
            // The cursor starts on the last row of the first page, 8 with 9 visible, matching
            // updateMenuLayout's paging.
            GameState.menuCursor = GameState.visibleItems - 1;
            GameState.hasTitleBar = true;
            GameState.titleBarX = 0;
            GameState.titleBarY = 0;
            GameState.titleBarWidth = 176;
            GameState.titleBarHeight = 24;
            GameState.titleFont = 0;
            GameState.itemFont = 0;
            GameState.hasCursor = false;
            break;
         default:
            break;
         }

         GameState.menuType = menuType;
         GameState.menuCount = GameState.menuItems.length;
         if (GameState.visibleItems == -1) {
            GameState.visibleItems = GameState.menuCount;
         }

         GameState.frameDirty = true;
         GameLogic.resetStatus(headerA, headerB);
         if (GameState.hasArrows) {
            int sideA;
            int sideB;
            if (GameState.menuLayout == 0) {
               sideA = 2;
               sideB = 3;
               if (!GameState.fixedArrows) {
                  GameState.arrowAX = GameState.menuX - 4;
                  GameState.arrowBX = GameState.arrowAX;
               }

               // Layout 0 arrows sit 11 pixels above the first row and just below the last visible
               // row; layout 1 arrows sit 45 pixels either side of the item.
               GameState.arrowAY = GameState.itemsY - 5 - 6;
               GameState.arrowBY = GameState.itemsY + GameState.visibleItems * 13 + 5 - 6;
            } else {
               sideA = 0;
               sideB = 1;
               GameState.arrowAX = GameState.menuX - 45;
               GameState.arrowAY = GameState.itemsY - 4;
               GameState.arrowBX = GameState.menuX + 45;
               GameState.arrowBY = GameState.arrowAY;
            }

            GameLogic.releaseResources();
            Renderer arrows;
            GameState.arrowUp = EntityManager.spawnSimpleEntity(arrows = GameLogic.getSprite(0, 2), sideA, GameState.arrowAX, GameState.arrowAY, 0);
            GameState.arrowDown = EntityManager.spawnSimpleEntity(arrows, sideB, GameState.arrowBX, GameState.arrowBY, 0);
         }

         // A busy cursor is left alone so its animation can finish; otherwise the old cursor is
         // removed before a new one is spawned with animation 4.
         if (GameState.hasCursor && !GameState.cursorBusy) {
            if (GameState.cursor != null) {
               GameState.cursor.remove();
               GameState.cursor = null;
            }

            GameState.cursor = EntityManager.spawnSimpleEntity(GameLogic.getSprite(2, 5), 4, 0, 0, 0);
         }

      }
   }
}
