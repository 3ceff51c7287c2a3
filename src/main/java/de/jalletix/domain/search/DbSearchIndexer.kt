package de.jalletix.domain.search

import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import kotlin.time.Instant

/**
 * Baut/pflegt den Volltext-Index direkt aus den Geschäftsdaten. Der Suchtext wird
 * zusätzlich umlautgefaltet ([germanTransliteration]: ü→ue …) angehängt, sofern
 * sich die Faltung vom Original unterscheidet.
 *
 * Die von der Trefferliste benötigten Anzeigefelder (Untertitel, Betrag, ref)
 * stehen gekapselt in einem HEADER im body des Index-Eintrags; [parse] entpackt
 * sie wieder, ohne eine Entitätstabelle anzufassen.
 *
 * - [reindexAll]: vollständiger Neuaufbau. Räumt zuerst verwaiste Einträge weg.
 * - [sync]: inkrementell — indiziert nur Entitäten, die seit `since` geändert
 *   wurden, plus Aufräumen verwaister Einträge.
 */
object DbSearchIndexer : SearchIndexer {

    /** Liefert extrahierten OCR-/Textinhalt eines Dokuments anhand seines Hash.
     *  `null` = nicht auffindbar → nur Metadaten indizieren. */
    @Volatile
    var ocrTextSource: OcrTextSource = OcrTextSource { null }

    /** Epoche als Inkrementell-Grenze bedeutet „alles" — ein voller Durchlauf. */
    private val EPOCH = Instant.fromEpochSeconds(0)

    private const val HEADER: Char = '\u001E' // Recordseparator: klar abgegrenzter Header
    private const val SEP: Char = '\u001F'    // Unit-Separator: sonst nirgends im Klartext

    /**
     * Delete and rewrite run in one transaction, so the entity never ends up with no entry or two
     * entries midway.
     */
    override fun reindex(db: JalleTixDatabase, type: SearchEntityType, entityId: String) =
        db.transaction {
            // Dasselbe Doc, das reindexAll/sync schreiben. Liefert ein noch
            // vorhandenes Dokument kein Doc (kein neuer Text, Eintrag existiert
            // schon), bleibt der bestehende Eintrag stehen.
            val found = docs(db, type, entityId, EPOCH)
            // A document that still exists but yielded no doc (no new text, entry already present)
            // keeps its old entry. If the document row is gone, the lookup with EPOCH is empty and
            // the entry is deleted.
            val keep = type == SearchEntityType.DOCUMENT && found.isEmpty() &&
                db.searchQueries.selectIndexDocuments(entityId, EPOCH).executeAsList().isNotEmpty()
            if (!keep) db.searchQueries.deleteSearchIndexForEntity(type.name, entityId)
            found.forEach { (id, doc) -> write(db, type, id, doc) }
        }

    /**
     * Removes every index entry of this entity, whatever its state.
     */
    override fun remove(db: JalleTixDatabase, type: SearchEntityType, entityId: String) {
        db.searchQueries.deleteSearchIndexForEntity(type.name, entityId)
    }

    fun reindexAll(db: JalleTixDatabase) = db.transaction {
        val q = db.searchQueries
        SearchEntityType.entries.forEach { type ->
            if (type == SearchEntityType.DOCUMENT) {
                // Nur verwaiste Dokument-Einträge räumen und pro Eintrag ersetzen:
                // Dokumente ohne neuen Text liefern kein Doc, ihr bestehender
                // Eintrag soll erhalten bleiben.
                q.deleteOrphanDocumentIndex()
                // docs() is fully evaluated before the loop deletes anything, so its check for an
                // existing DOCUMENT entry still sees the old rows. A type-wide delete here would
                // drop entries of documents without text, because docs() skips those.
                docs(db, type, null, EPOCH).forEach { (id, doc) ->
                    q.deleteSearchIndexForEntity(type.name, id)
                    write(db, type, id, doc)
                }
            } else {
                // Every entity of this type yields a doc, so wiping the whole type and rebuilding
                // it loses nothing.
                q.deleteSearchIndexForType(type.name)
                docs(db, type, null, EPOCH).forEach { (id, doc) ->
                    write(db, type, id, doc)
                }
            }
        }
    }

