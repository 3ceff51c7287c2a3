/*
 * Turns already computed tax and business report models into one ReportExport per report. Each
 * public function maps the model rows into PDF tables and wraps them, together with header facts,
 * KPI tiles and notes, into a document through doc. It then builds a parallel list of CSV rows and
 * pairs both with a file name stem; all but vatOverview derive that stem through stem. The private
 * helpers col, row, doc, entryRows and stem are shared by every report, so a change there alters
 * all exports. Nothing is stored between calls; the only shared values are the fixed alignment
 * aliases and detailHeader.
 */
package de.jalletix.domain.reporting

import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.tax.TaxCheck
import de.jalletix.domain.tax.TaxPeriodStatus
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.domain.tax.UstvaReport
import de.jalletix.domain.tax.VatOverview
import de.jalletix.domain.tax.VatOverviewRow
import de.jalletix.pdf.ReportAlign
import de.jalletix.pdf.ReportPdfColumn
import de.jalletix.pdf.ReportPdfDocument
import de.jalletix.pdf.ReportPdfKpi
import de.jalletix.pdf.ReportPdfRow
import de.jalletix.pdf.ReportPdfTable
import de.jalletix.pdf.ReportRowStyle

/**
 * PDF + CSV export for the reports.
 *
 * Each function takes the already computed report model and the [ReportContext] (company name,
 * creation date, accent colour) and returns the rendered PDF document and CSV text. Amounts are
 * shown with [ReportFormat.money] in the PDF and with [ReportFormat.csvAmount] in the CSV.
 */
object ReportExports {

    /**
     * Short aliases keep the many column declarations compact; L is also the default alignment in
     * col, so only right-aligned amount columns pass R explicitly.
     */
    private val L = ReportAlign.LEFT
    private val R = ReportAlign.RIGHT

    /** The CSV column set of the detail-bearing exports. */
    private val detailHeader = listOf(
        "Bereich", "Position", "Datum", "Beleg", "Buchungstext", "Partner", "Betrag",
    )

    // ── Umsatzsteuer-Voranmeldung ───────────────────────────────────────────

