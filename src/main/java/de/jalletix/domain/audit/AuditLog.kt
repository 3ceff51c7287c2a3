package de.jalletix.domain.audit

import de.jalletix.core.hashing.Sha256
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.Audit_chain_head
import de.jalletix.data.Audit_event
import de.jalletix.data.db.JalleTixDatabase
import kotlin.time.Instant

/**
 * Append-only audit hash chain.
 *
 * [append] is meant to be called inside the caller's still-open database transaction, next to the
 * audited state change itself, so that an audit entry and its state change commit or roll back
 * together. SQLDelight's `transactionWithResult` joins an enclosing transaction instead of
 * starting a new one.
 *
 * Tampering protection here is tamper-evidence, not tamper-resistance: an attacker with direct
 * database write access controls the app's own audit events too. [verifyChain] checks two
 * independent things:
 *
 * 1. **Internal consistency** (plus completeness, via the chain-head row): every event's
 *    `prev_audit_hash` equals the preceding event's `audit_hash`, its `sequence` is gapless, its
 *    stored `audit_hash` recomputes from its own fields (catching a silently edited field), and the
 *    total event count plus the last event's sequence and hash still match the chain head
 *    (catching a removed tail).
 * 2. **External anchor** (opt-in, when an [AuditAnchorStore] is registered for the database): the
 *    event at the anchor's recorded sequence must still carry the recorded hash, and the database
 *    must not have fewer events than the anchor recorded. The chain head row lives in the database
 *    itself, so catching a consistent rewrite of events and head requires an anchor stored outside
 *    the database.
 */
object AuditLog {
    /** Page size [verifyChain] reads the event log in. */
    private const val VERIFY_PAGE_SIZE = 1000L

    /**
     * Per-[JalleTixDatabase] opt-in anchor store, keyed by database instance. A plain immutable
     * map behind a `@Volatile` reference, copied on write.
     */
    @Volatile
    private var anchorStores: Map<JalleTixDatabase, AuditAnchorStore> = emptyMap()

    /** Activates external-anchor support for [db]. Idempotent for the same pair. */
    fun registerAnchorStore(db: JalleTixDatabase, store: AuditAnchorStore) {
        // Builds a new map and swaps the reference, so a concurrent reader of anchorStores sees
        // either the old map or the new one, never one that is half updated.
        anchorStores = anchorStores + (db to store)
    }

    /** Deactivates external-anchor support for [db]. */
    fun unregisterAnchorStore(db: JalleTixDatabase) {
        anchorStores = anchorStores - db
    }

