package sh.wickedly.wakever.sync

enum class KeyState {
    /** Not yet read from storage. */
    UNKNOWN,
    NOT_SET_UP,
    LOCKED,
    UNLOCKED,
}