    fun ustva(
        report: UstvaReport,
        checks: List<TaxCheck>,
        status: TaxPeriodStatus,
        ctx: ReportContext,
    ): ReportExport {
        // The same period label feeds both the PDF title and the file stem, so the download name
        // always matches the heading shown in the document.
        val label = ReportFormat.periodLabel(report.period)

        // Form rows come straight from report.rows in model order. Null base or tax amounts render
        // as empty cells rather than zero, so fields without a value stay blank as on the paper
        // form.
        val formTable = ReportPdfTable(
            heading = "Kennzahlen",
            columns = listOf(
                col("Kz", 0.9f, mono = true),
                col("Bezeichnung", 5f),
                col("Bemessungsgrundlage", 2f, R),
                col("Steuer", 2f, R),
            ),
            rows = report.rows.map { r ->
                row(
                    listOf(
                        r.kz.kzLabel,
                        r.kz.label,
                        r.baseCents?.let(ReportFormat::money).orEmpty(),
                        r.taxCents?.let(ReportFormat::money).orEmpty(),
                    )
                )
            } + row(
                listOf("83", "Verbleibende Umsatzsteuer-Vorauszahlung", "", ReportFormat.money(report.payableCents)),
                ReportRowStyle.TOTAL,
            ),
        )
        // One row per check. A passing check shows OK; a failing one shows its count of open
        // items, for example count 3 becomes "3 offen".
        val checkTable = ReportPdfTable(
            heading = "Vorprüfung",
            columns = listOf(col("Prüfung", 5f), col("Ergebnis", 2f, R)),
            rows = checks.map { c ->
                row(listOf(ReportFormat.checkLabel(c.kind), if (c.ok) "OK" else "${c.count} offen"))
            },
        )

        // The input tax KPI is negated for display, so a stored 1900 cents of Vorsteuer appears as
        // a negative amount next to the positive Umsatzsteuer. The Kz 83 tile is relabelled as a
        // refund when isRefund is set, while its value is always payableCents.
        val pdf = doc(
            context = ctx,
            title = "Umsatzsteuer-Voranmeldung $label",
            subtitle = "Vorbereitete Übersicht der Kennzahlen – keine Übermittlung an ELSTER",
            meta = buildList {
                // Facts appear in the PDF header in insertion order: period range, taxation basis,
                // due date, then status.
                add("Zeitraum" to ReportFormat.rangeLabel(report.range))
                add("Besteuerung" to ReportFormat.basisLabel(report.basis))
                // The due date is formatted with GermanFormat.date, the same formatter the CSV
                // uses for booking dates.
                add("Fällig am" to GermanFormat.date(report.dueDate))
                // Status comes from the status argument, not from the report, so the caller
                // decides which filing state is printed.
                add("Status" to ReportFormat.statusLabel(status))
            },
            kpis = listOf(
                ReportPdfKpi("Umsatzsteuer", ReportFormat.money(report.outputTaxCents)),
                ReportPdfKpi("Vorsteuer", ReportFormat.money(-report.inputTaxCents)),
                ReportPdfKpi(
                    if (report.isRefund) "Erstattung (Kz 83)" else "Zahllast (Kz 83)",
                    ReportFormat.money(report.payableCents),
                ),
            ),
            tables = listOf(formTable, checkTable),
            notes = listOf(
                "Bemessungsgrundlagen sind wie im amtlichen Formular auf volle Euro gerundet (Cent zugunsten des " +
                    "Unternehmers), die Steuer zu Kz 81/86/89/93 berechnet das Formular aus diesen Beträgen (wie " +
                    "ELSTER); übrige Steuerbeträge sind centgenau. Kz 83 = Umsatzsteuer − abziehbare Vorsteuer" +
                    if (report.specialPrepaymentCents != 0L) " − Sondervorauszahlung (Kz 39)." else ".",
                "Grundlage sind ausschließlich festgeschriebene Buchungen des Zeitraums." +
                    if (report.roundingDifferenceCents != 0L) {
                        " Rundungsdifferenz zur gebuchten Umsatzsteuer: " +
                            ReportFormat.money(report.roundingDifferenceCents) + "."
                    } else {
                        ""
                    },
            ) +
                if (report.notRequired) {
                    // Appended only for businesses flagged notRequired; without the flag the notes
                    // list holds just the two fixed paragraphs, each extended by its optional
                    // sentence when the special prepayment or the rounding difference is non-zero.
                    listOf(
                        "Hinweis: Für dieses Unternehmen ist keine Umsatzsteuer-Voranmeldung erforderlich " +
                            "(Kleinunternehmer / nicht umsatzsteuerpflichtig).",
                    )
                } else {
                    // An empty list keeps the plus expression typed as List<String> in both
                    // branches.
                    emptyList()
                },
        )

        // The CSV has two blocks: first the form fields with the Kz 83 result, then one line per
        // booking behind each field, so every form amount can be traced back to its entries.
        val csv = buildList {
            // Used VAT fields of the selected period.
            add(listOf("Kz", "Bezeichnung", "Bemessungsgrundlage", "Steuer"))
            // Uses csvAmount instead of money so spreadsheet tools read plain numbers; null
            // amounts again become empty cells.
            report.rows.forEach { r ->
                add(
                    listOf(
                        r.kz.kzLabel,
                        r.kz.label,
                        r.baseCents?.let(ReportFormat::csvAmount).orEmpty(),
                        r.taxCents?.let(ReportFormat::csvAmount).orEmpty(),
                    )
                )
            }
            // Kz 83 is not among report.rows, so it is written separately, mirroring the TOTAL row
            // of the PDF form table.
            add(listOf("83", "Verbleibende Umsatzsteuer-Vorauszahlung", "", ReportFormat.csvAmount(report.payableCents)))
            // An empty row separates the summary block from the booking detail block.
            add(emptyList())
            // Traceable booking rows per VAT field (exact amounts; the form rounds to whole euro).
            add(listOf("Kz", "Datum", "Beleg", "Buchungstext", "Bemessungsgrundlage (exakt)", "Steuer"))
            // Entries are grouped by field in model order. A booking contributing to two fields
            // appears once under each Kz.
            report.rows.forEach { r ->
                r.entries.forEach { e ->
                    add(
                        listOf(
                            r.kz.kzLabel,
                            GermanFormat.date(e.bookingDate),
                            e.reference.orEmpty(),
                            e.description,
                            ReportFormat.csvAmount(e.baseCents),
                            ReportFormat.csvAmount(e.taxCents),
                        )
                    )
                }
            }
        }
        // stem turns the label into a file-safe suffix, so the name becomes "UStVA_" followed by
        // the sanitised period label.
        return ReportExport(stem("UStVA", label), pdf, ReportCsv.build(csv))
    }

    // ── Umsatzsteuer-Übersicht (Jahr) ───────────────────────────────────────

