package sh.wickedly.wakever.sync

import sh.wickedly.wakever.data.WakeverRepository

/**
 * Synchronises locally and, when signed in, across devices via [api].
 *
 * # Round order
 *
 * 1. fetch the changes since the cursor and keep only the highest revision per
 *    object (a batch can touch an object more than once),
 * 2. read the local rows and match them against the known links,
 * 3. decide per object: take the remote version, keep the local one (push wins),
 *    keep both (conflict), or drop what was deleted on the other device,
 * 4. apply parents before children and children before parents on deletions,
 * 5. push the local changes and adopt what the server confirmed.
 */
class SyncEngine(
    private val repo: WakeverRepository,
    private val api: SyncApi,
    private val store: SyncStateStore,
    private val newId: () -> String,
    private val nowIso: () -> String,
    /** The password vault for integrations. */
    private val vault: IntegrationVault? = null,
) {
    suspend fun state(): SyncState = loadState()

    suspend fun conflicts(): List<SyncConflict> = loadState().conflicts

    suspend fun sync(): SyncReport {
        val state = loadState()
        val map = state.entries.toMutableMap()
        val conflicts = state.conflicts.associateBy { it.type.key(it.id) }.toMutableMap()
        val errors = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        var pulled = 0

        // 1. Fetch. The server may split a long history across several responses.
        var cursor = state.cursor
        // Items postponed in the last round are seeded here, so they are decided again together
        // with the new batch, and a newer fetched revision replaces them.
        val incoming = state.pending.associateBy { it.type.key(it.id) }.toMutableMap()
        do {
            val changes = api.changes(cursor, 500)
            changes.items.forEach {
                pulled++
                val k = it.type.key(it.id)
                // Keeps the highest revision per key. The -1 default lets a first sighting at
                // revision 0 in.
                if ((incoming[k]?.rev ?: -1) < it.rev) incoming[k] = it
            }
            cursor = changes.cursor
        } while (changes.more)

        // 2. The local side as it is right now.
        val local = scan(map)

        // 3. Decide what to do with every remote version.
        val apply = mutableListOf<RemoteItem>()
        val delete = mutableListOf<RemoteItem>()
        for ((k, r) in incoming) {
            // Integrations are left to integrationRound below, which also covers vault ids the
            // server never sent.
            if (r.type == "integration") continue // handled separately, they carry secrets
            if (r.enc) {
                skipped += "$k: versleuteld (nog niet ondersteund)"
                continue
            }
            val seen = map[k]
            // This revision, or a newer one, was already adopted.
            if (seen != null && r.rev <= seen.rev) continue
            val l = local[k]
            if (seen == null) {
                if (!r.deleted) apply += r
                continue
            }
            // Known on both sides.
            val localChanged = when {
                // A settings entry at revision 0 was never synced, so the local row does not count
                // as a change and the remote version wins.
                r.type == "settings" && seen.rev == 0 -> false // never synced yet
                // No local row but a synced entry means the row was deleted here after syncing.
                l == null -> seen.rev != 0
                else -> l.hash != seen.hash
            }
            when {
                // Deleted on both sides: only the mapping is left to forget.
                r.deleted && l == null -> map.remove(k)
                r.deleted && !localChanged -> delete += r
                r.deleted -> conflicts[k] = SyncConflict(r.type, r.id, r, l?.json)
                l == null -> {
                    // Gone on this phone after it was synced: let the user choose.
                    if (seen.rev != 0 && !localChanged) apply += r
                    else if (seen.rev != 0) conflicts[k] = SyncConflict(r.type, r.id, r, null)
                    else apply += r
                }
                // Untouched here since the last sync, so the remote version is applied.
                !localChanged -> apply += r
                // Both sides converged to the same content: adopt silently.
                r.data != null && contentHash(r.data) == l.hash -> map[k] = seen.copy(rev = r.rev)
                else -> conflicts[k] = SyncConflict(r.type, r.id, r, l.json)
            }
        }

        // 3b. Integrations carry sealed passwords and go through the vault; while it is
        // locked they are skipped and kept for the next round.
        val retry = mutableListOf<RemoteItem>()
        val integrationOps = integrationRound(
            incoming.filterKeys { it.startsWith("integration:") },
            map, conflicts, skipped, retry, nowIso(),
        )

        // 4. Apply in type order so parents land before their children.
        val postpone = mutableListOf<RemoteItem>()
        // Integrations the vault could not take this round stay pending next to the orphans
        // postponed below.
        postpone += retry
        val applied = mutableSetOf<String>()
        for (t in SyncType.ORDER) {
            apply.filter { it.type == t }.forEach {
                val k = it.type.key(it.id)
                try {
                    if (applyOne(it, map)) applied += k
                    else postpone += it // parent still missing: try again next round
                } catch (e: Exception) {
                    // One broken item must not hold back the rest.
                    skipped += "$k: ${e.message ?: e::class.simpleName}"
                }
            }
        }
        // Deletions the other way round.
        for (t in SyncType.ORDER.reversed()) {
            delete.filter { it.type == t }.forEach {
                val k = it.type.key(it.id)
                try { applyOne(it, map) } catch (e: Exception) { skipped += "$k: ${e.message ?: e::class.simpleName}" }
            }
        }

        // Re-read after applying and record the hash of each applied row, so the next
        // round does not read it as a local change.
        val postApply = scan(map)
        // applyOne leaves the hash empty; it is only known after re-encoding the applied row.
        for (k in applied) {
            val e = map[k] ?: continue
            postApply[k]?.hash?.let { h -> map[k] = e.copy(hash = h) }
        }

        val result = state.copy(
            cursor = cursor,
            entries = map,
            conflicts = conflicts.values.toList(),
            pending = postpone,
        )
        // Saved before pushing, so applied rows keep their mapping even when a push request
        // throws.
        saveState(result)

        // 5. Push what we have that the server does not.
        val pushes = mutableListOf<PushItem>()
        val pushContent = mutableMapOf<String, String?>() // expected content per item
        val now = nowIso()
        // Iterates over a copy because the loop body can remove entries from map.
        for ((k, e) in map.toMap()) {
            // Objects in conflict are not pushed until resolve() settles them.
            if (k in conflicts) continue
            val type = k.substringBefore(':')
            val id = k.substringAfter(':')
            val l = postApply[k]
            when {
                // Deleted here: push a delete, unless it never reached the server.
                e.localId != null && l == null && type != "settings" -> {
                    // A revision above 0 means the server holds the object, so it needs a delete.
                    if (e.rev > 0) {
                        pushes += PushItem(type, id, e.rev, deleted = true, updatedAt = now)
                        pushContent[k] = null
                    } else {
                        map.remove(k) // never reached the server
                    }
                }
                // Nothing encoded for this row, so there is nothing to push.
                l == null || l.json == null -> Unit
                l.hash == e.hash -> Unit // unchanged since the last sync
                else -> {
                    pushes += PushItem(type, id, e.rev, l.json, updatedAt = now)
                    pushContent[k] = l.json
                }
            }
        }
        pushes += integrationOps.first
        pushContent.putAll(integrationOps.second)

        var pushed = 0
        // Pushed in requests of at most 200 items.
        pushes.chunked(200).forEach { batch ->
            api.push(state.deviceId, batch).forEach { r ->
                val k = r.type.key(r.id)
                when (r.status) {
                    "ok" -> {
                        pushed++
                        val json = pushContent[k]
                        val cur = map[k]
                        when {
                            // A null expected content means a delete was confirmed, so the mapping
                            // goes.
                            json == null -> map.remove(k)
                            cur == null -> Unit
                            // Adopt the revision AND record what is now on the server, so
                            // the next round does not read this object as changed again.
                            else -> map[k] = cur.copy(rev = r.rev ?: cur.rev, hash = contentHash(json))
                        }
                    }
                    "conflict" -> {
                        // The same content reached the server from elsewhere: settle it as
                        // synced instead of asking the user a question with one answer.
                        val cur = r.current
                        val json = pushContent[k]
                        // Both sides must hold live content with equal hashes to settle without
                        // asking.
                        if (cur != null && !cur.deleted && json != null && cur.data != null &&
                            contentHash(cur.data) == contentHash(json)
                        ) {
                            map[k]?.let { map[k] = it.copy(rev = cur.rev, hash = contentHash(json)) }
                        } else if (cur != null) {
                            conflicts[k] = SyncConflict(r.type, r.id, cur, json)
                        }
                    }
                    else -> errors += "$k: ${r.reason ?: "geweigerd"}"
                }
            }
        }

        val done = state.copy(
            cursor = cursor,
            entries = map,
            conflicts = conflicts.values.toList(),
            pending = postpone,
        )
        saveState(done)
        return SyncReport(pulled, applied.size + delete.size, pushed, conflicts.size, errors, skipped)
    }

    /** Resolve a conflict. `keepLocal` keeps this device's version and pushes it on the next round. */
    suspend fun resolve(type: String, id: String, keepLocal: Boolean) {
        val state = loadState()
        val k = type.key(id)
        val conflict = state.conflicts.find { it.type == type && it.id == id } ?: return
        val map = state.entries.toMutableMap()
        val seen = map[k] ?: SyncEntry()
        if (keepLocal) {
            // The next push carries the current revision, which the server must accept.
            // Reset the hash, so the next sync pushes whatever ends up in the row HERE.
            map[k] = seen.copy(rev = conflict.remote.rev, hash = "")
        } else if (type != "integration") {
            // Not applied yet (its parent is missing): the conflict stays for a later choice.
            if (!applyOne(conflict.remote, map)) return
            val local = scan(map)[k]
            // Records the hash of the applied row so the next sync does not push it back.
            map[k]?.let { e -> local?.hash?.let { h -> map[k] = e.copy(hash = h) } }
        } else {
            // The server wins for a password: decrypt it into the vault, or drop it when
            // it was deleted there.
            val v = vault ?: error("geen kluis")
            if (!conflict.remote.deleted) {
                val stored = v.open(id, conflict.remote.data ?: "")
                v.write(id, stored)
                // Integration entries have no local id; the vault is addressed by the sync id.
                map[k] = SyncEntry(localId = null, rev = conflict.remote.rev, hash = contentHash(stored))
            } else {
                v.write(id, null)
                map.remove(k)
            }
        }
        saveState(state.copy(entries = map, conflicts = state.conflicts.filterNot { it.type == type && it.id == id }))
    }

    // --- Integrations --------------------------------------------------------------

    /**
     * Returns the pushes for the integrations plus the content that is expected back.
     * The password travels sealed by the vault.
     */
    private suspend fun integrationRound(
        incoming: Map<String, RemoteItem>,
        entries: MutableMap<String, SyncEntry>,
        conflicts: MutableMap<String, SyncConflict>,
        skipped: MutableList<String>,
        retry: MutableList<RemoteItem>,
        now: String,
    ): Pair<List<PushItem>, Map<String, String?>> {
        val none = emptyList<PushItem>() to emptyMap<String, String?>()
        val v = vault ?: return none
        if (!v.isUnlocked()) {
            if (incoming.isNotEmpty()) {
                skipped += "koppelingen: wachtwoordzin nodig"
                retry += incoming.values // pending again next round
            }
            return none
        }
        val pushes = mutableListOf<PushItem>()
        val content = HashMap<String, String?>()
        // The union of remote, vault and synced ids, so integrations that exist only here are
        // pushed too and one deleted here after syncing pushes its delete; toSet keeps each id once.
        val synced = entries.keys.filter { it.startsWith("integration:") }.map { it.substringAfter(':') }
        for (id in (incoming.keys.map { it.substringAfter(':') } + v.ids() + synced).toSet()) {
            val k = "integration".key(id)
            if (k in conflicts) continue
            val seen = entries[k]
            val r = incoming[k]
            val local = v.read(id)
            val localHash = local?.let(::contentHash)
            // Without an entry, any local password counts as a change.
            val localChanged = if (seen == null) local != null else localHash != seen.hash
            // Only a remote revision newer than the adopted one is decided here; otherwise the
            // local side is considered for a push.
            if (r != null && (seen == null || r.rev > seen.rev)) {
                if (r.deleted) {
                    if (r.deviceId == "server") {
                        // Removed by the server itself: drop it here too, but keep the
                        // entry marked as known while a local copy exists.
                        if (local == null) entries.remove(k)
                        else entries[k] = SyncEntry(localId = null, rev = r.rev, hash = "")
                    } else {
                        if (local == null) entries.remove(k)
                        else if (!localChanged) { v.write(id, null); entries.remove(k) }
                        else conflicts[k] = SyncConflict(r.type, id, r, local)
                    }
                    continue
                }
                // A password that cannot be opened is kept for the next round instead of being
                // dropped.
                val opened = try {
                    v.open(id, r.data ?: "")
                } catch (e: Exception) {
                    skipped += "$k: kan niet worden ontsleuteld (andere wachtwoordzin?)"
                    retry += r
                    continue
                }
                if (local == null || !localChanged) {
                    v.write(id, opened)
                    entries[k] = SyncEntry(localId = null, rev = r.rev, hash = contentHash(opened))
                } else if (contentHash(opened) == localHash) {
                    entries[k] = SyncEntry(localId = null, rev = r.rev, hash = contentHash(opened))
                } else {
                    conflicts[k] = SyncConflict(r.type, id, r, local)
                }
                continue
            }
            // Local wins.
            val current = entries[k]
            if (local != null && (current == null || current.hash != localHash)) {
                val sealed = v.seal(id, local)
                // Revision 0 marks an integration the server has not seen yet.
                pushes += PushItem("integration", id, current?.rev ?: 0, sealed, enc = true, updatedAt = now)
                content[k] = local
                // Placeholder entry, so the confirmed push finds it and stores the server's
                // revision and hash.
                if (current == null) entries[k] = SyncEntry(localId = null, rev = 0, hash = "")
            } else if (local == null && current != null && current.rev > 0) {
                // A delete is pushed only when the server holds the object.
                pushes += PushItem("integration", id, current.rev, deleted = true, updatedAt = now)
                content[k] = null
            } else if (local == null && current != null) entries.remove(k)
        }
        return pushes to content
    }

    // --- Applying and scanning ----------------------------------------------------

    private suspend fun applyOne(r: RemoteItem, map: MutableMap<String, SyncEntry>): Boolean {
        val k = r.type.key(r.id)
        val localId = map[k]?.localId
        if (r.deleted) {
            // A deletion counts as applied even when there was no local row.
            if (localId != null) SyncCodec.delete(repo, r.type, localId)
            map.remove(k); return true
        }
        // An item without data cannot be applied and is postponed.
        val json = r.data ?: return false
        // A null id means the item could not be applied yet, for instance because its parent is
        // missing.
        val appliedId = SyncCodec.apply(repo, r.type, localId, json, IdMap(map), repo.localSnapshot())
        return if (appliedId != null) {
            map[k] = SyncEntry(localId = appliedId, rev = r.rev, hash = "")
            true
        } else false
    }

    /** Encode the whole local data set and attach each record to its mapping. */
    private suspend fun scan(map: MutableMap<String, SyncEntry>): Map<String, Local> {
        val snap = repo.localSnapshot()
        // Invert: local id → syncId, so records without a mapping get one.
        val byLocal = HashMap<Pair<String, Long>, String>()
        // Keyed by type and local id, because local ids repeat across types.
        map.forEach { (k, e) -> e.localId?.let { byLocal[k.substringBefore(':') to it] = k } }
        for (t in SyncType.ORDER) {
            for (id in SyncCodec.localIds(t, snap)) {
                if (t to id in byLocal) continue
                // Settings is a single object under the fixed id "settings"; every other new
                // record gets a fresh sync id.
                val s = t.key(if (t == "settings") "settings" else newId())
                // A known settings entry that lacks this local id is relinked instead of getting a
                // second entry.
                if (t == "settings" && s in map) {
                    // Single object: keep the syncId, just fill in the local id.
                    map[s] = map.getValue(s).copy(localId = id); byLocal[t to id] = s
                } else {
                    map[s] = SyncEntry(localId = id, rev = 0, hash = "")
                    byLocal[t to id] = s
                }
            }
        }
        val ids = IdMap(map)
        val out = LinkedHashMap<String, Local>()
        for (t in SyncType.ORDER) {
            for (id in SyncCodec.localIds(t, snap)) {
                // getValue cannot miss: the first pass linked every local id of the same snapshot.
                val s = byLocal.getValue(t to id)
                out[s] = Local(t, id, s.substringAfter(':'), SyncCodec.encode(t, id, snap, ids))
            }
        }
        return out
    }

    private class Local(val type: String, val localId: Long, val syncId: String, val json: String?) {
        /**
         * Null when the record encodes to nothing.
         */
        val hash: String? get() = json?.let(::contentHash)
    }

    // --- Persistence for the sync state itself -----------------------------------

    private suspend fun loadState(): SyncState {
        // No stored state yet: starts fresh with a new device id, which is only kept once sync()
        // saves it.
        val raw = store.load() ?: return SyncState(deviceId = newId())
        return try {
            syncJson.decodeFromString(SyncState.serializer(), raw)
        } catch (e: Exception) {
            // Never replace this with a fresh state: the mapping between local and
            // remote rows lives in here.
            throw SyncStateCorruptException(
                "De synchronisatiestatus op dit toestel is beschadigd (${e.message}). " +
                    "Afmelden bij Cloud Sync en weer aanmelden zet de status terug.",
                e,
            )
        }
    }

    private suspend fun saveState(s: SyncState) = store.save(syncJson.encodeToString(SyncState.serializer(), s))
}
