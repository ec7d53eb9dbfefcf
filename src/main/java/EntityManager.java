/**
 * EntityManager - 游戏实体管理器
 * 负责管理游戏中所有Actor实例的分配、回收和更新
 */
final class EntityManager {

    /**
     * 设置临时数组引用
     * 
     * @param data 临时数组数据
     */
    static final void setScratchShorts(short[] data) {
        // Stores the caller's array reference in the shared Actor.scratchShorts field without
        // copying it, so later writes through either reference are seen by both.
        Actor.scratchShorts = data;
    }

    /**
     * 创建新实体
     * 
     * @param spritePool 精灵池
     * @param spriteId   精灵ID
     * @param x          X坐标
     * @param y          Y坐标
     * @param type       实体组
     * @return 新创建的Actor实例
     */
    static final Actor spawnSimpleEntity(Renderer spritePool, int spriteId, int x, int y, int type) {
        // Uses flags 0 and entityType 0; the same defaults apply to group-only creation.
        return createEntityWithFlags(spritePool, spriteId, x, y, type, 0, 0);
    }

    /**
     * 创建带标志的实体
     * 
     * @param spritePool 精灵池
     * @param spriteId   精灵ID
     * @param x          X坐标
     * @param y          Y坐标
     * @param type       实体组
     * @param flags      实体标志
     * @return 新创建的Actor实例
     */
    static final Actor createEntityWithGroup(Renderer spritePool, int spriteId, int x, int y, int type, int flags) {
        return createEntityWithFlags(spritePool, spriteId, x, y, type, flags, 0);
    }

    /**
     * 创建完整配置的实体
     * 
     * @param spritePool 精灵池
     * @param spriteId   精灵ID
     * @param x          X坐标
     * @param y          Y坐标
     * @param type       实体组
     * @param flags      实体标志
     * @param entityType 具体实体类型
     * @return 新创建的Actor实例
     */
    static final Actor createEntityWithFlags(Renderer spritePool, int spriteId, int x, int y, int type, int flags, int entityType) {
        // acquireEntity may return a recycled actor that still holds an earlier sprite, position
        // and flags, so each field below is overwritten instead of relying on constructor
        // defaults.
        Actor actor = acquireEntity();
        // Clears the scroll-follow bit 0x800, which a reused actor may still carry; drawGroup
        // shifts any actor with it by scrollX << 8 on every draw.
        actor.stateFlags &= ~0x800;
        actor.sprite = spritePool;
        actor.setAnimation(spriteId);
        actor.x = x;
        actor.y = y;
        actor.group = type;
        actor.flags = flags;
        actor.entityType = entityType;
        // A fresh actor starts with link -1 and animState 0; drawGroup passes animState to
        // setColorIndex before each paint.
        actor.link = -1;
        actor.animState = 0;
        // Computed from the position set just above, so it must come after x and y. drawGroup
        // skips blocked actors until refreshBlockedFlags recomputes the value.
        actor.blocked = GameLogic.isBlockedAt(actor.x, actor.y);
        return actor;
    }