    fun vatOverview(overview: VatOverview, ctx: ReportContext): ReportExport {
        // The when is used as a value, so it must cover every TaxPeriodType. A new enum constant
        // would fail to compile here until a subtitle is added.
        val kind = when (overview.type) {
            TaxPeriodType.MONTH -> "Monate"
            TaxPeriodType.QUARTER -> "Quartale"
            TaxPeriodType.YEAR -> "Jahr"
        }
        // One row per period plus a yearly TOTAL row whose status cell is blank, because a
        // year-wide status is not derived here.
        val table = ReportPdfTable(
            heading = null,
            columns = listOf(
                col("Zeitraum", 3f),
                col("Umsatzsteuer", 2f, R),
                col("Vorsteuer", 2f, R),
                col("Saldo", 2f, R),
                col("Status", 2f),
            ),
            rows = overview.rows.map { r: VatOverviewRow ->
                row(
                    listOf(
                        ReportFormat.periodLabel(r.period),
                        ReportFormat.money(r.outputTaxCents),
                        ReportFormat.money(-r.inputTaxCents),
                        ReportFormat.money(r.balanceCents),
                        ReportFormat.statusLabel(r.status),
                    )
                )
            } + row(
                listOf(
                    "Summe ${overview.year}",
                    ReportFormat.money(overview.outputTaxCents),
                    ReportFormat.money(-overview.inputTaxCents),
                    ReportFormat.money(overview.balanceCents),
                    "",
                ),
                ReportRowStyle.TOTAL,
            ),
        )
        // Only the taxation basis is listed as a fact; the year is already in the title and the
        // period granularity in the subtitle.
        val pdf = doc(
            context = ctx,
            title = "Umsatzsteuer-Übersicht ${overview.year}",
            subtitle = kind,
            meta = listOf("Besteuerung" to ReportFormat.basisLabel(overview.basis)),
            kpis = listOf(
                ReportPdfKpi("Umsatzsteuer", ReportFormat.money(overview.outputTaxCents)),
                ReportPdfKpi("Vorsteuer", ReportFormat.money(-overview.inputTaxCents)),
                ReportPdfKpi("Saldo", ReportFormat.money(overview.balanceCents)),
            ),
            tables = listOf(table),
        )
        // Unlike the PDF, the CSV writes inputTaxCents without negation, so the Vorsteuer column
        // carries the stored sign.
        val csv = buildList {
            // Column order matches the PDF table, so both outputs can be compared line by line.
            add(listOf("Zeitraum", "Umsatzsteuer", "Vorsteuer", "Saldo", "Status"))
            // Status is written as its display label, the same text the PDF shows.
            overview.rows.forEach { r ->
                add(
                    listOf(
                        ReportFormat.periodLabel(r.period),
                        ReportFormat.csvAmount(r.outputTaxCents),
                        ReportFormat.csvAmount(r.inputTaxCents),
                        ReportFormat.csvAmount(r.balanceCents),
                        ReportFormat.statusLabel(r.status),
                    )
                )
            }
            // The total row repeats the year in its first cell and leaves status empty, as in the
            // PDF.
            add(
                listOf(
                    "Summe ${overview.year}",
                    ReportFormat.csvAmount(overview.outputTaxCents),
                    ReportFormat.csvAmount(overview.inputTaxCents),
                    ReportFormat.csvAmount(overview.balanceCents),
                    "",
                )
            )
        }
        // This stem is built directly from the year, which is a plain number, so it does not pass
        // through stem's sanitising.
        return ReportExport("USt-Uebersicht_${overview.year}", pdf, ReportCsv.build(csv))
    }

    // ── Einnahmenüberschussrechnung ─────────────────────────────────────────