    /**
     * Inkrementeller Gegencheck: je Typ verwaiste Einträge weg, seit [since]
     * geänderte Entitäten neu eintragen. Rückgabe = Zahl der geschriebenen
     * Einträge. Läuft in EINER Transaktion.
     */
    fun sync(db: JalleTixDatabase, since: Instant): Int {
        var maintained = 0
        db.transaction {
            val q = db.searchQueries
            // Orphan cleanup runs first in the same transaction, so entities deleted since the
            // last run lose their entries even though no doc is produced for them.
            q.deleteOrphanCustomerIndex()
            q.deleteOrphanSupplierIndex()
            q.deleteOrphanSalesDocumentIndex()
            q.deleteOrphanIncomingInvoiceIndex()
            q.deleteOrphanDocumentIndex()
            q.deleteOrphanCatalogItemIndex()
            q.deleteOrphanBankTransactionIndex()
            q.deleteOrphanJournalEntryIndex()
            q.deleteOrphanNoteIndex()
            SearchEntityType.entries.forEach { type ->
                docs(db, type, null, since).forEach { (id, doc) ->
                    q.deleteSearchIndexForEntity(type.name, id)
                    write(db, type, id, doc)
                    maintained++
                }
            }
        }
        // Counts written entries only; orphan deletions are not included.
        return maintained
    }

    /**
     * Entpackt einen Index-Treffer für die Trefferliste, ohne Lookup in eine
     * Entitätstabelle. Einträge ohne Header fallen auf title/null zurück.
     */
    fun parse(entityType: String?, entityId: String?, title: String?, body: String?): IndexedRow? {
        // Unknown or null type names and a null id yield no row.
        val type = SearchEntityType.entries.firstOrNull { it.name == entityType } ?: return null
        val id = entityId ?: return null
        val raw = body ?: ""
        // Entries without the header keep the whole body as text and have no subtitle, amount or
        // ref.
        if (!raw.startsWith(HEADER)) return IndexedRow(type, id, title ?: "", null, null, null, raw)
        // The header runs from after HEADER up to the first newline. Example: HEADER + "Rechnung ·
        // Müller" + SEP + "12,50 €" + SEP + "" + "\n" + "text" gives subtitle "Rechnung · Müller",
        // amount "12,50 €", ref null (empty part), body "text".
        val header = raw.substring(1).substringBefore('\n')
        val parts = header.split(SEP)
        return IndexedRow(
            type,
            id,
            title ?: "",
            parts.getOrNull(0)?.takeIf { it.isNotEmpty() },
            parts.getOrNull(1)?.takeIf { it.isNotEmpty() },
            parts.getOrNull(2)?.takeIf { it.isNotEmpty() },
            raw.substringAfter('\n', ""),
        )
    }

    // ---- intern ----------------------------------------------------------

    private fun write(db: JalleTixDatabase, type: SearchEntityType, id: String, doc: IndexDoc) {
        // Umlautfaltung nur anhängen, wenn sie den Text tatsächlich verändert.
        val plain = doc.title + " " + doc.body
        val folded = germanTransliteration(plain)
        // The folded copy makes both spellings findable; an identical fold would only duplicate
        // the text.
        val foldedSuffix = if (folded != plain) " $folded" else ""
        // Header: Anzeigefelder für die Trefferliste, durch SEP getrennt.
        val header = "$HEADER${doc.subtitle}$SEP${doc.amount ?: ""}$SEP${doc.ref ?: ""}\n"
        // Subtitle, amount and ref must not contain SEP or '\n', otherwise parse splits the header
        // wrongly. The subtitle appears again after the header so it stays searchable.
        db.searchQueries.insertSearchIndex(
            entity_type = type.name,
            entity_id = id,
            title = doc.title,
            body = header + doc.subtitle + " " + doc.body + foldedSuffix,
        )
    }

