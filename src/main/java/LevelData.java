// Level-wide values taken while the level objects are parsed
final class LevelData {

    // End height of the last segment added
    static short levelValue;

    static final void setLevelValue(short value) {
        levelValue = value;
    }
}