    fun eur(report: EurReport, ctx: ReportContext): ReportExport {
        // The income block is one HEADING row, one row per position with its Anlage EÜR Kz (empty
        // if none) and booking count, then a SUBTOTAL row tagged Kz 159.
        val incomeRows = listOf(row(listOf("", "BETRIEBSEINNAHMEN", "", ""), ReportRowStyle.HEADING)) +
            report.income.map { p ->
                row(listOf(p.kz.orEmpty(), p.label, p.count.toString(), ReportFormat.money(p.cents)))
            } +
            row(listOf("159", "Summe Einnahmen", "", ReportFormat.money(report.incomeCents)), ReportRowStyle.SUBTOTAL)
        // The expense block ends with its Kz 199 subtotal, then the profit TOTAL row. The
        // non-deductible memo row is added after the profit, in MUTED style, only when
        // nonDeductible is present, so it never sits inside the figures that make up the result.
        val expenseRows = listOf(row(listOf("", "BETRIEBSAUSGABEN", "", ""), ReportRowStyle.HEADING)) +
            report.expenses.map { p ->
                row(listOf(p.kz.orEmpty(), p.label, p.count.toString(), ReportFormat.money(p.cents)))
            } +
            row(listOf("199", "Summe Ausgaben", "", ReportFormat.money(report.expenseCents)), ReportRowStyle.SUBTOTAL) +
            row(listOf("", "Gewinn", "", ReportFormat.money(report.profitCents)), ReportRowStyle.TOTAL) +
            listOfNotNull(
                report.nonDeductible?.let { nd ->
                    row(
                        listOf("", "Nachrichtlich: ${nd.label} (nicht im Ergebnis)", nd.count.toString(), ReportFormat.money(nd.cents)),
                        ReportRowStyle.MUTED,
                    )
                },
            )
        // Income rows precede expense rows, so the single table reads top to bottom from receipts
        // to profit.
        val table = ReportPdfTable(
            heading = null,
            columns = listOf(
                col("Kz", 0.9f, mono = true),
                col("Position", 6f),
                col("Buchungen", 1.5f, R),
                col("Betrag", 2.5f, R),
            ),
            rows = incomeRows + expenseRows,
        )
        // The range label is used both as subtitle and as the Zeitraum fact.
        val pdf = doc(
            context = ctx,
            title = "Einnahmenüberschussrechnung",
            subtitle = ReportFormat.rangeLabel(report.range),
            meta = listOf(
                "Zeitraum" to ReportFormat.rangeLabel(report.range),
                "Gewinnermittlung" to "Einnahmenüberschussrechnung (§ 4 Abs. 3 EStG), Zufluss-/Abflussprinzip, Bruttomethode",
            ),
            kpis = listOf(
                ReportPdfKpi("Einnahmen", ReportFormat.money(report.incomeCents)),
                ReportPdfKpi("Ausgaben", ReportFormat.money(report.expenseCents)),
                ReportPdfKpi("Gewinn", ReportFormat.money(report.profitCents)),
                ReportPdfKpi("Umsatzrendite", report.marginTenthsPercent?.let(ReportFormat::tenthsPercent) ?: "–"),
            ),
            tables = listOf(table),
            notes = listOf(
                "Zufluss-/Abflussprinzip (§ 11 EStG): Einnahmen und Ausgaben zählen mit der Zahlung, offene " +
                    "Rechnungen noch nicht; AfA und GWG im Jahr der Anschaffung. Bruttomethode: vereinnahmte USt, " +
                    "gezahlte Vorsteuer und die an das Finanzamt gezahlte bzw. erstattete USt sind eigene Positionen.",
                "Kz = Kennziffer der Anlage EÜR. Grundlage sind festgeschriebene Buchungen; Privatentnahmen/-einlagen " +
                    "sind keine Betriebseinnahmen/-ausgaben.",
            ),
        )

        // The CSV starts with three summary lines padded to the seven detailHeader columns,
        // section, position, four empty cells and the amount, followed by every booking behind
        // each position.
        val csv = buildList {
            // detailHeader fixes the column order that both the summary lines and entryRows must
            // follow.
            add(detailHeader)
            // Four empty strings keep the amount in the Betrag column; dropping one would shift it
            // under Partner.
            add(listOf("Zusammenfassung", "Summe Einnahmen", "", "", "", "", ReportFormat.csvAmount(report.incomeCents)))
            add(listOf("Zusammenfassung", "Summe Ausgaben", "", "", "", "", ReportFormat.csvAmount(report.expenseCents)))
            add(listOf("Zusammenfassung", "Gewinn", "", "", "", "", ReportFormat.csvAmount(report.profitCents)))
            // The section text tells income, expense and memo entries apart, since all share one
            // column layout.
            report.income.forEach { p -> addAll(entryRows("Betriebseinnahmen", p.label, p.entries)) }
            report.expenses.forEach { p -> addAll(entryRows("Betriebsausgaben", p.label, p.entries)) }
            // Memo entries are listed only when a non-deductible position exists, matching the
            // optional PDF row.
            report.nonDeductible?.let { nd -> addAll(entryRows("Nicht abzugsfähig (nachrichtlich)", nd.label, nd.entries)) }
        }
        // The en dash in the range label is replaced by "bis" before sanitising, so a label like
        // "X – Y" becomes "X bis Y" and then "X-bis-Y" in the file name.
        return ReportExport(
            stem("EUeR", ReportFormat.rangeLabel(report.range).replace("–", "bis")),
            pdf,
            ReportCsv.build(csv),
        )
    }

    // ── Umsatzauswertung ────────────────────────────────────────────────────

