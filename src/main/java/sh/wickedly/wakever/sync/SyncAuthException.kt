/*
 * An Exception subclass that carries only a message and adds no extra state.
 */
package sh.wickedly.wakever.sync

class SyncAuthException(message: String) : Exception(message)