    /**
     * Appends one audit event documenting a state change that already happened inside the current
     * transaction, and returns its id, sequence and hash.
     *
     * [metadataJson] is part of the hashed content.
     *
     * After the transaction commits, the updated anchor is additionally written to a registered
     * [AuditAnchorStore] via `afterCommit`. A failure of that external write is ignored, so it never
     * voids a committed state change.
     */
    fun append(
        db: JalleTixDatabase,
        companyId: String,
        profile: String,
        entityType: String,
        entityId: String,
        operation: AuditOperation,
        now: Instant,
        prevStateHash: String? = null,
        newStateHash: String? = null,
        metadataJson: String? = null,
    ): AuditEventRecord =
        db.transactionWithResult {
            // Sequence and prevAuditHash come from the last event, not from the head. The first
            // event gets sequence 1 and a null prevAuditHash, which is exactly the starting state
            // verifyChain expects.
            val last = db.auditQueries.selectLastAuditEvent().executeAsOneOrNull()
            val head = db.auditQueries.selectAuditChainHead().executeAsOneOrNull()
            val prevAuditHash = last?.audit_hash
            val sequence = last?.sequence?.plus(1) ?: 1L
            val id = IdGenerator.newId()
            // [verifyChain] recomputes the same hash from the stored row, so both call the shared
            // [canonicalJson] rather than each ordering the field keys on its own: any divergence
            // between the two would break every legitimate chain.
            val canonical =
                canonicalJson(
                    id,
                    companyId,
                    sequence,
                    prevAuditHash,
                    now,
                    profile,
                    entityType,
                    entityId,
                    operation.name,
                    prevStateHash,
                    newStateHash,
                    metadataJson,
                )
            val auditHash = Sha256.hashHex(canonical)
            db.auditQueries.insertAuditEvent(
                id = id,
                company_id = companyId,
                ts = now,
                profile = profile,
                entity_type = entityType,
                entity_id = entityId,
                operation = operation.name,
                prev_state_hash = prevStateHash,
                new_state_hash = newStateHash,
                metadata_json = metadataJson,
                prev_audit_hash = prevAuditHash,
                audit_hash = auditHash,
                sequence = sequence,
            )
            // The count builds on the head's own count rather than on the sequence, so the two
            // stay separately checkable. For example, a head at 4 events becomes 5 events with
            // lastSequence 5.
            val anchor =
                AuditChainAnchor(
                    eventCount = (head?.event_count ?: 0L) + 1,
                    lastSequence = sequence,
                    lastHash = auditHash,
                )
            db.auditQueries.upsertAuditChainHead(
                event_count = anchor.eventCount,
                last_sequence = anchor.lastSequence,
                last_hash = anchor.lastHash,
            )
            // The store is looked up now but written only after the outermost transaction commits,
            // so a rollback writes nothing. runCatching swallows a failed write, which leaves the
            // external anchor at its previous value.
            anchorStores[db]?.let { store -> afterCommit { runCatching { store.write(anchor) } } }
            AuditEventRecord(id = id, sequence = sequence, auditHash = auditHash)
        }

    /**
     * Walks every event by ascending `sequence` and reports the first inconsistency, or
     * [ChainVerificationResult.Valid] if none is found.
     *
     * With no external anchor registered, or when reading it fails, the anchor comparisons are
     * skipped and only internal consistency and the chain head are checked.
     *
     * Reads the event log page by page rather than loading the whole table into memory, carrying
     * the chain-so-far (last `audit_hash`, expected next `sequence`) across page boundaries.
     */
    fun verifyChain(db: JalleTixDatabase): ChainVerificationResult {
        var expectedPrevHash: String? = null
        var expectedSequence = 1L
        var count = 0L
        var lastHash: String? = null
        var lastSequence = 0L
        var afterSequence = 0L
        // A failing read counts as no anchor. Verification then falls back to the internal checks
        // instead of failing outright.
        val external = anchorStores[db]?.let { runCatching { it.read() }.getOrNull() }
        // An anchor that recorded no events has no event that must be seen.
        var externalAnchorSeen = external == null || external.eventCount == 0L
        while (true) {
            val page =
                db.auditQueries
                    .selectAuditEventsAfterSequence(afterSequence, VERIFY_PAGE_SIZE)
                    .executeAsList()
            for (event in page) {
                if (event.sequence != expectedSequence) {
                    return ChainVerificationResult.Broken(
                        event.sequence,
                        "sequence gap: expected $expectedSequence",
                    )
                }
                if (event.prev_audit_hash != expectedPrevHash) {
                    return ChainVerificationResult.Broken(
                        event.sequence,
                        "prev_audit_hash does not match the preceding event's audit_hash",
                    )
                }
                if (recompute(event) != event.audit_hash) {
                    return ChainVerificationResult.Broken(
                        event.sequence,
                        "stored audit_hash does not match the recomputed hash of this event's own fields",
                    )
                }
                // Only the event at the anchor's recorded sequence is compared. Events appended
                // after the anchor was written are covered by the internal checks alone.
                if (external != null && event.sequence == external.lastSequence) {
                    if (event.audit_hash != external.lastHash) {
                        return ChainVerificationResult.Broken(
                            event.sequence,
                            "event differs from the external anchor",
                        )
                    }
                    externalAnchorSeen = true
                }
                expectedPrevHash = event.audit_hash
                expectedSequence += 1
                count += 1
                lastHash = event.audit_hash
                lastSequence = event.sequence
            }
            // A short page is the last one. With exactly 2000 events, the walk reads pages of
            // 1000, 1000 and then an empty page.
            if (page.size < VERIFY_PAGE_SIZE) break
            // The next page is keyed on the last sequence seen rather than on an offset, so it
            // starts right after that event.
            afterSequence = page.last().sequence
        }
        val head = db.auditQueries.selectAuditChainHead().executeAsOneOrNull()
        if (head == null) {
            // No head row while events exist means the head itself was deleted. Flagged at the
            // first event's sequence.
            if (count > 0) {
                return ChainVerificationResult.Broken(1, "audit chain head is missing")
            }
        } else if (head.event_count != count ||
            head.last_hash != lastHash ||
            head.last_sequence != lastSequence
        ) {
            // The walked chain no longer matches what the head recorded. Flagged right after the
            // last sequence both still agree on.
            return ChainVerificationResult.Broken(
                minOf(lastSequence, head.last_sequence) + 1,
                "chain head records ${head.event_count} events up to sequence ${head.last_sequence}, " +
                    "found $count up to $lastSequence (events were removed)",
            )
        }
        // Fewer events than the external anchor recorded, or its recorded event was never reached.
        if (external != null && (external.eventCount > count || !externalAnchorSeen)) {
            // For example, an anchor at sequence 12 with a walk that ended at 9 is reported at
            // sequence 10.
            return ChainVerificationResult.Broken(
                minOf(lastSequence, external.lastSequence) + 1,
                "external anchor records ${external.eventCount} events, database has $count (events were removed)",
            )
        }
        return ChainVerificationResult.Valid
    }