    fun revenue(report: RevenueReport, ctx: ReportContext): ReportExport {
        // One row per month, then a TOTAL row built from the report-level totals rather than by
        // summing the month rows here.
        val monthTable = ReportPdfTable(
            heading = "Umsatz nach Monat",
            columns = listOf(
                col("Monat", 3f),
                col("Netto", 2f, R),
                col("USt", 2f, R),
                col("Brutto", 2f, R),
                col("Rechnungen", 1.5f, R),
            ),
            rows = report.months.map { m ->
                row(
                    listOf(
                        ReportFormat.monthLabel(m.monthKey),
                        ReportFormat.money(m.netCents),
                        ReportFormat.money(m.vatCents),
                        ReportFormat.money(m.grossCents),
                        m.invoiceCount.toString(),
                    )
                )
            } + row(
                listOf("Summe", ReportFormat.money(report.netCents), ReportFormat.money(report.vatCents), ReportFormat.money(report.grossCents), report.invoiceCount.toString()),
                ReportRowStyle.TOTAL,
            ),
        )
        // Local helper for the two breakdown tables. The first column header is the caption minus
        // "Umsatz nach ", so "Umsatz nach Kunde" yields "Kunde"; a caption without that prefix is
        // used whole.
        fun networkTable(caption: String, rows: List<ReportRow>): ReportPdfTable = ReportPdfTable(
            heading = caption,
            columns = listOf(col(caption.removePrefix("Umsatz nach "), 6f), col("Umsatz netto", 2.5f, R)),
            rows = rows.map { row(listOf(it.label, ReportFormat.money(it.cents))) },
        )

        // These breakdown tables have no total row, unlike the month table above.
        val pdf = doc(
            context = ctx,
            title = "Umsatzauswertung",
            subtitle = ReportFormat.rangeLabel(report.range),
            meta = buildList {
                // The range fact is always first; filter facts follow only for the filters that
                // are set.
                add("Zeitraum" to ReportFormat.rangeLabel(report.range))
                // Adds zero, one or two facts depending on which filters are active.
                addAll(revenueFilterFacts(report))
            },
            kpis = listOf(
                ReportPdfKpi("Netto", ReportFormat.money(report.netCents)),
                ReportPdfKpi("Umsatzsteuer", ReportFormat.money(report.vatCents)),
                ReportPdfKpi("Brutto", ReportFormat.money(report.grossCents)),
            ),
            tables = listOf(
                monthTable,
                networkTable("Umsatz nach Kunde", report.byCustomer),
                networkTable("Umsatz nach Steuerart", report.byTaxType),
            ),
        )
        // The CSV holds the month summary, an empty separator row, then booking details per month
        // under detailHeader.
        val csv = buildList {
            // This first header has five columns while the detail block below uses seven, so each
            // block must be read with its own header.
            add(listOf("Monat", "Netto", "USt", "Brutto", "Rechnungen"))
            // Amounts per month use csvAmount; invoice counts are written as plain integers.
            report.months.forEach { m ->
                add(
                    listOf(
                        ReportFormat.monthLabel(m.monthKey),
                        ReportFormat.csvAmount(m.netCents),
                        ReportFormat.csvAmount(m.vatCents),
                        ReportFormat.csvAmount(m.grossCents),
                        m.invoiceCount.toString(),
                    )
                )
            }
            // The sum row takes the report totals, the same values as the PDF TOTAL row.
            add(
                listOf(
                    "Summe",
                    ReportFormat.csvAmount(report.netCents),
                    ReportFormat.csvAmount(report.vatCents),
                    ReportFormat.csvAmount(report.grossCents),
                    report.invoiceCount.toString(),
                )
            )
            // Separator between the month summary and the booking list.
            add(emptyList())
            // Repeats the shared seven-column header for the detail block.
            add(detailHeader)
            // The month label doubles as the position column, so each booking is tagged with its
            // month.
            report.months.forEach { m -> addAll(entryRows("Umsatz", ReportFormat.monthLabel(m.monthKey), m.entries)) }
        }
        // Same en-dash-to-"bis" conversion as the other range-based stems.
        return ReportExport(
            stem("Umsatz", ReportFormat.rangeLabel(report.range).replace("–", "bis")),
            pdf,
            ReportCsv.build(csv),
        )
    }

    /**
     * Turns active filter ids into readable header facts for the revenue PDF.
     */
    private fun revenueFilterFacts(report: RevenueReport): List<Pair<String, String>> {
        // When both ids are null the result is empty and only the range fact is shown.
        val filter = report.filter
        return buildList {
            // Looks up the display name among the options, pairs of id and name; if the id is not
            // found, the raw id is printed instead.
            filter.customerId?.let { id ->
                add("Kunde" to (report.customerOptions.firstOrNull { it.first == id }?.second ?: id))
            }
            // Same lookup for the tax type by key, falling back to the key itself when no option
            // matches.
            filter.taxTypeKey?.let { key ->
                add("Steuerart" to (report.taxTypeOptions.firstOrNull { it.key == key }?.label ?: key))
            }
        }
    }

    // ── Ausgabenauswertung ──────────────────────────────────────────────────

