package de.jalletix.data.driver

import app.cash.sqldelight.db.SqlDriver

/**
 * Creates the immutability triggers that the `.sq` grammar cannot express. They are applied
 * against an already-created schema.
 */
internal object SchemaExtras {

    /** Columns of `journal_entry` that must stay unchanged once the entry is no longer a draft. */
    private val JOURNAL_ENTRY_COLUMNS = listOf(
        "id", "company_id", "booking_date", "document_date", "description", "reference",
        "source_entity_type", "source_entity_id", "currency", "reverses_entry_id",
        "created_at", "finalized_at", "hash",
    )

    /** Columns of `sales_document` that must stay unchanged once the document is finalized. */
    private val SALES_DOCUMENT_FROZEN_COLUMNS = listOf(
        "id", "company_id", "doc_type", "number", "issue_date", "service_period_from",
        "service_period_to", "due_date", "customer_id", "currency", "subtotal_net_cents",
        "tax_total_cents", "grand_total_cents", "prepaid_cents", "due_payable_cents",
        "source_document_id", "corrects_document_id", "parent_order_id", "dunning_level",
        "dunning_fee_cents", "snapshot_json", "hash", "created_at", "finalized_at",
        "document_discount_percent", "storno_of_document_id",
    )

    /** Statuses a finalized sales_document may move between. */
    private const val SALES_POST_FINAL_STATES =
        "'FINALIZED', 'SENT', 'PARTIALLY_PAID', 'PAID', 'OVERDUE', 'CANCELLED', 'CREDITED', 'ACCEPTED', 'REJECTED', 'EXPIRED'"

    /**
     * IS is null-safe equality, so two NULLs count as unchanged. With = a NULL would make the
     * whole conjunction NULL, and NOT(NULL) never fires the guard. For example, listOf("a", "b")
     * yields "NEW.a IS OLD.a AND NEW.b IS OLD.b". Column names are spliced in unquoted, so only
     * the constant lists above may be passed.
     */
    private fun unchanged(columns: List<String>) = columns.joinToString(" AND ") { "NEW.$it IS OLD.$it" }

    /** INSERT/UPDATE/DELETE triggers keeping a positions child frozen once its parent is final. */
    private fun childGuards(child: String, fk: String, parent: String, message: String): List<String> = listOf(
        """
        CREATE TRIGGER ${child}_no_insert_when_final
        BEFORE INSERT ON $child
        WHEN COALESCE((SELECT status FROM $parent WHERE id = NEW.$fk), 'DRAFT') != 'DRAFT'
        BEGIN
            SELECT RAISE(ABORT, '$message');
        END
        """.trimIndent(),
        """
        CREATE TRIGGER ${child}_no_update_when_final
        BEFORE UPDATE ON $child
        WHEN COALESCE((SELECT status FROM $parent WHERE id = OLD.$fk), 'DRAFT') != 'DRAFT'
          OR COALESCE((SELECT status FROM $parent WHERE id = NEW.$fk), 'DRAFT') != 'DRAFT'
        BEGIN
            SELECT RAISE(ABORT, '$message');
        END
        """.trimIndent(),
        """
        CREATE TRIGGER ${child}_no_delete_when_final
        BEFORE DELETE ON $child
        WHEN (SELECT status FROM $parent WHERE id = OLD.$fk) != 'DRAFT'
        BEGIN
            SELECT RAISE(ABORT, '$message');
        END
        """.trimIndent(),
    )