    /**
     * 释放所有实体
     */
    static final void releaseAllEntities() {
        // Entities fill slots from index 0 with no gaps, because acquireEntity takes the first
        // null slot. That makes activeCount a valid loop bound here and in the other loops over
        // Actor.entities.
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor.entities[i].release();
            Actor.entities[i].stateFlags &= ~0x1000;
            Actor.entities[i].sprite = null;
            Actor.entities[i] = null;
        }
        // After this every slot below the old count is null, so the next acquireEntity creates new
        // actors from slot 0 with fresh ids.
        Actor.activeCount = 0;
    }

    /**
     * 获取可用的实体（新建或重用已回收的）
     * 
     * @return 可用的Actor实例
     */
    static final Actor acquireEntity() {
        int i;
        // Scans slots in index order and stops at whichever comes first: an empty slot or a
        // reusable recycled actor.
        for (i = 0; i < Actor.entities.length; i++) {
            // A new actor takes a new id and raises activeCount. A reused actor keeps its old id
            // and the count does not change.
            if (Actor.entities[i] == null) {
                Actor.entities[i] = new Actor();
                Actor.entities[i].id = nextShortId();
                Actor.activeCount++;
                break;
            }
            // A slot is reusable only if bit 0x40 is set and 0x1000 is clear. recycleEntity sets
            // both bits, so a just-recycled actor is skipped here while 0x1000 stays set.
            if ((Actor.entities[i].stateFlags & 0x40) != 0 && (Actor.entities[i].stateFlags & 0x1000) == 0) {
                Actor.entities[i].stateFlags &= ~0x40;
                break;
            }
        }
        return Actor.entities[i];
    }

    /**
     * 回收实体（标记为已回收）
     * 
     * @param actor 要回收的Actor实例
     */
    static final void recycleEntity(Actor actor) {
        // Sets 0x40, which hides the actor from drawGroup and marks it for reuse, and 0x1000,
        // which keeps acquireEntity from taking it until that bit is cleared. releaseAllEntities
        // clears 0x1000 before it drops the slot.
        actor.stateFlags |= 0x40;
        actor.stateFlags |= 0x1000;
    }

    /**
     * 重置所有实体状态
     */
    static final void resetAllEntities() {
        // Resets every occupied slot, including recycled actors still marked 0x40.
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor.entities[i].reset();
        }
    }

    /**
     * 重置指定组的实体
     * 
     * @param group 组ID
     */
    static final void resetEntitiesInGroup(int group) {
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor entity;
            if ((entity = Actor.entities[i]).group == group) {
                entity.reset();
            }
        }
    }

    /**
     * 绘制指定组的实体
     * 
     * @param group 组ID
     */
    static final void drawGroup(int group) {
        // Draws only actors that are not blocked, belong to the given group and are not recycled
        // (bit 0x40 clear). Slots are visited in index order, so lower slots paint first and
        // higher ones draw over them.
        for (int i = 0; i < Actor.activeCount; i++) {
            Actor entity;
            if (!(entity = Actor.entities[i]).blocked && entity.group == group && (entity.stateFlags & 0x40) == 0) {
                // Copies facingLeft into bit 1 of flags on every draw, so the flag tracks the
                // facing even when other code changed only facingLeft.
                if (entity.facingLeft) {
                    entity.flags |= 1;
                } else {
                    entity.flags &= ~1;
                }
                // A paused actor is still drawn unless it also has flag 0x2000. Only the
                // pause-plus-0x2000 case is skipped.
                if (!entity.isPaused() || (entity.flags & 0x2000) == 0) {
                    // With flag 0x40000, the sprite offset and clip rectangle are set before the
                    // frame is drawn, and the pending command runs after it. The two steps must
                    // stay on either side of paint.
                    if ((entity.flags & 0x40000) != 0) {
                        ScriptEngine.drawSprite(entity.sprite, entity.animation, Actor.entities[i].frame);
                        GameLogic.setRedrawArea(entity.x - (GameState.scoreBox[2] >> 1), entity.y - GameState.scoreBox[3], GameState.scoreBox[2] + 1, GameState.scoreBox[3]);
                    }
                    // The argument passed to paint is true only when neither flags bit 0x20000 nor
                    // stateFlags bit 0x400 is set. createHudEntity sets 0x400 for top HUD actors.
                    boolean doubleSize = (entity.flags & 0x20000) == 0 && (entity.stateFlags & 0x400) == 0;
                    // The shift is applied through moveBy on each draw, so it builds up across
                    // frames while the bit stays set. scrollX is scaled by 256 before the move.
                    if ((entity.stateFlags & 0x800) != 0) {
                        entity.moveBy(GameState.scrollX << 8, 0);
                    }
                    // The Renderer may be shared by several actors, so the colour index is set
                    // from this actor's animState right before its own paint.
                    entity.sprite.setColorIndex(entity.animState);
                    entity.paint(doubleSize);
                    if ((entity.flags & 0x40000) != 0) {
                        GameLogic.handleHighScores(GameState.pendingCommand);
                    }
                }
            }
        }
    }

    /**
     * 设置跳过标志位
     */
    static final void setSkipFlag() {
        Actor.skipFlags |= 1;
    }

    /**
     * 清除跳过标志位
     */
    static final void clearSkipFlag() {
        Actor.skipFlags &= ~1;
    }

    /**
     * 收集输入标志位（处理各种按钮和方向输入）
     */
    static final void collectInputFlags() {
        // Input flags are rebuilt from scratch on each call. The only carry-over is skipFlags bit
        // 2, which becomes input bit 2.
        clearInputFlags();
        if ((Actor.skipFlags & 2) != 0) {
            addInputFlags(2);
        }
        // Held and pressed are handled separately. Held yields 1024 alone, while a press that is
        // not held yields 1025 (1024 | 1). Likewise the second key yields 2048 or 2050 (2048 | 2).
        if (ScriptEngine.isKeyHeld(4240)) {
            addInputFlags(1024);
        } else if (ScriptEngine.isPressed(4240)) {
            addInputFlags(1025);
        }
        if (ScriptEngine.isKeyHeld(8768)) {
            addInputFlags(2048);
        } else if (ScriptEngine.isPressed(8768)) {
            addInputFlags(2050);
        }
        if (ScriptEngine.isPressed(16384)) {
            addInputFlags(524288);
        }
        if (ScriptEngine.isPressed(4)) {
            addInputFlags(4);
        }
        // With skip bit 1 set (setSkipFlag), this key also sets input bit 1, and the next key also
        // sets input bit 2, on top of their usual 8 and 16.
        if (ScriptEngine.isPressed(2)) {
            if ((Actor.skipFlags & 1) != 0) {
                addInputFlags(1);
            }
            addInputFlags(8);
        }
        if (ScriptEngine.isPressed(8)) {
            if ((Actor.skipFlags & 1) != 0) {
                addInputFlags(2);
            }
            addInputFlags(16);
        }
        // The same mask 33024 is tested again below for bit 512, so both 32 and 512 are always set
        // together. The same holds for 16398 (64 and 4096) and 33664 (8192 and 65536).
        if (ScriptEngine.isPressed(33024)) {
            addInputFlags(32);
        }
        if (ScriptEngine.isPressed(65568)) {
            addInputFlags(128);
        }
        if (ScriptEngine.isPressed(13008)) {
            addInputFlags(256);
        }
        if (ScriptEngine.isPressed(33024)) {
            addInputFlags(512);
        }
        if (ScriptEngine.isPressed(16398)) {
            addInputFlags(64);
        }
        if (ScriptEngine.isPressed(16398)) {
            addInputFlags(4096);
        }
        if (ScriptEngine.isPressed(33664)) {
            addInputFlags(8192);
        }
        if (ScriptEngine.isPressed(4242)) {
            addInputFlags(16384);
        }
        if (ScriptEngine.isPressed(8776)) {
            addInputFlags(32768);
        }
        if (ScriptEngine.isPressed(33664)) {
            addInputFlags(65536);
        }
        if (ScriptEngine.isPressed(128)) {
            addInputFlags(131072);
        }
        if (ScriptEngine.isPressed(512)) {
            addInputFlags(262144);
        }
        // Any bit held in pendingFlags (set by addPendingFlags) is removed from the input. With
        // pendingFlags at Integer.MAX_VALUE, every bit except the sign bit is blocked.
        Actor.inputFlags &= ~Actor.pendingFlags;
        // Bit 1 of stateMask or a visible panel wipes all input for this call, including the
        // carried skip bit.
        if ((GameState.stateMask & 1) != 0 || GameLogic.isPanelVisible()) {
            Actor.inputFlags = 0;
        }
    }

    /**
     * 检查是否准备好执行动作
     * 
     * @return true表示准备好
     */
    static final boolean isActionReady() {
        // Returns true when stateMask bit 1 is set, or when pendingFlags equals Integer.MAX_VALUE
        // (all 31 low bits pending). Any other pending set gives false while bit 1 is clear.
        if ((GameState.stateMask & 1) == 0 && Actor.pendingFlags != Integer.MAX_VALUE) {
            return false;
        }
        return true;
    }

    /**
     * 添加等待标志位
     * 
     * @param flags 要添加的标志位
     */
    static final void addPendingFlags(int flags) {
        // Only bits that collectInputFlags already set can be masked by these. The mask takes
        // effect on its next call, not on the current inputFlags.
        Actor.pendingFlags |= flags;
    }

    /**
     * 移除等待标志位
     * 
     * @param flags 要移除的标志位
     */
    static final void removePendingFlags(int flags) {
        Actor.pendingFlags &= ~flags;
    }

    /**
     * 清除所有等待标志位
     */
    static final void clearPendingFlags() {
        Actor.pendingFlags = 0;
    }

    /**
     * 添加输入标志位
     * 
     * @param flags 要添加的标志位
     */
    static final void addInputFlags(int flags) {
        Actor.inputFlags |= flags;
    }

    /**
     * 检查是否有指定的输入标志位
     * 
     * @param flag 要检查的标志位
     * @return true表示有该标志位
     */
    static final boolean hasInputFlag(int flag) {
        if ((Actor.inputFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 清除所有输入标志位
     */
    static final void clearInputFlags() {
        Actor.inputFlags = 0;
    }

    /**
     * 获取下一个实体短整型ID
     * 
     * @return 新的ID值
     */
    static final short nextShortId() {
        // Pre-increments, so the first id is the counter's start plus 1. As a short it wraps from
        // 32767 to -32768.
        return ++Actor.shortIdCounter;
    }

    /**
     * 根据类型创建精灵
     * 
     * @param type 精灵类型
     * @param x    X坐标
     * @param y    Y坐标
     * @return 创建的Actor实例
     */
    static final Actor createSpriteOfType(int type, int x, int y) {
        Actor actor;
        short[] params;
        // Every case fills the same layout: [0] type, [1] a fresh id, [2] and [3] x and y
        // truncated to short, [4] left 0, [5] a per-type value, [6] always 160, then type-specific
        // slots. The array length is passed as the count. Types 2, 8 and 19 produce identical
        // parameters apart from [0].
        switch (type) {
        case 2:
            (params = new short[10])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 0;
            params[6] = 160;
            params[7] = 1;
            return actor = GameLogic.createActor(params, params.length);

        case 7:
            (params = new short[10])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 0;
            params[6] = 160;
            params[7] = 3;
            params[8] = 1;
            params[9] = 10;
            return actor = GameLogic.createActor(params, params.length);

        case 8:
            (params = new short[10])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 0;
            params[6] = 160;
            params[7] = 1;
            return actor = GameLogic.createActor(params, params.length);

        case 11:
            (params = new short[12])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 17;
            params[6] = 160;
            // Type 11 uses a 12-slot array and sets only [11] among the tail slots, to -1. Slots
            // [7] to [10] stay 0.
            params[11] = -1;
            return actor = GameLogic.createActor(params, params.length);

        case 13:
            (params = new short[10])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 0;
            params[6] = 160;
            params[7] = 3;
            params[8] = 0;
            params[9] = 0;
            return actor = GameLogic.createActor(params, params.length);

        case 19:
            (params = new short[10])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 0;
            params[6] = 160;
            params[7] = 1;
            return actor = GameLogic.createActor(params, params.length);

        case 26:
            (params = new short[10])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 6;
            params[6] = 160;
            params[7] = 3;
            params[8] = 0;
            params[9] = -1;
            return actor = GameLogic.createActor(params, params.length);

        case 44:
            (params = new short[11])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 4;
            params[6] = 160;
            params[7] = 50;
            params[8] = 30;
            params[9] = -40;
            params[10] = -30;
            return actor = GameLogic.createActor(params, params.length);

        case 46:
            (params = new short[12])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 10;
            params[6] = 160;
            params[7] = 20;
            params[8] = 20;
            params[9] = -10;
            params[10] = -20;
            return actor = GameLogic.createActor(params, params.length);

        case 50:
            (params = new short[11])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 0;
            params[6] = 160;
            params[7] = 100;
            params[8] = 20;
            params[9] = -50;
            params[10] = -20;
            return actor = GameLogic.createActor(params, params.length);

        case 65:
            (params = new short[12])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 8;
            params[6] = 160;
            params[7] = 20;
            params[8] = 20;
            params[9] = -10;
            params[10] = -20;
            return actor = GameLogic.createActor(params, params.length);

        case 69:
            (params = new short[11])[0] = (short) type;
            params[1] = nextShortId();
            params[2] = (short) x;
            params[3] = (short) y;
            params[5] = 10;
            params[6] = 160;
            params[7] = 20;
            params[8] = 20;
            params[9] = -10;
            params[10] = -20;
            return actor = GameLogic.createActor(params, params.length);

        // Any type without a case returns null without creating anything, so callers must handle
        // null.
        default:
            return null;
        }
    }

    /**
     * 获取表格值
     * 
     * @param tableIndex 表格索引
     * @param offset     偏移量
     * @return 表格值
     */
    public static final int getTableValue(int tableIndex, int offset) {
        // tableOffsets gives the start of each entry in the flat tableValues array. For example,
        // with tableOffsets[5] = 40 and offset 1, the value read is tableValues[41].
        return Actor.tableValues[Actor.tableOffsets[tableIndex] + offset];
    }

    /**
     * 增加统计计数
     * 
     * @param type 统计类型
     */
    static final void incrementStat(int type) {
        // Maps stat type 0 to scores[7], 1 to scores[9] and 5 to scores[8]. Any other type changes
        // nothing.
        switch (type) {
        case 0:
            GameState.scores[7]++;
            break;

        case 1:
            GameState.scores[9]++;
            break;

        case 5:
            GameState.scores[8]++;
            break;
        }
    }

    /**
     * 设置待处理的目标
     * 
     * @param target   目标对象
     * @param priority 优先级
     */
    static final void setPendingTarget(Actor target, int priority) {
        // Keeps the candidate with the lowest priority value. Ties keep the first one set. After
        // resetPendingTarget (priority 6), set(A,4), set(B,2) and then set(C,2) leave B with
        // priority 2, and any priority of 6 or more is ignored.
        if (priority < Actor.pendingPriority) {
            Actor.pendingPriority = priority;
            Actor.pendingTarget = target;
        }
    }

    /**
     * 检查是否在等待
     * 
     * @return true表示正在等待
     */
    static final boolean isWaitingState() {
        if (Actor.targetState == 2) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否有目标
     * 
     * @return true表示有目标
     */
    static final boolean hasTarget() {
        if (Actor.waitingTarget != null) {
            return true;
        }
        return false;
    }

    /**
     * 重置目标状态
     */
    static final void resetTarget() {
        // 6 matches the reset value of pendingPriority, so applying an untouched pending target
        // gives the same state as this reset.
        Actor.targetState = 6;
        Actor.waitingTarget = null;
    }

    /**
     * 应用待处理的目标
     */
    static final void applyPendingTarget() {
        // The chosen priority becomes targetState, so isWaitingState is true exactly when the
        // applied priority was 2.
        Actor.targetState = Actor.pendingPriority;
        Actor.waitingTarget = Actor.pendingTarget;
    }

    /**
     * 取消等待目标
     */
    static final void cancelWaitingTarget() {
        // Only state 2 is cleared. Targets applied with any other priority stay in place.
        switch (Actor.targetState) {
        case 2:
            resetTarget();
            break;
        }
    }

    /**
     * 刷新实体状态（更新阻挡状态）
     */
    static final void refreshBlockedFlags() {
        Actor actor;
        // Recomputes blocked for the first actorCount pool actors and then for every entity slot,
        // using each actor's current x and y.
        for (int i = 0; i < GameState.actorCount; i++) {
            (actor = GameState.actorPool[i]).blocked = GameLogic.isBlockedAt(actor.x, actor.y);
        }
        for (int i = 0; i < Actor.activeCount; i++) {
            (actor = Actor.entities[i]).blocked = GameLogic.isBlockedAt(actor.x, actor.y);
        }
    }

    /**
     * 查找地面Y坐标
     * 
     * @param x X坐标
     * @param y Y坐标
     * @return 地面Y坐标，-1表示未找到
     */
    static final int findGroundY(int x, int y) {
        // Works in 16-pixel tiles. It first checks the tile holding the pixel just above y: for x
        // = 37 and y = 50, tileX = 2 and tileY = 49 >> 4 = 3.
        int tileX = x >> 4;
        int tileY = y - 1 >> 4;
        int tileType = ScriptEngine.tileTypeAt(tileX, tileY, 1);
        int tileFlag;
        // The mask has bits for tile types 0–5, 7, 8, 18, 19 and 25–28. A tile type outside that
        // set is not treated as ground at all.
        if (((tileFlag = 1 << tileType) & 0x1e0c01bf) == 0) {
            int offsetY;
            // When the upper tile is not ground, y may only sit within one pixel of a tile edge (y
            // & 15 of 0, 1 or 15). Otherwise the result is -1. Then the tile holding y + 1 is
            // tried.
            if ((offsetY = y & 0xf) > 1 && offsetY < 15) {
                return -1;
            }
            tileY = y + 1 >> 4;
            tileType = ScriptEngine.tileTypeAt(tileX, tileY, 1);
            if (((tileFlag = 1 << tileType) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((tileFlag & 0x100) != 0) {
            --tileY;
            tileType = ScriptEngine.tileTypeAt(tileX, tileY, 1);
            if (((tileFlag = 1 << tileType) & 0x1e0c01bf) == 0) {
                ++tileY;
                tileType = ScriptEngine.tileTypeAt(tileX, tileY, 1);
                tileFlag = 1 << tileType;
            }
        }
        int resultY;
        // Types in this mask get a height inside the tile. Any other ground tile (type 8 here)
        // returns the tile's top edge.
        if ((tileFlag & 0x1e0c00bf) != 0) {
            int offsetX = x & 0xf;
            // In mirrored mode the column is measured from the right, so offset 0 becomes 16. The
            // bits 0x40, 0x80 and 0x100 are only ORed into extraFlags and are never cleared here.
            if (GameState.mirrored) {
                offsetX = 16 - offsetX;
                Actor.extraFlags |= 0x40;
            } else {
                Actor.extraFlags |= 0x80;
            }
            if ((tileFlag & 0x1e00000f) != 0) {
                // Types 0–3 and 25–28 (with base 0 or 25) give a step index 0–3, and the height
                // rises by one pixel every four columns. Type 2 at offsetX 5 gives (2 * 16 + 5) /
                // 4 = 9, so the result is tileY * 16 + 9.
                resultY = (tileY << 4) + ((tileType - (((tileFlag & 15) != 0) ? 0 : 25) << 4) + offsetX) / 4;
            } else if ((tileFlag & 786480) != 0) {
                // Types 4, 5, 18 and 19 (with base 4 or 18) give a step index 0 or 1, and the
                // height rises by one pixel every two columns. Type 5 at offsetX 6 gives (16 + 6)
                // / 2 = 11.
                resultY = (tileY << 4) + ((tileType - (((tileFlag & 48) != 0) ? 4 : 18) << 4) + offsetX) / 2;
                Actor.extraFlags |= 0x100;
            } else {
                // Type 7 is the only remaining type in the mask, and it always lands at the middle
                // of the tile.
                resultY = (tileY << 4) + 8;
            }
        } else {
            // Reached by tile type 8, including after the row-up retry, which leaves the result on
            // a tile boundary.
            resultY = tileY << 4;
        }
        return resultY;
    }

    /**
     * 创建HUD实体
     * 
     * @param x      X坐标
     * @param link   链接值
     * @param fromTop 是否从顶部显示
     * @return 创建的Actor实例，失败返回null
     */
    static final Actor createHudEntity(int x, int link, boolean fromTop) {
        Renderer spritePool;
        // drawSprite runs before any position is worked out, because the offsets below read
        // GameState.scoreBox.
        if ((spritePool = GameLogic.getSprite(13, 2)) == null) {
            return null;
        }
        ScriptEngine.drawSprite(spritePool, 0, 0);
        int y = GameState.scoreBox[3] + 5;
        if (fromTop) {
            // Top placement shifts x left by screenWidth - 88 and moves y down 32. For example,
            // with screenWidth 240, x = 300 becomes 148. Bottom placement instead adds
            // screenHeight - 94 to y.
            x -= GameState.screenWidth - 88;
            y += 32;
        } else {
            y += GameState.screenHeight - 94;
        }
        // HUD actors go in group 12. Offsets are taken from scoreBox as it stands after drawSprite.
        // When the sprite is missing, no actor is made.
        Actor entity = createEntityWithFlags(spritePool, 0, x, y, 12, 0, 0);
        if (fromTop) {
            // Bit 0x400 makes drawGroup pass false to paint for top HUD actors.
            entity.stateFlags |= 0x400;
        }
        entity.link = link;
        return entity;
    }

    /**
     * 重置等待计时器
     */
    static final void resetWaitTimer() {
        // The player's link field serves as the timer value here. Setting it to 0 and passing 0
        // for stat 6 clears both inputs that isWaitActive reads.
        GameState.player.link = 0;
        GameLogic.adjustStat(6, 0, false);
    }

    /**
     * 检查是否处于等待状态
     * 
     * @return true表示处于等待状态
     */
    static final boolean isWaitActive() {
        // The wait counts as active while player.link is positive or stat 6 is nonzero.
        if (GameState.player.link > 0 || isTimerBlocked()) {
            return true;
        }
        return false;
    }

    /**
     * 检查计时器是否被阻挡
     * 
     * @return true表示被阻挡
     */
    static final boolean isTimerBlocked() {
        if (GameLogic.getStat(6) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 检查两个矩形是否垂直重叠
     * 
     * @param rect1 矩形1
     * @param rect2 矩形2
     * @return true表示垂直重叠
     */
    static final boolean isOverlappingVertically(short[] rect1, short[] rect2) {
        // Returns false at once when rect1's top (index 1) is above rect2's bottom (index 3).
        // Equal values pass.
        if (rect1[1] < rect2[3]) {
            return false;
        }
        // For rect1 (0,10,10,20) and rect2 (5,0,15,10), maxWidth is 10 and the shift is |max(5,
        // 5)| = 5, so the result is true. A shift larger than the wider rectangle's width gives
        // false.
        int maxWidth = Math.max(rect2[2] - rect2[0], rect1[2] - rect1[0]);
        int offsetX = Math.abs(Math.max(rect2[2] - rect1[2], rect2[0] - rect1[0]));
        if (offsetX <= maxWidth) {
            return true;
        }
        return false;
    }

    /**
     * 根据类型初始化实体
     * 
     * @param actor 要初始化的Actor实例
     */
    static final void initByType(Actor actor) {
        // State is reset before the type-specific setup, and setState(6) plus bit 0x80 follow it,
        // so every type ends in state 6.
        actor.resetState();
        switch (actor.type) {
        case 2:
            actor.setAnimation(10, 7);
            actor.renderMask = 16777280;
            // Type 2 gets symmetric horizontal and vertical limits of ±1792.
            actor.setBoundsX(-1792, 1792);
            actor.setBoundsY(-1792, 1792);
            actor.stateFlags |= 0xa0010;
            break;

        case 8:
            actor.renderMask = 16777217;
            break;
        }
        actor.setState(6);
        actor.stateFlags |= 0x80;
    }

    /**
     * 初始化表格
     */
    static final void initialize() {
        // The 32-slot arrays are allocated only once and survive later calls. Only the count is
        // reset, so stale keys stay until they are overwritten.
        if (Actor.entryKeys == null) {
            Actor.entryKeys = new short[32];
        }
        if (Actor.entryValues == null) {
            Actor.entryValues = new int[32];
        }
        Actor.entryCount = 0;
    }

    /**
     * 重置表格
     */
    static final void resetTables() {
        // Zeroes only the values of live entries. The keys are left in place, but findEntryIndex
        // ignores them once the count is 0.
        for (int i = 0; i < Actor.entryCount; i++) {
            Actor.entryValues[i] = 0;
        }
        Actor.entryCount = 0;
    }

    /**
     * 添加唯一条目
     * 
     * @param key 键
     */
    static final void addUniqueEntry(int key) {
        // Duplicate keys are ignored. There is no capacity check, so a 33rd distinct key overflows
        // the 32-entry arrays created by initialize.
        if (findEntryIndex(key) == -1) {
            Actor.entryKeys[Actor.entryCount] = (short) key;
            Actor.entryValues[Actor.entryCount] = 0;
            ++Actor.entryCount;
        }
    }

    /**
     * 查找条目索引
     * 
     * @param key 键
     * @return 索引，-1表示未找到
     */
    static final int findEntryIndex(int key) {
        // Linear search over the live entries. Keys are stored as short, so an int key outside the
        // short range never matches.
        for (int i = 0; i < Actor.entryCount; i++) {
            if (Actor.entryKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 检查是否在玩家范围内
     * 
     * @param actor 要检查的Actor实例
     * @return true表示在玩家范围内
     */
    static final boolean isInPlayerRange(Actor actor) {
        // Each of these checks refills actor.bounds first, in the layout left, top, right, bottom,
        // and then tests player points against it with inclusive edges.
        actor.fillBounds(actor.bounds);
        return rectContainsPoint(actor.bounds, GameState.player.x, GameState.player.y);
    }

    /**
     * 检查是否在玩家碰撞边缘
     * 
     * @param actor 要检查的Actor实例
     * @return true表示在玩家碰撞边缘
     */
    static final boolean isNearPlayerEdge(Actor actor) {
        actor.fillBounds(actor.bounds);
        // Containment already needs bounds[1] <= player.y, so together with player.y <= bounds[1]
        // this holds only when the player's y equals the top edge exactly, with the hitBox's left
        // or right x inside the bounds.
        if ((rectContainsPoint(actor.bounds, GameState.player.hitBox[0], GameState.player.y) || rectContainsPoint(actor.bounds, GameState.player.hitBox[2], GameState.player.y)) && GameState.player.y <= actor.bounds[1]) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否在玩家区域内
     * 
     * @param actor 要检查的Actor实例
     * @return true表示在玩家区域内
     */
    static final boolean isInPlayerArea(Actor actor) {
        actor.fillBounds(actor.bounds);
        // As with the edge check, this requires the player's x inside the bounds and y exactly on
        // the top edge.
        if (rectContainsPoint(actor.bounds, GameState.player.x, GameState.player.y) && GameState.player.y <= actor.bounds[1]) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否在玩家边缘
     * 
     * @param actor 要检查的Actor实例
     * @return true表示在玩家边缘
     */
    static final boolean isAtPlayerSide(Actor actor) {
        actor.fillBounds(actor.bounds);
        // Both hitBox x values at hitBox[3] must lie inside, so the whole horizontal span at that
        // height is covered.
        if (rectContainsPoint(actor.bounds, GameState.player.hitBox[0], GameState.player.hitBox[3]) && rectContainsPoint(actor.bounds, GameState.player.hitBox[2], GameState.player.hitBox[3])) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否在下边缘范围
     * 
     * @param actor 要检查的Actor实例
     * @return true表示在下边缘
     */
    static final boolean isInLowerRange(Actor actor) {
        actor.fillBounds(actor.bounds);
        // Tests the player's x at hitBox[1] rather than at player.y.
        return rectContainsPoint(actor.bounds, GameState.player.x, GameState.player.hitBox[1]);
    }

    /**
     * 检查是否在中边缘范围
     * 
     * @param actor 要检查的Actor实例
     * @return true表示在中边缘
     */
    static final boolean isInMidRange(Actor actor) {
        actor.fillBounds(actor.bounds);
        // The side points are moved one pixel inward, so a hitBox edge that only touches the
        // bounds counts only when the point one pixel inside also lies within them.
        if (rectContainsPoint(actor.bounds, GameState.player.x, GameState.player.hitBox[1])
            || rectContainsPoint(actor.bounds, GameState.player.hitBox[0] + 1, GameState.player.hitBox[1])
            || rectContainsPoint(actor.bounds, GameState.player.hitBox[2] - 1, GameState.player.hitBox[1])) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否在底边缘范围
     * 
     * @param actor 要检查的Actor实例
     * @return true表示在底边缘
     */
    static final boolean isInBottomRange(Actor actor) {
        // Unlike its neighbours, this does not call fillBounds, so it reads whatever actor.bounds
        // holds from the last fill.
        if (rectContainsPoint(actor.bounds, GameState.player.hitBox[0], GameState.player.hitBox[1]) && rectContainsPoint(actor.bounds, GameState.player.hitBox[2], GameState.player.hitBox[1])) {
            return true;
        }
        return false;
    }

    /**
     * 重置待处理的目标
     */
    static final void resetPendingTarget() {
        Actor.pendingTarget = null;
        // Priority 6 is the ceiling: setPendingTarget accepts only priorities below it after this
        // reset.
        Actor.pendingPriority = 6;
    }

    /**
     * 检查两个矩形是否重叠
     * 
     * @param rect1 矩形1
     * @param rect2 矩形2
     * @return true表示矩形重叠
     */
    static final boolean rectsOverlap(short[] rect1, short[] rect2) {
        // Edges are inclusive, so rectangles that only share a border, such as right 10 and left
        // 10, count as overlapping.
        if (rect1[0] > rect2[2]) {
            return false;
        }
        if (rect1[2] < rect2[0]) {
            return false;
        }
        if (rect1[1] > rect2[3]) {
            return false;
        }
        if (rect1[3] < rect2[1]) {
            return false;
        }
        return true;
    }

    /**
     * 检查点是否在矩形内
     * 
     * @param rect 矩形
     * @param x    X坐标
     * @param y    Y坐标
     * @return true表示点在矩形内
     */
    static final boolean rectContainsPoint(short[] rect, int x, int y) {
        // Inclusive on all four sides. For rect (0,0,10,10), the point (10,10) is inside.
        if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
            return true;
        }
        return false;
    }

    /**
     * 启动计时器
     * 
     * @param type      计时器类型
     * @param value     计时器值
     */
    static final void startTimer(int type, int value) {
        // A timer can start only when no wait is active and type is nonzero. Otherwise the call
        // has no effect, so it cannot restart a running timer.
        if (!isWaitActive() && type != 0) {
            GameState.player.link = value;
            // Passes stat 3 minus the level-scaled cost of the type. The cost is taken from the
            // current stat 3 at the moment of the call.
            GameLogic.adjustStat(3, GameLogic.getStat(3) - GameLogic.scaleByLevel(type, true), false);
        }
    }

    /**
     * 添加渲染标志位
     * 
     * @param flags 要添加的标志位
     */
    static final void addFlagsRender(int flags) {
        Actor.renderFlags |= flags;
    }

    /**
     * 检查是否有指定的渲染标志位
     * 
     * @param flag 要检查的标志位
     * @return true表示有该标志位
     */
    static final boolean hasRenderFlag(int flag) {
        if ((Actor.renderFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置样式标志位
     * 
     * @param flag 要设置的标志位
     */
    static final void setStyleFlag(int flag) {
        Actor.styleFlags |= flag;
    }

    /**
     * 分类放置位置
     * 
     * @param type 类型
     * @param rect 矩形
     * @param flags 标志位
     * @param subtype 子类型
     * @return 分类结果
     */
    public static final int classifyVisibility(int type, short[] rect, int flags, int subtype) {
        // The subtraction happens before the shift, so these are half-extents. For rect
        // (0,0,20,10), the half-extents are 10 and 5 and the centre is (10,5).
        int boundsWidth = rect[2] - rect[0] >> 1;
        int boundsHeight = rect[3] - rect[1] >> 1;
        int centerX = rect[0] + boundsWidth;
        int centerY = rect[1] + boundsHeight;
        int targetType;
        // Type 51 always measures against position 1, and every other type uses the given subtype.
        targetType = ((type == 51) ? 1 : subtype);
        int targetX = GameLogic.getPosX(targetType);
        int targetY = GameLogic.getPosY(targetType);
        int deltaX = targetX - centerX;
        int deltaY = targetY - centerY;
        if (deltaX < 0) {
            deltaX = -deltaX;
        }
        if (deltaY < 0) {
            deltaY = -deltaY;
        }
        // The first two table values of the type are the thresholds for class 1. The outer box
        // adds 44 and 47 to them.
        int tableIndex = Actor.tableOffsets[type];
        int entryWidth = Actor.tableValues[tableIndex + 0];
        int entryHeight = Actor.tableValues[tableIndex + 1];
        int boxWidth = entryWidth + 44;
        int boxHeight = entryHeight + 47;
        // With flag 0x40000, each vertical test is skipped, so only horizontal distance decides
        // the class.
        boolean hasFlag = (flags & 0x40000) != 0;
        int edgeX = deltaX - boundsWidth;
        int edgeY = deltaY - boundsHeight;
        // Distances are measured from the rect's edge, not its centre. With centre (10,5),
        // half-extents (10,5) and a target at (150,20), the gaps are 130 and 10. With table values
        // 100 and 60, the box is 144 by 107, so the result is 2.
        if (edgeX < boxWidth && (hasFlag || edgeY < boxHeight)) {
            // The fixed 88/94 test runs first, so class 0 wins over class 1 whenever both apply.
            if (edgeX < 88 && (hasFlag || edgeY < 94)) {
                return 0;
            }
            if (edgeX < entryWidth && (hasFlag || edgeY < entryHeight)) {
                return 1;
            }
            return 2;
        }
        // Class 3 means the gap lies outside even the enlarged box.
        return 3;
    }

    /**
     * 复制矩形
     * 
     * @param src 源矩形
     * @param dst 目标矩形
     */
    static final void copyRect(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
    }

    /**
     * 设置矩形
     * 
     * @param rect 矩形数组
     * @param left 左边界
     * @param top  上边界
     * @param right 右边界
     * @param bottom 下边界
     */
    static final void setRect(short[] rect, int left, int top, int right, int bottom) {
        rect[0] = (short) left;
        rect[1] = (short) top;
        rect[2] = (short) right;
        rect[3] = (short) bottom;
    }

    /**
     * 偏移矩形
     * 
     * @param rect 矩形数组
     * @param dx  X偏移量
     * @param dy  Y偏移量
     */
    static final void offsetRect(short[] rect, int dx, int dy) {
        // Both the offset and the sum are narrowed to short, so values past 32767 wrap.
        rect[0] += (short) dx;
        rect[1] += (short) dy;
        rect[2] += (short) dx;
        rect[3] += (short) dy;
    }

    /**
     * 检查标志位是否为空
     * 
     * @param flag 要检查的标志位
     * @return true表示标志位为空
     */
    static final boolean isFlagClear(int flag) {
        // Also true when flag is 0. setFlagBits only adds bits, and nothing here clears them.
        if ((Actor.flagBits & flag) == 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置标志位
     * 
     * @param flag 要设置的标志位
     */
    static final void setFlagBits(int flag) {
        Actor.flagBits |= flag;
    }

    /**
     * 重置四边形计数
     */
    static final void resetQuadCount() {
        Actor.quadCount = 0;
    }

    /**
     * 添加四边形数据
     * 
     * @param x1 x1坐标
     * @param y1 y1坐标
     * @param x2 x2坐标
     * @param y2 y2坐标
     * @param dataType 数据类型
     * @return 添加的四边形索引
     */
    static final int addQuad(int x1, int y1, int x2, int y2, int dataType) {
        // Each quad takes four consecutive shorts, so quad 3 uses quadData[12..15]. Its key goes
        // in quadKeys at the same index. The count rises with each add until resetQuadCount.
        int index = Actor.quadCount * 4;
        Actor.quadData[index + 0] = (short) x1;
        Actor.quadData[index + 1] = (short) y1;
        Actor.quadData[index + 2] = (short) x2;
        Actor.quadData[index + 3] = (short) y2;
        Actor.quadKeys[Actor.quadCount] = dataType;
        // Returns the index the quad was stored at, and then moves the count past it.
        return Actor.quadCount++;
    }

    /**
     * 加载四边形数据
     * 
     * @param index 四边形索引
     */
    static final void loadQuad(int index) {
        int baseIndex = index * 4;
        for (int i = 0; i < 4; i++) {
            Actor.quadTmp[i] = Actor.quadData[baseIndex + i];
        }
    }

    /**
     * 根据键查找四边形
     * 
     * @param key 查找键
     * @return 四边形索引，-1表示未找到
     */
    static final int findQuadByKey(int key) {
        // Keys of 0 or below never match, so items added with such keys can be reached only by
        // their index. The same rule applies to segment and shape lookups.
        if (key <= 0) {
            return -1;
        }
        for (int i = 0; i < Actor.quadCount; i++) {
            if (Actor.quadKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 重置线段计数
     */
    static final void resetSegmentCount() {
        Actor.segmentCount = 0;
    }

    /**
     * 添加线段数据
     * 
     * @param x1 x1坐标
     * @param y1 y1坐标
     * @param x2 x2坐标
     * @param y2 y2坐标
     * @param key 键
     * @return 添加的线段索引
     */
    static final int addSegment(short x1, short y1, short x2, short y2, short key) {
        // Same 4-short stride as quads. Besides storing the segment, each add also passes its y2
        // to LevelData.setLevelValue.
        int index = Actor.segmentCount * 4;
        Actor.segmentData[index + 0] = x1;
        Actor.segmentData[index + 1] = y1;
        Actor.segmentData[index + 2] = x2;
        Actor.segmentData[index + 3] = y2;
        LevelData.setLevelValue(y2);
        Actor.segmentKeys[Actor.segmentCount] = key;
        return Actor.segmentCount++;
    }

    /**
     * 获取线段x1坐标
     * 
     * @param index 线段索引
     * @return x1坐标
     */
    static final int getSegmentX1(int index) {
        // These getters read straight from the flat array without checking the index against
        // segmentCount.
        return Actor.segmentData[index * 4 + 0];
    }

    /**
     * 获取线段y1坐标
     * 
     * @param index 线段索引
     * @return y1坐标
     */
    static final int getSegmentY1(int index) {
        return Actor.segmentData[index * 4 + 1];
    }

    /**
     * 获取线段x2坐标
     * 
     * @param index 线段索引
     * @return x2坐标
     */
    static final int getSegmentX2(int index) {
        return Actor.segmentData[index * 4 + 2];
    }

    /**
     * 获取线段y2坐标
     * 
     * @param index 线段索引
     * @return y2坐标
     */
    static final int getSegmentY2(int index) {
        return Actor.segmentData[index * 4 + 3];
    }

    /**
     * 根据键查找线段
     * 
     * @param key 查找键
     * @return 线段索引，-1表示未找到
     */
    static final int findSegmentByKey(int key) {
        if (key <= 0) {
            return -1;
        }
        for (int i = 0; i < Actor.segmentCount; i++) {
            if (Actor.segmentKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 重置形状计数
     */
    static final void resetShapeCount() {
        Actor.shapeCount = 0;
    }

    /**
     * 添加形状数据
     * 
     * @param x X坐标
     * @param y Y坐标
     * @param w 宽度
     * @param h 高度
     * @param rangeFlags 范围标志位
     * @param shapeType 形状类型
     * @return 添加的形状索引
     */
    static final int addRegion(int x, int y, int w, int h, int rangeFlags, int shapeType) {
        // Shapes use a 5-int stride: x, y, w, h and rangeFlags. Shape 2 occupies
        // shapeData[10..14].
        int index = Actor.shapeCount * 5;
        Actor.shapeData[index + 0] = x;
        Actor.shapeData[index + 1] = y;
        Actor.shapeData[index + 2] = w;
        Actor.shapeData[index + 3] = h;
        Actor.shapeData[index + 4] = rangeFlags;
        Actor.shapeKeys[Actor.shapeCount] = shapeType;
        return Actor.shapeCount++;
    }

    /**
     * 加载形状数据
     * 
     * @param index 形状索引
     */
    static final void loadShape(int index) {
        // Copies one shape into shapeTmp. getLoadedShapeValue reads from this copy, so loadShape
        // must run first.
        int baseIndex = index * 5;
        for (int i = 0; i < 5; i++) {
            Actor.shapeTmp[i] = Actor.shapeData[baseIndex + i];
        }
    }

    /**
     * 根据键查找形状
     * 
     * @param key 查找键
     * @return 形状索引，-1表示未找到
     */
    static final int findShapeByKey(int key) {
        if (key <= 0) {
            return -1;
        }
        for (int i = 0; i < Actor.shapeCount; i++) {
            if (Actor.shapeKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取已加载的形状值（参数未被使用）
     * 
     * @param index 索引
     * @return 形状值
     */
    static final int getLoadedShapeValue(int index) {
        // Returns slot 2 (w) of whatever shape loadShape copied last, whatever index is passed.
        return Actor.shapeTmp[2];
    }

    /**
     * 应用显示模式
     */
    static final void applyDisplayMode() {
        if (Actor.soundOn) {
            // The sound parameter is set before setAction(17) so that this call uses it.
            Actor.soundParams[0] = 1536;
            GameState.player.setAction(17);
            return;
        }
        GameState.player.setAction(0);
    }

    /**
     * 检查是否有额外标志位
     * 
     * @return true表示有额外标志位
     */
    static final boolean hasExtraFlag() {
        if ((Actor.extraFlags & 0x100000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否准备好行动
     * 
     * @return true表示准备好行动
     */
    static final boolean isReadyToAct() {
        // 524316 combines input bits 4, 8, 16 and 524288, which collectInputFlags sets for four
        // different presses. Any one of them is enough once waitCounter is 0.
        if (Actor.waitCounter == 0 && hasInputFlag(524316)) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否处于忙碌状态
     * 
     * @return true表示处于忙碌状态
     */
    static final boolean isBusyState() {
        // Busy covers the four animating modes plus mode 7.
        if (!isAnimatingState() && Actor.currentMode != 7) {
            return false;
        }
        return true;
    }

    /**
     * 检查是否处于动画状态
     * 
     * @return true表示处于动画状态
     */
    static final boolean isAnimatingState() {
        // The animating modes are 5, 11, 14 and 15. Every other mode returns false.
        if (Actor.currentMode != 5 && Actor.currentMode != 15 && Actor.currentMode != 14 && Actor.currentMode != 11) {
            return false;
        }
        return true;
    }

    /**
     * 检查标志位是否启用
     * 
     * @return true表示标志位启用
     */
    static final boolean isFlagEnabled() {
        return Actor.flagEnabled;
    }

    /**
     * 获取索引参数
     * 
     * @param index 索引
     * @return 参数值
     */
    static final int getIndexedParam(int index) {
        return Actor.indexedParams[index];
    }

    // Ends the level-end effects when screen 17 is left: the camera flags it sets every tick and
    // its follow target are dropped.
    static final void clearEffects() {
        GameController.setControlFlags2(0);
        GameState.followTarget = null;
    }

    // First spawn pass of the level's actors around the start view (Actor.spawnCounter was just
    // reset); handleGameplay repeats the pass every tick.
    static final void loadLevelEntities() {
        GameController.updateActors();
    }

    // Last step of the level start: the player's script and camera start, then the checkpoint
    // that resetGame returns to after a lost life is taken.
    static final void startAll() {
        GameLogic.readCommands();
        GameController.saveCamera();
        GameLogic.saveStats();
    }
}