    fun expenses(report: ExpenseReport, ctx: ReportContext): ReportExport {
        // Each table's Summe row sums the counts and cents of the rows passed in, not
        // report.totalCents, so it shows exactly what the table lists. The label parameter
        // defaults to the row label; the month table overrides it to format the key. The column
        // header drops the "Nach " prefix, so "Nach Konto" yields "Konto".
        fun breakdownTable(caption: String, rows: List<ReportRow>, label: (ReportRow) -> String = ReportRow::label): ReportPdfTable =
            ReportPdfTable(
                heading = caption,
                columns = listOf(col(caption.removePrefix("Nach "), 6f), col("Buchungen", 1.5f, R), col("Betrag", 2.5f, R)),
                rows = rows.map { row(listOf(label(it), it.count.toString(), ReportFormat.money(it.cents))) } +
                    row(
                        listOf("Summe", rows.sumOf { it.count }.toString(), ReportFormat.money(rows.sumOf { it.cents })),
                        ReportRowStyle.TOTAL,
                    ),
            )

        // One KPI only; the four tables show the same expenses cut by category, supplier, account
        // and month.
        val pdf = doc(
            context = ctx,
            title = "Ausgabenauswertung",
            subtitle = ReportFormat.rangeLabel(report.range),
            meta = listOf("Zeitraum" to ReportFormat.rangeLabel(report.range)),
            kpis = listOf(ReportPdfKpi("Ausgaben netto", ReportFormat.money(report.totalCents))),
            tables = listOf(
                breakdownTable("Nach Kategorie", report.byCategory),
                breakdownTable("Nach Lieferant", report.bySupplier),
                breakdownTable("Nach Konto", report.byAccount),
                breakdownTable("Nach Monat", report.byMonth, label = { ReportFormat.monthLabel(it.key) }),
            ),
            notes = listOf("Nicht abzugsfähige Ausgaben sind nicht enthalten."),
        )
        // Only category rows carry booking details. The summary total follows those details, then
        // three two-column blocks for supplier, account and month, each after an empty separator
        // row.
        val csv = buildList {
            // The detail block comes first here, unlike eur where the summary lines precede it.
            add(detailHeader)
            // The row label serves as the position column for every booking of that category.
            report.byCategory.forEach { r -> addAll(entryRows("Kategorie", r.label, r.entries)) }
            // Padded to seven columns so the total lands under Betrag.
            add(listOf("Zusammenfassung", "Summe Ausgaben", "", "", "", "", ReportFormat.csvAmount(report.totalCents)))
            // Separator before the supplier block.
            add(emptyList())
            // Two-column header; these blocks carry no counts, only amounts.
            add(listOf("Lieferant", "Betrag"))
            // One line per supplier with its amount in CSV format.
            report.bySupplier.forEach { r -> add(listOf(r.label, ReportFormat.csvAmount(r.cents))) }
            // Separator before the account block.
            add(emptyList())
            // Header for the account block.
            add(listOf("Konto", "Betrag"))
            // One line per account with its amount.
            report.byAccount.forEach { r -> add(listOf(r.label, ReportFormat.csvAmount(r.cents))) }
            // Separator before the month block.
            add(emptyList())
            // Header for the month block.
            add(listOf("Monat", "Betrag"))
            // Month keys are formatted as in the PDF table rather than written raw.
            report.byMonth.forEach { r -> add(listOf(ReportFormat.monthLabel(r.key), ReportFormat.csvAmount(r.cents))) }
        }
        // Range-based stem as in the other reports.
        return ReportExport(
            stem("Ausgaben", ReportFormat.rangeLabel(report.range).replace("–", "bis")),
            pdf,
            ReportCsv.build(csv),
        )
    }

    // ── Gewinnauswertung ────────────────────────────────────────────────────

    fun profit(report: ProfitReport, ctx: ReportContext): ReportExport {
        // The TOTAL row leaves Kumuliert empty, since a running total has no separate sum; the
        // last month's cumulative value already shows it.
        val table = ReportPdfTable(
            heading = null,
            columns = listOf(
                col("Monat", 3f),
                col("Einnahmen", 2f, R),
                col("Ausgaben", 2f, R),
                col("Ergebnis", 2f, R),
                col("Kumuliert", 2f, R),
            ),
            rows = report.months.map { m ->
                row(
                    listOf(
                        ReportFormat.monthLabel(m.monthKey),
                        ReportFormat.money(m.revenueCents),
                        ReportFormat.money(m.expenseCents),
                        ReportFormat.money(m.resultCents),
                        ReportFormat.money(m.cumulativeCents),
                    )
                )
            } + row(
                listOf("Summe", ReportFormat.money(report.revenueCents), ReportFormat.money(report.expenseCents), ReportFormat.money(report.resultCents), ""),
                ReportRowStyle.TOTAL,
            ),
        )
        // The result total is labelled Gewinn in the KPI tile while the table calls the column
        // Ergebnis.
        val pdf = doc(
            context = ctx,
            title = "Gewinnauswertung",
            subtitle = ReportFormat.rangeLabel(report.range),
            meta = listOf("Zeitraum" to ReportFormat.rangeLabel(report.range)),
            kpis = listOf(
                ReportPdfKpi("Einnahmen", ReportFormat.money(report.revenueCents)),
                ReportPdfKpi("Ausgaben", ReportFormat.money(report.expenseCents)),
                ReportPdfKpi("Gewinn", ReportFormat.money(report.resultCents)),
            ),
            tables = listOf(table),
        )
        // Same five columns as the PDF table, with amounts in CSV form.
        val csv = buildList {
            // Header order matches the PDF columns.
            add(listOf("Monat", "Einnahmen", "Ausgaben", "Ergebnis", "Kumuliert"))
            // One line per month including its cumulative value.
            report.months.forEach { m ->
                add(
                    listOf(
                        ReportFormat.monthLabel(m.monthKey),
                        ReportFormat.csvAmount(m.revenueCents),
                        ReportFormat.csvAmount(m.expenseCents),
                        ReportFormat.csvAmount(m.resultCents),
                        ReportFormat.csvAmount(m.cumulativeCents),
                    )
                )
            }
            // Sum row with an empty cumulative cell, as in the PDF.
            add(
                listOf(
                    "Summe",
                    ReportFormat.csvAmount(report.revenueCents),
                    ReportFormat.csvAmount(report.expenseCents),
                    ReportFormat.csvAmount(report.resultCents),
                    "",
                )
            )
        }
        // Range-based stem.
        return ReportExport(
            stem("Gewinn", ReportFormat.rangeLabel(report.range).replace("–", "bis")),
            pdf,
            ReportCsv.build(csv),
        )
    }