    /**
     * These run in list order against tables that must already exist. CREATE TRIGGER has no IF NOT
     * EXISTS, so a second run on the same database fails on the first existing name. A
     * journal_entry may go FINAL -> REVERSED only after a FINAL entry whose reverses_entry_id
     * points at it exists. The balance check fires only when status appears in the UPDATE's SET
     * list. Lines with debit 100 and credit 100 pass, while a single line fails on the count.
     */
    private val statements: List<String> = buildList {
        // ---- financial core ----
        addAll(
            childGuards(
                "journal_entry_line", "journal_entry_id", "journal_entry",
                "journal_entry_line is immutable once its journal_entry is finalized",
            ),
        )

        // A non-draft journal_entry is immutable. Allowed are only FINAL -> REVERSED when a FINAL
        // counter-entry exists, or updates that leave the status and all frozen columns unchanged.
        add(
            """
            CREATE TRIGGER journal_entry_immutable_when_final
            BEFORE UPDATE ON journal_entry
            WHEN OLD.status != 'DRAFT' AND NOT (
                (OLD.status = 'FINAL' AND NEW.status = 'REVERSED' AND ${unchanged(JOURNAL_ENTRY_COLUMNS)}
                 AND EXISTS (SELECT 1 FROM journal_entry r WHERE r.reverses_entry_id = OLD.id AND r.status = 'FINAL'))
                OR
                -- V5: `reviewed` (FR-BULK-001, a plain UI flag with no accounting meaning) may always
                -- change, on any non-DRAFT entry, as long as nothing else does.
                (NEW.status IS OLD.status AND ${unchanged(JOURNAL_ENTRY_COLUMNS)})
            )
            BEGIN
                SELECT RAISE(ABORT, 'journal_entry is immutable once finalized (only FINAL -> REVERSED via a storno, or the reviewed flag, may change)');
            END
            """.trimIndent(),
        )

        // Finalizing a draft requires a hash, finalized_at and at least two lines whose debits and
        // credits balance.
        add(
            "CREATE TRIGGER journal_entry_finalize_requires_balance\n" +
                "BEFORE UPDATE OF status ON journal_entry\n" +
                "WHEN OLD.status = 'DRAFT' AND NEW.status != 'DRAFT' AND (\n" +
                "    NEW.hash IS NULL OR NEW.finalized_at IS NULL\n" +
                "    OR (SELECT COUNT(*) FROM journal_entry_line WHERE journal_entry_id = OLD.id) < 2\n" +
                "    OR (SELECT COALESCE(SUM(debit), 0) - COALESCE(SUM(credit), 0) FROM journal_entry_line WHERE journal_entry_id = OLD.id) != 0\n" +
                ")\n" +
                "BEGIN\n" +
                "    SELECT RAISE(ABORT, 'journal_entry cannot be finalized: needs >= 2 balanced lines, a hash and finalized_at');\n" +
                "END",
        )

        // A non-draft journal_entry cannot be deleted; it is reversed via a storno entry instead.
        add(
            """
            CREATE TRIGGER journal_entry_no_delete_when_final
            BEFORE DELETE ON journal_entry
            WHEN OLD.status != 'DRAFT'
            BEGIN
                SELECT RAISE(ABORT, 'a finalized journal_entry cannot be deleted - reverse it (storno) instead');
            END
            """.trimIndent(),
        )

        // ---- sales core ----
        // A finalized sales_document is immutable: it may only move between the post-final statuses,
        // and every column in SALES_DOCUMENT_FROZEN_COLUMNS must stay unchanged. Columns not in that
        // list remain writable.
        val frozen = unchanged(SALES_DOCUMENT_FROZEN_COLUMNS)
        // An update from DRAFT passes this trigger and is checked only by the finalize trigger
        // below. DRAFT is not in SALES_POST_FINAL_STATES, so a finalized document can never return
        // to DRAFT.
        add(
            """
            CREATE TRIGGER sales_document_immutable_when_finalized
            BEFORE UPDATE ON sales_document
            WHEN OLD.status != 'DRAFT' AND NOT (
                NEW.status IN ($SALES_POST_FINAL_STATES) AND $frozen
            )
            BEGIN
                SELECT RAISE(ABORT, 'sales_document is immutable once finalized (only status/payment progress may change)');
            END
            """.trimIndent(),
        )

        // Finalizing a draft requires the number, the snapshot, the hash and finalized_at.
        add(
            "CREATE TRIGGER sales_document_finalize_requires_snapshot\n" +
                "BEFORE UPDATE OF status ON sales_document\n" +
                "WHEN OLD.status = 'DRAFT' AND NEW.status != 'DRAFT' AND (\n" +
                "    NEW.number IS NULL OR NEW.snapshot_json IS NULL OR NEW.hash IS NULL OR NEW.finalized_at IS NULL\n" +
                ")\n" +
                "BEGIN\n" +
                "    SELECT RAISE(ABORT, 'sales_document cannot be finalized without number, snapshot, hash and finalized_at');\n" +
                "END",
        )

        // A finalized sales_document cannot be deleted; it is cancelled with a credit note instead.
        add(
            """
            CREATE TRIGGER sales_document_no_delete_when_finalized
            BEFORE DELETE ON sales_document
            WHEN OLD.status != 'DRAFT'
            BEGIN
                SELECT RAISE(ABORT, 'a finalized sales_document cannot be deleted - cancel it with a credit note instead');
            END
            """.trimIndent(),
        )

        // sales_line and invoice_tax_summary are frozen once their parent sales_document is final.
        addAll(
            childGuards(
                "sales_line", "sales_document_id", "sales_document",
                "sales_line is immutable once its sales_document is finalized",
            ),
        )
        // For insert and update, a missing parent counts as DRAFT through COALESCE. The update
        // guard checks both the old and the new parent, so a row can be neither moved off nor
        // moved onto a final document. The delete guard has no COALESCE, so with no parent row the
        // comparison is NULL and the delete goes through.
        addAll(
            childGuards(
                "invoice_tax_summary", "sales_document_id", "sales_document",
                "invoice_tax_summary is immutable once its sales_document is finalized",
            ),
        )

        // audit_chain_head is never deleted, and its counters may only move forward.
        add(
            "CREATE TRIGGER audit_chain_head_no_delete\n" +
                "BEFORE DELETE ON audit_chain_head\n" +
                "BEGIN\n" +
                "    SELECT RAISE(ABORT, 'audit_chain_head cannot be deleted');\n" +
                "END",
        )
        // Equal values pass, so updating other columns is allowed. For example, an event_count
        // change from 10 to 9 aborts, while 10 to 10 passes. If either side is NULL the comparison
        // is NULL and the trigger does not fire.
        add(
            "CREATE TRIGGER audit_chain_head_no_decrease\n" +
                "BEFORE UPDATE ON audit_chain_head\n" +
                "WHEN NEW.event_count < OLD.event_count OR NEW.last_sequence < OLD.last_sequence\n" +
                "BEGIN\n" +
                "    SELECT RAISE(ABORT, 'audit_chain_head can only move forward');\n" +
                "END",
        )
    }

    fun applyTo(driver: SqlDriver) {
        // Reading value forces each QueryResult, so every statement finishes before the next one
        // starts. A failing statement throws and stops the loop, and the triggers created before
        // it remain.
        statements.forEach { driver.execute(null, it, 0).value }
    }
}
