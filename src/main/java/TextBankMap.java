// Text banks from 2 up (dialogue, one per level) and their textBanks slot minus 2. Banks 5, 8 and
// 9 are not used; 8 is past the 10 slots, so getAsset gives null for them.
final class TextBankMap {

    static final int[] bankOffsets = {0, 1, 2, 8, 3, 4, 8, 8, 5, 6, 7};
}
