package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.LocalDate

public class TaxQueries(
  driver: SqlDriver,
  private val bank_transactionAdapter: Bank_transaction.Adapter,
  private val sales_documentAdapter: Sales_document.Adapter,
) : TransacterImpl(driver) {
  /**
   * Korrekturbelege (ohne Entwuerfe), die auf einen der uebergebenen Belege verweisen,
   * samt Kundenname.
   */
  private inner class SelectCashBasisCorrectingDocsQuery<out T : Any>(
    public val companyId: String,
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Both joined tables are watched, so a changed customer name refreshes the result, not only a
     * changed document.
     */
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", "customer", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", "customer", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list grows with ids, so the SQL text changes from call to call. That is
      // why identifier is null and the statement is not cached under a fixed key.
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT sd.id, sd.doc_type, sd.number, sd.corrects_document_id, sd.parent_order_id, sd.recurring_template_id, sd.due_date,
            |    COALESCE(NULLIF(c.company_name, ''), TRIM(COALESCE(c.first_name, '') || ' ' || COALESCE(c.last_name, ''))) AS customer_name
            |FROM sales_document sd LEFT JOIN customer c ON c.id = sd.customer_id
            |WHERE sd.company_id = ? AND sd.status != 'DRAFT' AND sd.corrects_document_id IN $idsIndexes
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + ids.size
      ) {
        // Binding order must follow the SQL: companyId goes at index 0, then one id per IN
        // placeholder. That gives exactly 1 + ids.size parameters.
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (id in ids) {
          bindString(parameterIndex++, id)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisCorrectingDocs"
  }

  /**
   * Fruehestes Datum einer Schlussrechnung (ohne Entwuerfe und Stornierte) je Auftrag.
   */
  private inner class SelectFinalInvoiceDatesForOrdersQuery<out T : Any>(
    public val companyId: String,
    public val orderIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // This IN list is built the same way, so identifier stays null here too. When an order has
      // several qualifying final invoices, MIN keeps only the earliest issue_date.
      val orderIdsIndexes = createArguments(count = orderIds.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT sd.parent_order_id, MIN(sd.issue_date) AS issue_date
            |FROM sales_document sd
            |WHERE sd.company_id = ? AND sd.doc_type = 'SCHLUSSRECHNUNG' AND sd.status NOT IN ('DRAFT', 'CANCELLED')
            |  AND sd.parent_order_id IN $orderIdsIndexes
            |GROUP BY sd.parent_order_id
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + orderIds.size
      ) {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (orderId in orderIds) {
          bindString(parameterIndex++, orderId)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectFinalInvoiceDatesForOrders"
  }

  /**
   * Abschlagsrechnungen zu Auftraegen. DRAFT-Abschlaege zaehlen nicht mit.
   */
  private inner class SelectAbschlaegeForOrdersQuery<out T : Any>(
    public val companyId: String,
    public val orderIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The parameter count and binding order follow the same 1 + orderIds.size pattern as the
      // other IN-list queries.
      val orderIdsIndexes = createArguments(count = orderIds.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT sd.id FROM sales_document sd
            |WHERE sd.company_id = ? AND sd.doc_type = 'ABSCHLAGSRECHNUNG' AND sd.status != 'DRAFT' AND sd.parent_order_id IN $orderIdsIndexes
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + orderIds.size
      ) {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (orderId in orderIds) {
          bindString(parameterIndex++, orderId)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectAbschlaegeForOrders"
  }

  /**
   * Eingangsrechnungen zu den uebergebenen IDs, samt Lieferantenname.
   */
  private inner class SelectCashBasisIncomingInvoicesQuery<out T : Any>(
    public val companyId: String,
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The supplier table is watched too, so a renamed supplier refreshes supplier_name.
     */
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("incoming_invoice", "supplier", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("incoming_invoice", "supplier", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(
        identifier = null,
        sql =
            """
            |SELECT ii.id, ii.invoice_number, ii.due_date, s.name AS supplier_name
            |FROM incoming_invoice ii LEFT JOIN supplier s ON s.id = ii.supplier_id
            |WHERE ii.company_id = ? AND ii.id IN $idsIndexes
            """.trimMargin(),
        mapper = mapper,
        parameters = 1 + ids.size
      ) {
        var parameterIndex = 0
        bindString(parameterIndex++, companyId)
        for (id in ids) {
          bindString(parameterIndex++, id)
        }
      }
    }

    public override fun toString(): String = "tax.sq:selectCashBasisIncomingInvoices"
  }

  /**
   * Bezahlte Rechnungen mit ihrem Zahlungsdatum (Buchungsdatum der eingebuchten Zahlung).
   */
  private inner class SelectPaidInvoiceDurationsQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("sales_document", "journal_entry", "journal_entry_line",
          listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("sales_document", "journal_entry", "journal_entry_line", listener =
          listener)
    }

    /**
     * Only customer credit lines on non-draft entries count as payments, and entries that reverse
     * another entry are skipped. MAX keeps the latest such booking per invoice, so an invoice paid
     * in two steps reports the date of the second payment.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -362675213,
      sql =
          """
      |SELECT sd.customer_id, sd.id AS sales_document_id, sd.issue_date, MAX(je.booking_date) AS last_payment_date
      |FROM sales_document sd
      |JOIN journal_entry_line r ON r.document_reference_id = sd.id AND r.document_reference_type = 'SALES_DOCUMENT'
      |     AND r.partner_type = 'CUSTOMER' AND r.credit > 0
      |JOIN journal_entry je ON je.id = r.journal_entry_id AND je.status != 'DRAFT' AND je.reverses_entry_id IS NULL
      |WHERE sd.company_id = ? AND sd.status = 'PAID' AND sd.doc_type IN ('RECHNUNG', 'ABSCHLAGSRECHNUNG', 'SCHLUSSRECHNUNG')
      |  AND sd.issue_date >= ? AND sd.issue_date <= ?
      |GROUP BY sd.id
      """.trimMargin(),
      mapper = mapper,
      parameters = 3
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      // Both bounds are inclusive. They are encoded with the same adapter as the stored
      // issue_date, so the text comparison works on the stored format.
      bindString(parameterIndex++, sales_documentAdapter.issue_dateAdapter.encode(from))
      bindString(parameterIndex++, sales_documentAdapter.issue_dateAdapter.encode(to))
    }

    public override fun toString(): String = "tax.sq:selectPaidInvoiceDurations"
  }

  /**
   * Geldfluss der Bankkonten je Monat: positive Buchungen = Einnahmen (Geld geht rein),
   * negative = Ausgaben.
   */
  private inner class SelectBankFlowByMonthQuery<out T : Any>(
    public val companyId: String,
    public val from: LocalDate,
    public val to: LocalDate,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("bank_transaction", "bank_account", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("bank_transaction", "bank_account", listener = listener)
    }

    /**
     * month_key is the first seven characters of booking_date. If dates are stored as "YYYY-MM-DD"
     * text, this yields "YYYY-MM", and ORDER BY sorts the months chronologically. Outflow is
     * reported as a positive number: a row of -1250 cents adds 1250 to outflow and nothing to
     * inflow, and zero amounts add to neither.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 1391713802,
      sql =
          """
      |SELECT substr(bt.booking_date, 1, 7) AS month_key,
      |    CAST(COALESCE(SUM(CASE WHEN bt.amount_cents > 0 THEN bt.amount_cents ELSE 0 END), 0) AS INTEGER) AS inflow,
      |    CAST(COALESCE(SUM(CASE WHEN bt.amount_cents < 0 THEN -bt.amount_cents ELSE 0 END), 0) AS INTEGER) AS outflow
      |FROM bank_transaction bt JOIN bank_account ba ON ba.id = bt.bank_account_id
      |WHERE ba.company_id = ? AND bt.booking_date >= ? AND bt.booking_date <= ?
      |GROUP BY month_key ORDER BY month_key
      """.trimMargin(),
      mapper = mapper,
      parameters = 3
    ) {
      var parameterIndex = 0
      bindString(parameterIndex++, companyId)
      // The bounds are inclusive and encoded with the booking_date adapter, so the comparison
      // matches how the column is stored.
      bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(from))
      bindString(parameterIndex++, bank_transactionAdapter.booking_dateAdapter.encode(to))
    }

    public override fun toString(): String = "tax.sq:selectBankFlowByMonth"
  }
}
