/*
 * Turns a DatevOverviewInput into the page model of the export overview PDF without rendering it:
 * a fact list, three key figures, up to three tables and a list of notes. build reads only its
 * input and holds no state of its own. The service calls it while assembling a package, after the
 * package file list and the count of documents actually packed are known, and then renders the
 * result with ReportPdfWriter. The texts shown depend on the export options in the input: master
 * data, document files and document links each switch rows or notes.
 */
package de.jalletix.domain.datevexport

import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.tax.DateRange
import de.jalletix.model.datev.DatevIssueSeverity
import de.jalletix.pdf.ReportAlign
import de.jalletix.pdf.ReportPdfColumn
import de.jalletix.pdf.ReportPdfDocument
import de.jalletix.pdf.ReportPdfKpi
import de.jalletix.pdf.ReportPdfRow
import de.jalletix.pdf.ReportPdfTable
import de.jalletix.pdf.ReportRowStyle

/**
 * Builds the DATEV export overview as a [ReportPdfDocument]: package facts,
 * key figures, package contents and the findings of the pre-export check.
 */
object DatevExportOverview {
    /**
     * Returns the document model only; turning it into bytes happens in
     * DatevExportService.assemble through ReportPdfWriter.render.
     */
    fun build(input: DatevOverviewInput): ReportPdfDocument {
        // Facts are label–value pairs; the chart code gets the SKR prefix, so 04 becomes SKR04,
        // and the format line is fixed text that is not read from the header.
        val facts = listOf(
            "Zeitraum" to ReportFormat.rangeLabel(DateRange(input.period.from, input.period.to)),
            "Kontenrahmen" to "SKR${input.chartCode}",
            "Beraternummer" to input.consultantNumber,
            "Mandantennummer" to input.clientNumber,
            "Format" to "DATEV EXTF Version 700 (Buchungsstapel Formatversion 13)",
            "Paket" to input.fileName
        )
        // The Belege figure is documentCount, which assemble sets to the documents actually
        // packed, not to every document resolved in prepare.
        val kpis = listOf(
            ReportPdfKpi("Buchungen", input.bookingCount.toString()),
            ReportPdfKpi("Umsatz gesamt", ReportFormat.money(input.totalCents)),
            ReportPdfKpi("Belege", input.documentCount.toString())
        )
        // One row per package file in the order given, with the file name in a monospaced column.
        val content = ReportPdfTable(
            heading = "Inhalt des Pakets",
            columns = listOf(
                ReportPdfColumn("Datei", weight = 4f, mono = true),
                ReportPdfColumn("Beschreibung", weight = 6f)
            ),
            rows = input.packageFiles.map { (file, description) ->
                ReportPdfRow(cells = listOf(file, description))
            }
        )
        // Partner counts appear only when master data is exported, and the document count only
        // when files are packed; otherwise the row keeps its label and shows a text instead of a
        // number. The revenue total repeats the key figure as the last row in TOTAL style.
        val figuresRows = listOf(
            ReportPdfRow(listOf("Journalbuchungen im Zeitraum", input.entryCount.toString())),
            ReportPdfRow(listOf("Buchungssätze im Buchungsstapel", input.bookingCount.toString())),
            ReportPdfRow(listOf("Verwendete Sachkonten und Personenkonten", input.accountCount.toString())),
            ReportPdfRow(
                listOf(
                    "Debitoren in den Stammdaten",
                    if (input.options.masterData) input.customerCount.toString() else "nicht exportiert"
                )
            ),
            ReportPdfRow(
                listOf(
                    "Kreditoren in den Stammdaten",
                    if (input.options.masterData) input.supplierCount.toString() else "nicht exportiert"
                )
            ),
            ReportPdfRow(
                listOf(
                    "Belegdateien im Paket",
                    if (input.options.documentFiles) input.documentCount.toString() else "nicht beigefügt"
                )
            ),
            ReportPdfRow(listOf("Buchungen ohne Beleg", input.missingDocuments.toString())),
            ReportPdfRow(
                listOf("Summe aller Umsätze", ReportFormat.money(input.totalCents)),
                style = ReportRowStyle.TOTAL
            )
        )
        // Columns are weighted 6 to 2, with the values right-aligned.
        val figures = ReportPdfTable(
            heading = "Kennzahlen des Exports",
            columns = listOf(
                ReportPdfColumn("Angabe", weight = 6f),
                ReportPdfColumn("Wert", weight = 2f, align = ReportAlign.RIGHT)
            ),
            rows = figuresRows
        )
        // The table is left out entirely when there are no issues. Any severity other than ERROR
        // is shown as Hinweis, and a missing reference becomes an empty cell.
        val issueTable = input.issues.takeIf { it.isNotEmpty() }?.let { issues ->
            ReportPdfTable(
                heading = "Hinweise der Prüfung",
                columns = listOf(
                    ReportPdfColumn("Stufe", weight = 1.5f),
                    ReportPdfColumn("Beleg", weight = 2f, mono = true),
                    ReportPdfColumn("Hinweis", weight = 6f)
                ),
                rows = issues.map { issue ->
                    ReportPdfRow(
                        listOf(
                            if (issue.severity == DatevIssueSeverity.ERROR) "Fehler" else "Hinweis",
                            issue.reference.orEmpty(),
                            issue.what
                        )
                    )
                }
            )
        }
        // listOfNotNull keeps the table order contents, figures, findings and drops the findings
        // table when it is null.
        return ReportPdfDocument(
            title = "DATEV-Exportübersicht",
            subtitle = input.period.label,
            companyName = input.companyName,
            facts = facts,
            kpis = kpis,
            tables = listOfNotNull(content, figures, issueTable),
            notes = buildList {
                // The first two notes are always present, the third depends on documentLinks, and
                // the log note is always last.
                add(
                    "Der Buchungsstapel enthält ausschließlich festgeschriebene Buchungen. " +
                        "Umsatzsteuer und Vorsteuer bucht DATEV über die Automatikkonten " +
                        "bzw. den BU-Schlüssel; die Beträge sind Bruttobeträge. Stornos sind " +
                        "als Generalumkehr gekennzeichnet."
                )
                add(
                    "Debitoren liegen im Bereich 10000-69999, Kreditoren im Bereich " +
                        "70000-99999; die Kontonummer entspricht der Kunden- bzw. Lieferantennummer " +
                        "(sonst die nächste freie) und bleibt in allen Exporten gleich."
                )
                // This matches the service, which fills Beleginfo only when documentLinks is set.
                if (input.options.documentLinks) {
                    add(
                        "Jede Buchung nennt ihren Beleg im Feld \"Beleginfo\" (Pfad im " +
                            "Paket); es werden keine BEDI-Links erzeugt, da diese nur auf Belege " +
                            "in DATEV DMS verweisen können."
                    )
                } else {
                    add("Belegverknüpfungen sind in diesem Export nicht enthalten.")
                }
                add("Dieser Export ist im Protokoll der Anwendung vermerkt.")
            },
            createdOn = input.createdOn
        )
    }
}