    /**
     * Company wins when not blank; otherwise non-blank first and last name joined. Result is ""
     * when all are null or blank.
     */
    private fun name(company: String?, first: String?, last: String?): String =
        when {
            !company.isNullOrBlank() -> company
            else -> listOfNotNull(first, last).filter { it.isNotBlank() }.joinToString(" ")
        }

    /** Begrenzt Text auf höchstens [max] Zeichen (Standard 4000); `null` wird leer. */
    private fun clip(text: String?, max: Int = 4000): String = (text ?: "").take(max)

    /**
     * Je Typ die indizierbaren Dokumente (mit `id`: genau eines, mit `since`:
     * nur was seither geändert wurde).
     */
    private fun docs(db: JalleTixDatabase, type: SearchEntityType, id: String?, since: Instant): List<Pair<String, IndexDoc>> {
        val q = db.searchQueries
        return when (type) {
            SearchEntityType.CUSTOMER -> q.selectIndexCustomers(id, since).executeAsList().map { c ->
                val title = name(c.company_name, c.first_name, c.last_name)
                    .ifBlank { c.customer_number }
                val place = listOfNotNull(c.postal_code, c.city).joinToString(" ")
                c.id to IndexDoc(
                    title = title,
                    subtitle = listOfNotNull(c.customer_number, c.city).joinToString(" · "),
                    body = listOfNotNull(
                        c.customer_number, c.first_name, c.last_name, c.email, c.phone,
                        c.vat_id, c.tax_number, c.leitweg_id, c.street, place,
                        clip(c.notes, 500),
                    ).joinToString(" "),
                )
            }

            SearchEntityType.SUPPLIER -> q.selectIndexSuppliers(id, since).executeAsList().map { s ->
                s.id to IndexDoc(
                    title = s.name,
                    subtitle = listOfNotNull(s.supplier_number, s.city).joinToString(" · "),
                    body = listOfNotNull(
                        s.supplier_number, s.email, s.phone, s.vat_id, s.tax_number, s.iban,
                        s.street, s.postal_code, s.city, clip(s.notes, 500),
                    ).joinToString(" "),
                )
            }

            SearchEntityType.SALES_DOCUMENT -> q.selectIndexSalesDocuments(id, since).executeAsList().map { d ->
                val customer = name(d.company_name, d.first_name, d.last_name)
                val total = AmountText.centsOf(d.grand_total_cents)
                val docLabel = docTypeLabel(d.doc_type)
                // Drafts without a number are titled e.g. "Entwurf Rechnung".
                val title = d.number ?: "Entwurf $docLabel"
                // Blank parts such as an empty customer name are filtered out, so no dangling " ·
                // " appears.
                val subtitle = listOf(docLabel, customer, d.issue_date.german())
                    .filter { it.isNotBlank() }.joinToString(" · ")
                val body = listOfNotNull(
                    docLabel, customer, d.customer_number, d.status,
                    AmountText.searchable(total),
                    AmountText.searchable(AmountText.centsOf(d.due_payable_cents)),
                    clip(d.notes, 500),
                ).joinToString(" ")
                d.id to IndexDoc(
                    title, subtitle, body,
                    amount = "${AmountText.german(total)} €",
                    ref = d.doc_type,
                )
            }

            SearchEntityType.INCOMING_INVOICE -> q.selectIndexIncomingInvoices(id, since).executeAsList().map { i ->
                val gross = AmountText.centsOf(i.gross)
                val title = i.invoice_number ?: "Eingangsrechnung"
                val subtitle = listOfNotNull("Eingangsrechnung", i.supplier_name, i.invoice_date.german())
                    .joinToString(" · ")
                i.id to IndexDoc(
                    title, subtitle,
                    body = listOfNotNull(
                        "Eingangsrechnung", i.supplier_name, i.payment_status,
                        AmountText.searchable(gross),
                        AmountText.searchable(AmountText.centsOf(i.net)),
                        clip(i.notes, 500),
                    ).joinToString(" "),
                    amount = "${AmountText.german(gross)} €",
                )
            }

            // mapNotNull drops documents that have no text but already have an entry. A document
            // with no text and no entry still gets a metadata-only entry with an empty body.
            SearchEntityType.DOCUMENT -> q.selectIndexDocuments(id, since).executeAsList().mapNotNull { d ->
                val text = ocrTextSource.textFor(d.sha256)
                // Kein Text verfügbar, aber schon ein Index-Eintrag vorhanden:
                // bestehenden Eintrag nicht überschreiben.
                if (text == null && q.selectSearchBodyFor("DOCUMENT", d.id).executeAsOneOrNull() != null) {
                    null
                } else {
                    val format = d.format_tag ?: d.mime_type
                    d.id to IndexDoc(
                        title = d.original_filename,
                        subtitle = listOfNotNull(format, d.document_date?.german())
                            .joinToString(" · "),
                        body = clip(text, 20000), // OCR-Text darf länger sein als Metadaten
                    )
                }
            }

            SearchEntityType.CATALOG_ITEM -> q.selectIndexCatalogItems(id, since).executeAsList().map { c ->
                c.id to IndexDoc(
                    title = c.name,
                    subtitle = listOfNotNull(if (c.item_type == "PRODUCT") "Material" else "Leistung", c.sku)
                        .joinToString(" · "),
                    body = listOfNotNull(c.sku, c.description, clip(c.notes, 500)).joinToString(" "),
                )
            }

            SearchEntityType.BANK_TRANSACTION -> q.selectIndexBankTransactions(id, since).executeAsList().map { t ->
                val amount = AmountText.german(MoneyCentsAdapter.encode(t.amount_cents)) + " €"
                t.id to IndexDoc(
                    title = t.counterparty_name?.takeIf { it.isNotBlank() } ?: t.reference?.take(60) ?: "Bankumsatz",
                    subtitle = listOfNotNull("Bankumsatz", t.booking_date.german(), t.reference?.take(80)?.replace(Regex("[\\r\\n]"), " "))
                        .joinToString(" · "),
                    body = listOfNotNull(
                        t.reference, t.end_to_end_reference, t.counterparty_iban, t.status,
                        AmountText.searchable(MoneyCentsAdapter.encode(t.amount_cents)),
                    ).joinToString(" "),
                    amount = amount,
                )
            }

            SearchEntityType.JOURNAL_ENTRY -> q.selectIndexJournalEntries(id, since).executeAsList().map { j ->
                val amount = j.total_debit
                j.id to IndexDoc(
                    title = j.description,
                    subtitle = listOfNotNull("Buchung", j.booking_date.german(), j.reference).joinToString(" · "),
                    body = listOfNotNull(j.reference, AmountText.searchable(amount)).joinToString(" "),
                    amount = "${AmountText.german(amount)} €",
                )
            }

            SearchEntityType.NOTE -> q.selectIndexNotes(id, since).executeAsList().map { n ->
                val who = name(n.company_name, n.first_name, n.last_name)
                n.id to IndexDoc(
                    title = n.body.lineSequence().first().take(70),
                    subtitle = "Notiz · $who",
                    body = n.body.take(4000) + " " + who,
                    ref = n.customer_id,
                )
            }
        }
    }

    /** Dokumenttyp-Kurzbezeichnung; unbekannte Typen bleiben unverändert. */
    fun docTypeLabel(docType: String): String = when (docType) {
        "ANGEBOT" -> "Angebot"
        "AUFTRAGSBESTAETIGUNG" -> "Auftrag"
        "LIEFERSCHEIN" -> "Lieferschein"
        "RECHNUNG" -> "Rechnung"
        "ABSCHLAGSRECHNUNG" -> "Abschlagsrechnung"
        "SCHLUSSRECHNUNG" -> "Schlussrechnung"
        "GUTSCHRIFT" -> "Gutschrift"
        "MAHNUNG" -> "Mahnung"
        else -> docType
    }
}
