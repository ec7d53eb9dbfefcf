// Per level: the offset of its title text from 65565 (the level menu's titles)
final class LevelTable {

    static final int[] titleOffsets = {0, 1, 2, 4, 5, 8, 9, 10};
}
