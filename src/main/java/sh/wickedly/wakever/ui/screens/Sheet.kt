package sh.wickedly.wakever.ui.screens

// Sheet navigation — which half-sheet is open.
enum class Sheet {
    /**
     * Renaming or reordering entries changes their name() and ordinal values.
     */
    SOUND,
    ORGANISE,
    AWAKE,
    PICK_SOUND,
    PICK_OUTPUT,
    LIGHT,
    REPEAT,
    // Stages drill-down: list → single-stage editor, plus its own sound / output pickers.
    STAGES,
    STAGE_EDIT,
    STAGE_SOUND,
    STAGE_OUTPUT,
    // Extra outputs drill-down: list → add one.
    EXTRA_OUTPUTS,
    ADD_OUTPUT,
    // Fallback-output drill-down: list → add one.
    FALLBACK_OUTPUTS,
    ADD_FALLBACK,
}
