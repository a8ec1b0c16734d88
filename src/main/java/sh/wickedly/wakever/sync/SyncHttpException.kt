package sh.wickedly.wakever.sync

/** Carries the HTTP status of a failed sync request. */
class SyncHttpException(val status: Int, message: String) : Exception(message)