    // ── Cashflow ────────────────────────────────────────────────────────────

    fun cashflow(report: CashflowReport, ctx: ReportContext): ReportExport {
        // The rows run opening balance, then one row per month, then a TOTAL row.
        val table = ReportPdfTable(
            heading = null,
            columns = listOf(
                col("Monat", 3f),
                col("Zuflüsse", 2f, R),
                col("Abflüsse", 2f, R),
                col("Saldo", 2f, R),
                col("Endbestand", 2f, R),
            ),
            rows = buildList {
                // The opening row only fills the Endbestand column and is MUTED, so it reads as a
                // starting point rather than a month.
                add(row(listOf("Anfangsbestand", "", "", "", ReportFormat.money(report.openingCents)), ReportRowStyle.MUTED))
                // Each month carries its own end balance from the model, which is printed as
                // given.
                report.months.forEach { m ->
                    add(
                        row(
                            listOf(
                                ReportFormat.monthLabel(m.monthKey),
                                ReportFormat.money(m.inflowCents),
                                ReportFormat.money(m.outflowCents),
                                ReportFormat.money(m.netCents),
                                ReportFormat.money(m.endBalanceCents),
                            )
                        )
                    )
                }
                // The total net is computed here as inflow minus outflow, for example 500000 in
                // and 320000 out give 180000, while the end cell shows closingCents.
                add(
                    row(
                        listOf("Summe", ReportFormat.money(report.inflowCents), ReportFormat.money(report.outflowCents), ReportFormat.money(report.inflowCents - report.outflowCents), ReportFormat.money(report.closingCents)),
                        ReportRowStyle.TOTAL,
                    )
                )
            },
        )
        // The Umfasst fact states that the figures cover bank accounts and cash.
        val pdf = doc(
            context = ctx,
            title = "Cashflow",
            subtitle = ReportFormat.rangeLabel(report.range),
            meta = listOf(
                "Zeitraum" to ReportFormat.rangeLabel(report.range),
                "Umfasst" to "Bankkonten und Kasse",
            ),
            kpis = listOf(
                ReportPdfKpi("Anfangsbestand", ReportFormat.money(report.openingCents)),
                ReportPdfKpi("Zuflüsse", ReportFormat.money(report.inflowCents)),
                ReportPdfKpi("Abflüsse", ReportFormat.money(report.outflowCents)),
                ReportPdfKpi("Endbestand", ReportFormat.money(report.closingCents)),
            ),
            tables = listOf(table),
        )
        // The CSV mirrors the table's opening row and month rows.
        val csv = buildList {
            // Header order matches the PDF table.
            add(listOf("Monat", "Zuflüsse", "Abflüsse", "Saldo", "Endbestand"))
            // The opening line leaves the flow columns empty, like the PDF row.
            add(listOf("Anfangsbestand", "", "", "", ReportFormat.csvAmount(report.openingCents)))
            // One line per month with flows, net and end balance.
            report.months.forEach { m ->
                add(
                    listOf(
                        ReportFormat.monthLabel(m.monthKey),
                        ReportFormat.csvAmount(m.inflowCents),
                        ReportFormat.csvAmount(m.outflowCents),
                        ReportFormat.csvAmount(m.netCents),
                        ReportFormat.csvAmount(m.endBalanceCents),
                    )
                )
            }
        }
        // Range-based stem.
        return ReportExport(
            stem("Cashflow", ReportFormat.rangeLabel(report.range).replace("–", "bis")),
            pdf,
            ReportCsv.build(csv),
        )
    }

    // ── Kundenranking ───────────────────────────────────────────────────────

