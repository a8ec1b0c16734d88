package sh.wickedly.wakever.ui.screens

/** Which passphrase dialog [CloudKeysSection] has open. */
internal enum class KeyDialog {
    SET,
    ENTER,
    RESET,
}