    /**
     * The current anchor (event count, last sequence, last hash) as read from the
     * `audit_chain_head` row, or `null` when no head row exists.
     */
    fun currentAnchor(db: JalleTixDatabase): AuditChainAnchor? {
        val head = db.auditQueries.selectAuditChainHead().executeAsOneOrNull() ?: return null
        return AuditChainAnchor(
            eventCount = head.event_count,
            lastSequence = head.last_sequence,
            lastHash = head.last_hash,
        )
    }

    /** Recomputes [event]'s audit_hash from its own stored fields, independent of `audit_hash` itself. */
    private fun recompute(event: Audit_event): String =
        Sha256.hashHex(
            canonicalJson(
                event.id,
                event.company_id,
                event.sequence,
                event.prev_audit_hash,
                event.ts,
                event.profile,
                event.entity_type,
                event.entity_id,
                event.operation,
                event.prev_state_hash,
                event.new_state_hash,
                event.metadata_json,
            ),
        )

    /** The single canonical JSON serialization of an audit event, shared by [append] and [recompute]. */
    private fun canonicalJson(
        id: String,
        companyId: String,
        sequence: Long,
        prevAuditHash: String?,
        ts: Instant,
        profile: String,
        entityType: String,
        entityId: String,
        operation: String,
        prevStateHash: String?,
        newStateHash: String?,
        metadataJson: String?,
    ): String =
        CanonicalJson.obj {
            // Key names and their order are part of the hashed text. Renaming or reordering any of
            // these lines changes every recomputed hash and marks every existing event as broken.
            string("id", id)
            string("companyId", companyId)
            number("sequence", sequence)
            string("prevAuditHash", prevAuditHash)
            // The hash covers Instant's string form, so a stored ts must read back as the same
            // instant at the same precision, or recompute no longer matches.
            string("ts", ts.toString())
            string("profile", profile)
            string("entityType", entityType)
            string("entityId", entityId)
            string("operation", operation)
            string("prevStateHash", prevStateHash)
            string("newStateHash", newStateHash)
            string("metadata", metadataJson)
        }
}