    fun customers(report: CustomerRanking, ctx: ReportContext): ReportExport {
        // Rank comes from the model and is printed as given; the table does not sort.
        val table = ReportPdfTable(
            heading = null,
            columns = listOf(
                col("Rang", 1f, R),
                col("Kunde", 5f),
                col("Umsatz netto", 2.5f, R),
                col("Anteil", 1.5f, R),
                col("Rechnungen", 1.8f, R),
                col("Ø Zahlungsdauer", 2.2f, R),
            ),
            rows = report.rows.map { e ->
                row(
                    listOf(
                        e.rank.toString(),
                        e.name,
                        ReportFormat.money(e.netCents),
                        ReportFormat.tenthsPercent(e.shareTenthsPercent),
                        e.invoiceCount.toString(),
                        e.avgPaymentDays?.let { "$it Tage" } ?: "–",
                    )
                )
            } + row(
                listOf("", "Summe", ReportFormat.money(report.totalCents), "", report.rows.sumOf { it.invoiceCount }.toString(), ""),
                ReportRowStyle.TOTAL,
            ),
        )
        // The Kunden KPI counts only rows with a customerId, so rows without an id appear in the
        // table but not in the count.
        val pdf = doc(
            context = ctx,
            title = "Kundenranking",
            subtitle = ReportFormat.rangeLabel(report.range),
            meta = listOf("Zeitraum" to ReportFormat.rangeLabel(report.range)),
            kpis = listOf(
                ReportPdfKpi("Umsatz netto", ReportFormat.money(report.totalCents)),
                ReportPdfKpi("Kunden", report.rows.count { it.customerId != null }.toString()),
            ),
            tables = listOf(table),
        )
        // The CSV has no total row; each line carries the share as printed by tenthsPercent.
        val csv = buildList {
            // The unit moves into the header, so the payment duration cell holds only the number.
            add(listOf("Rang", "Kunde", "Umsatz netto", "Anteil", "Rechnungen", "Ø Zahlungsdauer (Tage)"))
            // A missing average payment time becomes an empty cell here, where the PDF shows a
            // dash.
            report.rows.forEach { e ->
                add(
                    listOf(
                        e.rank.toString(),
                        e.name,
                        ReportFormat.csvAmount(e.netCents),
                        ReportFormat.tenthsPercent(e.shareTenthsPercent),
                        e.invoiceCount.toString(),
                        e.avgPaymentDays?.toString().orEmpty(),
                    )
                )
            }
        }
        // Range-based stem.
        return ReportExport(
            stem("Kunden", ReportFormat.rangeLabel(report.range).replace("–", "bis")),
            pdf,
            ReportCsv.build(csv),
        )
    }

    // ── Shared builders ─────────────────────────────────────────────────────

    private fun entryRows(section: String, position: String, entries: List<ReportEntryRef>): List<List<String>> =
        entries.map { e ->
            listOf(
                section,
                position,
                GermanFormat.date(e.bookingDate),
                e.reference.orEmpty(),
                e.description,
                e.party.orEmpty(),
                ReportFormat.csvAmount(e.cents),
            )
        }

    /**
     * Weight sets the relative column width within the table. Columns default to left alignment
     * and a proportional font; only the Kz columns request mono.
     */
    private fun col(header: String, weight: Float, align: ReportAlign = L, mono: Boolean = false) =
        ReportPdfColumn(header, weight, align, mono)

    /**
     * Rows default to NORMAL; only headings, subtotals, totals and memo lines pass another style.
     */
    private fun row(cells: List<String>, style: ReportRowStyle = ReportRowStyle.NORMAL) = ReportPdfRow(cells, style)

    /**
     * Copies company name, creation date and accent colour from the context into every document,
     * so all reports share the same branding. Notes default to an empty list for reports without
     * footnotes.
     */
    private fun doc(
        context: ReportContext,
        title: String,
        subtitle: String,
        meta: List<Pair<String, String>>,
        kpis: List<ReportPdfKpi>,
        tables: List<ReportPdfTable>,
        notes: List<String> = emptyList(),
    ) = ReportPdfDocument(
        title = title,
        subtitle = subtitle,
        companyName = context.companyName,
        facts = meta,
        kpis = kpis,
        tables = tables,
        notes = notes,
        createdOn = context.createdOn,
        accentColor = context.accentColor,
    )

    /**
     * Builds a file name as prefix, underscore, sanitised label.
     */
    private fun stem(prefix: String, label: String): String {
        // Each run of characters outside ASCII letters and digits becomes one dash, and leading or
        // trailing dashes are trimmed. Non-ASCII letters are replaced too, so "Übersicht" becomes
        // "bersicht".
        val safe = label.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')
        // The prefix itself is not sanitised, so callers pass only file-safe prefixes.
        return "${prefix}_$safe"
    }
}
