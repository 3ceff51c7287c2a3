/*
 * Provides a fixed catalogue of dated German VAT tax-code versions. It writes that catalogue into
 * one company's tax-code table and reads rows back by code and date, or by rate among candidate
 * codes. defaults() builds the in-memory list. seedDefaults copies it into the database, inserting
 * missing (code, validFrom) versions and refreshing DATEV keys on system rows. resolve and
 * resolveByRate only read the database, so a company's seeded versions are visible to them only
 * after seedDefaults has run for that company. outputCodesFor maps an invoice VAT category to the
 * candidate code names that resolveByRate expects.
 */
package de.jalletix.domain.accounting

import de.jalletix.core.money.VatRate
import de.jalletix.data.Tax_code
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.model.invoice.VatCategoryCode
import kotlinx.datetime.LocalDate

/**
 * Registry of tax-code versions: a per-company catalogue of
 * `TaxCodeDefinition`s, each effective for a period.
 */
object TaxCodeRegistry {

    /** Start of the regular rates (19 / 7). */
    val REGULAR_RATE_2007 = LocalDate(2007, 1, 1)

    /**
     * CORONA_START is the day after BEFORE_CORONA, and CORONA_AFTER is the day after CORONA_END.
     * The versions of UST19, VST19, UST7 and VST7 therefore cover 2007-01-01 onward with no gap
     * and no overlap, so for any date from 2007 on exactly one version of each applies.
     */
    private val CORONA_START = LocalDate(2020, 7, 1)
    /**
     * This date is an inclusive end. A supply dated 2020-12-31 still falls in the 16 % / 5 %
     * version, and 2021-01-01 falls in the open-ended one.
     */
    private val CORONA_END = LocalDate(2020, 12, 31)
    /**
     * CORONA_AFTER is reused as the public defaultEffectiveFrom and as the start of the second
     * period in the intra-EU / § 13b loop.
     */
    private val CORONA_AFTER = LocalDate(2021, 1, 1)

    /** Inclusive end of the last regular period before the corona cut. */
    private val BEFORE_CORONA = LocalDate(2020, 6, 30)

    /**
     * Default `validFrom` for an output tax code: the first day the regular
     * rates (19 / 7) apply again after the 2020 corona cut.
     */
    val defaultEffectiveFrom: LocalDate = CORONA_AFTER

    /** Start date of the § 12 Abs. 3 UStG zero-rate `TaxCodeDefinition`. */
    private val PV_NULLSTEUERSATZ_START = LocalDate(2023, 1, 1)

    /** The standard input-tax codes. */
    val STANDARD_INPUT_CODES: List<String> = listOf("VST19", "VST7")

    /**
     * The default tax-code versions seeded for every company.
     */
    fun defaults(): List<TaxCodeDefinition> = buildList {
        // --- Regular rates: 01.01.2007 .. 30.06.2020 ---
        add(
            TaxCodeDefinition(
                code = "UST19", name = "Umsatzsteuer 19 %", kind = TaxCodeKind.UST,
                rate = VatRate.ofInt(19), validFrom = REGULAR_RATE_2007, validTo = BEFORE_CORONA,
                ustvaKzBase = 81,
                accountRole = AccountRole.VAT_OUTPUT_19, baseAccountRole = AccountRole.REVENUE_19,
                datevBuKey = "3",
            ),
        )
        // Input-tax versions set only ustvaKzTax, never ustvaKzBase. Every VST19 and VST7 version,
        // in each of the three periods, reports under Kz 66.
        add(
            TaxCodeDefinition(
                code = "VST19", name = "Vorsteuer 19 %", kind = TaxCodeKind.VST,
                rate = VatRate.ofInt(19), validFrom = REGULAR_RATE_2007, validTo = BEFORE_CORONA,
                ustvaKzTax = 66,
                accountRole = AccountRole.VAT_INPUT_19,
                datevBuKey = "9",
            ),
        )
        // --- Corona cut: 16 % / 5 %, 01.07.2020-31.12.2020 ---
        add(
            TaxCodeDefinition(
                code = "UST19", name = "Umsatzsteuer 16 % (01.07.-31.12.2020)", kind = TaxCodeKind.UST,
                rate = VatRate.ofInt(16), validFrom = CORONA_START, validTo = CORONA_END,
                ustvaKzBase = 35, ustvaKzTax = 36,
                accountRole = AccountRole.VAT_OUTPUT_16, baseAccountRole = AccountRole.REVENUE_19,
                datevBuKey = "15",
            ),
        )
        // During the corona half-year the code name stays VST19 while the rate drops to 16.
        // Callers therefore keep one code name, and the date alone selects the version. Only the
        // rate, account role and DATEV key change.
        add(
            TaxCodeDefinition(
                code = "VST19", name = "Vorsteuer 16 % (01.07.-31.12.2020)", kind = TaxCodeKind.VST,
                rate = VatRate.ofInt(16), validFrom = CORONA_START, validTo = CORONA_END,
                ustvaKzTax = 66,
                accountRole = AccountRole.VAT_INPUT_16,
                datevBuKey = "29",
            ),
        )
        // --- After the corona cut: open-ended 19 % / 7 %, 01.01.2021+ ---
        add(
            TaxCodeDefinition(
                code = "UST19", name = "Umsatzsteuer 19 %", kind = TaxCodeKind.UST,
                rate = VatRate.ofInt(19), validFrom = CORONA_AFTER,
                ustvaKzBase = 81,
                accountRole = AccountRole.VAT_OUTPUT_19, baseAccountRole = AccountRole.REVENUE_19,
                datevBuKey = "3",
            ),
        )
        // This version is the pre-corona VST19 row again but without a validTo, which makes it
        // open-ended. Its (code, validFrom) pair differs from the 2007 row, so seeding stores both
        // as separate versions.
        add(
            TaxCodeDefinition(
                code = "VST19", name = "Vorsteuer 19 %", kind = TaxCodeKind.VST,
                rate = VatRate.ofInt(19), validFrom = CORONA_AFTER,
                ustvaKzTax = 66,
                accountRole = AccountRole.VAT_INPUT_19,
                datevBuKey = "9",
            ),
        )
        // UST7 follows the same three-period pattern as UST19, with base Kz 86 in the regular
        // periods and REVENUE_7 as its revenue role throughout.
        add(
            TaxCodeDefinition(
                code = "UST7", name = "Umsatzsteuer 7 %", kind = TaxCodeKind.UST,
                rate = VatRate.ofInt(7), validFrom = REGULAR_RATE_2007, validTo = BEFORE_CORONA,
                ustvaKzBase = 86,
                accountRole = AccountRole.VAT_OUTPUT_7, baseAccountRole = AccountRole.REVENUE_7,
                datevBuKey = "2",
            ),
        )
        // VST7 shares Kz 66 with VST19. The two input-tax rates are told apart only by account
        // role and DATEV key, not by the return field.
        add(
            TaxCodeDefinition(
                code = "VST7", name = "Vorsteuer 7 %", kind = TaxCodeKind.VST,
                rate = VatRate.ofInt(7), validFrom = REGULAR_RATE_2007, validTo = BEFORE_CORONA,
                ustvaKzTax = 66,
                accountRole = AccountRole.VAT_INPUT_7,
                datevBuKey = "8",
            ),
        )
        // --- Corona cut: 16 % / 5 %, 01.07.2020-31.12.2020 ---
        add(
            TaxCodeDefinition(
                code = "UST7", name = "Umsatzsteuer 5 % (01.07.-31.12.2020)", kind = TaxCodeKind.UST,
                rate = VatRate.ofInt(5), validFrom = CORONA_START, validTo = CORONA_END,
                ustvaKzBase = 35, ustvaKzTax = 36,
                accountRole = AccountRole.VAT_OUTPUT_5, baseAccountRole = AccountRole.REVENUE_7,
                datevBuKey = "22",
            ),
        )
        // The corona versions of UST7 and VST7 keep the code name and change the rate to 5. A
        // resolveByRate call for 5 % therefore matches only on dates between CORONA_START and
        // CORONA_END.
        add(
            TaxCodeDefinition(
                code = "VST7", name = "Vorsteuer 5 % (01.07.-31.12.2020)", kind = TaxCodeKind.VST,
                rate = VatRate.ofInt(5), validFrom = CORONA_START, validTo = CORONA_END,
                ustvaKzTax = 66,
                accountRole = AccountRole.VAT_INPUT_5,
                datevBuKey = "28",
            ),
        )
        // --- After the corona cut: open-ended 19 % / 7 %, 01.01.2021+ ---
        add(
            TaxCodeDefinition(
                code = "UST7", name = "Umsatzsteuer 7 %", kind = TaxCodeKind.UST,
                rate = VatRate.ofInt(7), validFrom = CORONA_AFTER,
                ustvaKzBase = 86,
                accountRole = AccountRole.VAT_OUTPUT_7, baseAccountRole = AccountRole.REVENUE_7,
                datevBuKey = "2",
            ),
        )
        // This is the last of the three VST7 versions. It has no validTo, so resolving VST7 for
        // any date from 2021-01-01 onward lands here.
        add(
            TaxCodeDefinition(
                code = "VST7", name = "Vorsteuer 7 %", kind = TaxCodeKind.VST,
                rate = VatRate.ofInt(7), validFrom = CORONA_AFTER,
                ustvaKzTax = 66,
                accountRole = AccountRole.VAT_INPUT_7,
                datevBuKey = "8",
            ),
        )

        // --- § 12 Abs. 3 UStG Nullsteuersatz (Photovoltaik), no accountRole ---
        add(
            TaxCodeDefinition(
                code = "PV_NULLSTEUERSATZ",
                name = "Nullsteuersatz Photovoltaikanlagen (§ 12 Abs. 3 UStG)",
                kind = TaxCodeKind.UST,
                rate = VatRate.ZERO,
                validFrom = PV_NULLSTEUERSATZ_START,
                ustvaKzBase = 87,
                baseAccountRole = AccountRole.REVENUE_19,
            ),
        )

        // --- Non-taxable supplies (place of supply outside Germany) ---
        add(
            TaxCodeDefinition(
                code = "NICHT_STEUERBAR", name = "Übrige nicht steuerbare Umsätze (Leistungsort nicht im Inland)",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                ustvaKzBase = 45,
                baseAccountRole = AccountRole.REVENUE_NOT_TAXABLE,
            ),
        )

        // --- Entstandene Einfuhrumsatzsteuer (§ 15 Abs. 1 Satz 1 Nr. 2 UStG): Kz 62 ---
        add(
            TaxCodeDefinition(
                code = "EUST", name = "Entstandene Einfuhrumsatzsteuer (§ 15 Abs. 1 Satz 1 Nr. 2 UStG)",
                kind = TaxCodeKind.VST, rate = null, validFrom = REGULAR_RATE_2007,
                ustvaKzTax = 62,
                accountRole = AccountRole.VAT_INPUT_EUST,
            ),
        )
        // --- Unrichtig ausgewiesene Steuer nach § 14c UStG: Kz 69 ---
        add(
            TaxCodeDefinition(
                code = "UST_14C", name = "Unrichtig oder unberechtigt ausgewiesene Steuer (§ 14c UStG)",
                kind = TaxCodeKind.UST, rate = null, validFrom = REGULAR_RATE_2007,
                ustvaKzTax = 69,
                accountRole = AccountRole.VAT_OUTPUT_19,
            ),
        )

        // --- Non-taxable and tax-exempt scenarios: revenue base role only ---
        add(
            TaxCodeDefinition(
                code = "KLEINUNTERNEHMER", name = "Kein Steuerausweis (§ 19 UStG, Kleinunternehmer)",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                baseAccountRole = AccountRole.REVENUE_KLEINUNTERNEHMER,
            ),
        )
        // The tax-free and non-taxable codes from here down use kind NONE and a zero rate. They
        // carry only a base field and a revenue role, with no accountRole, so they report a base
        // amount but no tax amount.
        add(
            TaxCodeDefinition(
                code = "STEUERFREI_4_8FF", name = "Steuerfreie Umsätze ohne Vorsteuerabzug (§ 4 Nr. 8 ff. UStG)",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                ustvaKzBase = 48,
                baseAccountRole = AccountRole.REVENUE_TAX_FREE,
            ),
        )
        // This code and AUSFUHR both report under base Kz 43 and share REVENUE_EXPORT. Only the
        // code name distinguishes them.
        add(
            TaxCodeDefinition(
                code = "STEUERFREI_MIT_VST", name = "Andere steuerfreie Umsätze mit Vorsteuerabzug",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                ustvaKzBase = 43,
                baseAccountRole = AccountRole.REVENUE_EXPORT,
            ),
        )
        // AUSFUHR is the single candidate outputCodesFor returns for EXPORT. A rate lookup through
        // resolveByRate therefore has to ask for VatRate.ZERO to match it.
        add(
            TaxCodeDefinition(
                code = "AUSFUHR", name = "Steuerfreie Ausfuhrlieferung (§ 4 Nr. 1a UStG)",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                ustvaKzBase = 43,
                baseAccountRole = AccountRole.REVENUE_EXPORT,
            ),
        )
        // INNERGEM_LIEFERUNG is the INTRA_COMMUNITY candidate in outputCodesFor. As with AUSFUHR,
        // it only matches a zero rate.
        add(
            TaxCodeDefinition(
                code = "INNERGEM_LIEFERUNG", name = "Steuerfreie innergemeinschaftliche Lieferung (§ 4 Nr. 1b UStG)",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                ustvaKzBase = 41,
                baseAccountRole = AccountRole.REVENUE_INTRA_EU,
            ),
        )
        // The name is built by string concatenation only to keep the line short. The stored value
        // is the single joined text.
        add(
            TaxCodeDefinition(
                code = "EU_SONSTIGE_LEISTUNG", name = "Nicht steuerbare sonstige Leistung, " +
                    "Empfänger im übrigen EU-Gebiet schuldet die Steuer (§ 18b UStG)",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                ustvaKzBase = 21,
                baseAccountRole = AccountRole.REVENUE_EU_SERVICES,
            ),
        )
        // --- § 13b UStG, performer side (base only): Kz 60 ---
        add(
            TaxCodeDefinition(
                code = "REVERSE_CHARGE_PERFORMER", name = "§ 13b UStG - Leistender " +
                    "(Steuerschuldnerschaft des Leistungsempfängers)",
                kind = TaxCodeKind.NONE, rate = VatRate.ZERO, validFrom = REGULAR_RATE_2007,
                ustvaKzBase = 60,
                baseAccountRole = AccountRole.REVENUE_REVERSE_CHARGE,
            ),
        )

        // --- Intra-EU acquisitions and § 13b reverse-charge purchases, registered
        // for the regular-rate periods before and after the corona cut. ---
        for ((from, to) in listOf(
            REGULAR_RATE_2007 to BEFORE_CORONA,
            CORONA_AFTER to null,
        )) {
            // Each pass of the loop adds the same ten codes with a different validFrom. As a
            // result, (code, validFrom) stays unique across defaults() and the seeded id differs
            // per period, for example tax-c1-INNERGEM_ERWERB_19-2007-01-01 and
            // tax-c1-INNERGEM_ERWERB_19-2021-01-01.
            add(
                TaxCodeDefinition(
                    code = "INNERGEM_ERWERB_19", name = "Innergemeinschaftlicher Erwerb 19 % (Umsatzsteuer)",
                    kind = TaxCodeKind.UST, rate = VatRate.ofInt(19),
                    validFrom = from, validTo = to, ustvaKzBase = 89,
                    accountRole = AccountRole.VAT_OUTPUT_EU,
                    datevBuKey = "19",
                ),
            )
            // Acquisition output codes set only a base field (89 for 19 %, 93 for 7 %). The
            // matching input-tax codes below set only a tax field (61).
            add(
                TaxCodeDefinition(
                    code = "INNERGEM_ERWERB_7", name = "Innergemeinschaftlicher Erwerb 7 % (Umsatzsteuer)",
                    kind = TaxCodeKind.UST, rate = VatRate.ofInt(7),
                    validFrom = from, validTo = to, ustvaKzBase = 93,
                    accountRole = AccountRole.VAT_OUTPUT_EU_7,
                    datevBuKey = "18",
                ),
            )
            // This input-tax code has no datevBuKey, so a seeded row holds null. For a system row,
            // seedDefaults would reset any other stored key back to null.
            add(
                TaxCodeDefinition(
                    code = "VST_INNERGEM_ERWERB_19", name = "Vorsteuer aus innergemeinschaftlichem Erwerb 19 %",
                    kind = TaxCodeKind.VST, rate = VatRate.ofInt(19),
                    validFrom = from, validTo = to, ustvaKzTax = 61,
                    accountRole = AccountRole.VAT_INPUT_EU,
                ),
            )
            // The 19 % and 7 % acquisition input codes both report under Kz 61 and differ only in
            // rate and account role.
            add(
                TaxCodeDefinition(
                    code = "VST_INNERGEM_ERWERB_7", name = "Vorsteuer aus innergemeinschaftlichem Erwerb 7 %",
                    kind = TaxCodeKind.VST, rate = VatRate.ofInt(7),
                    validFrom = from, validTo = to, ustvaKzTax = 61,
                    accountRole = AccountRole.VAT_INPUT_EU_7,
                ),
            )
            // Reverse-charge output codes set both a base and a tax field. The EU service codes
            // use 46 / 47, and the other recipient codes use 84 / 85.
            add(
                TaxCodeDefinition(
                    code = "REVERSE_CHARGE_EU_LEISTUNG_19",
                    name = "§ 13b Abs. 1 UStG - sonstige Leistung eines EU-Unternehmers 19 % (Umsatzsteuer)",
                    kind = TaxCodeKind.UST, rate = VatRate.ofInt(19),
                    validFrom = from, validTo = to, ustvaKzBase = 46, ustvaKzTax = 47,
                    accountRole = AccountRole.VAT_OUTPUT_13B,
                    datevBuKey = "46",
                ),
            )
            // REVERSE_CHARGE_RECIPIENT_19 shares the VAT_OUTPUT_13B account role with both
            // EU_LEISTUNG codes and the recipient 7 % code.
            add(
                TaxCodeDefinition(
                    code = "REVERSE_CHARGE_RECIPIENT_19",
                    name = "§ 13b UStG - andere Leistungen, Leistungsempfänger 19 % (Umsatzsteuer)",
                    kind = TaxCodeKind.UST, rate = VatRate.ofInt(19),
                    validFrom = from, validTo = to, ustvaKzBase = 84, ustvaKzTax = 85,
                    accountRole = AccountRole.VAT_OUTPUT_13B,
                    datevBuKey = "94",
                ),
            )
            // VST_13B and VST_13B_7 both map to VAT_INPUT_13B and Kz 67, so the 19 % and 7 % § 13b
            // input tax land in the same account.
            add(
                TaxCodeDefinition(
                    code = "VST_13B", name = "Vorsteuer nach § 13b UStG 19 %",
                    kind = TaxCodeKind.VST, rate = VatRate.ofInt(19),
                    validFrom = from, validTo = to, ustvaKzTax = 67,
                    accountRole = AccountRole.VAT_INPUT_13B,
                ),
            )
            // datevBuKey is set to null explicitly here. If a system row of this code still holds
            // a key, the comparison in seedDefaults sees a difference and overwrites it with null.
            add(
                TaxCodeDefinition(
                    code = "REVERSE_CHARGE_EU_LEISTUNG_7",
                    name = "§ 13b Abs. 1 UStG - sonstige Leistung eines EU-Unternehmers 7 % (Umsatzsteuer)",
                    kind = TaxCodeKind.UST, rate = VatRate.ofInt(7),
                    validFrom = from, validTo = to, ustvaKzBase = 46, ustvaKzTax = 47,
                    accountRole = AccountRole.VAT_OUTPUT_13B,
                    datevBuKey = null,
                ),
            )
            // This is the 7 % counterpart of REVERSE_CHARGE_RECIPIENT_19, with the same Kz 84 / 85
            // and its own DATEV key 91.
            add(
                TaxCodeDefinition(
                    code = "REVERSE_CHARGE_RECIPIENT_7",
                    name = "§ 13b UStG - andere Leistungen, Leistungsempfänger 7 % (Umsatzsteuer)",
                    kind = TaxCodeKind.UST, rate = VatRate.ofInt(7),
                    validFrom = from, validTo = to, ustvaKzBase = 84, ustvaKzTax = 85,
                    accountRole = AccountRole.VAT_OUTPUT_13B,
                    datevBuKey = "91",
                ),
            )
            // This is the last definition inside the loop. Adding a code here registers it in both
            // periods at once.
            add(
                TaxCodeDefinition(
                    code = "VST_13B_7", name = "Vorsteuer nach § 13b UStG 7 %",
                    kind = TaxCodeKind.VST, rate = VatRate.ofInt(7),
                    validFrom = from, validTo = to, ustvaKzTax = 67,
                    accountRole = AccountRole.VAT_INPUT_13B,
                ),
            )
        }
    }

    /**
     * Seeds the default tax-code versions for [companyId]. Idempotent on
     * `(code, valid_from)`: re-running only inserts the versions that are
     * missing.
     *
     * For an existing version marked `is_system`, a `datev_bu_key` that differs
     * from the current definition is updated to the definition's key.
     */
    fun seedDefaults(db: JalleTixDatabase, companyId: String) {
        // Both lookups are snapshots taken before any insert. Rows inserted by this call are not
        // in them, which is harmless because defaults() never repeats a (code, validFrom) pair.
        val existing = db.accountingQueries.selectTaxCodesByCompany(companyId).executeAsList()
            .map { it.code to it.valid_from }.toSet()
        // Each map value pairs the stored datev_bu_key with is_system. current.first is the key
        // and current.second is the system flag.
        val existingKeys = db.accountingQueries.selectTaxCodesByCompany(companyId).executeAsList()
            .associate { (it.code to it.valid_from) to (it.datev_bu_key to it.is_system) }
        // The update check runs before the existence check. An existing system row is therefore
        // refreshed and then skipped, while a missing row gets no update and is inserted with the
        // definition's key.
        for (def in defaults()) {
            // Only system rows are updated, and only when the key actually differs.
            val current = existingKeys[def.code to def.validFrom]
            // The check uses a null-aware inequality, so a stored null versus a defined "46"
            // triggers an update, and so does the reverse. Rows with is_system false are never
            // changed.
            if (current != null && current.second && current.first != def.datevBuKey) {
                db.accountingQueries.updateSystemTaxCodeDatevKey(
                    datev_bu_key = def.datevBuKey,
                    company_id = companyId,
                    code = def.code,
                    valid_from = def.validFrom,
                )
            }
            // A row that already exists for this (code, validFrom) is left alone apart from the
            // key refresh above. This holds whether or not it is a system row, so user-edited
            // names, rates or Kz values survive re-seeding.
            if (def.code to def.validFrom in existing) continue
            // Enums are stored by name (kind "UST", for example, or a null role), and the Kz
            // integers are widened to Long for the database. The id is built from company, code
            // and ISO date, such as tax-c1-UST19-2021-01-01.
            db.accountingQueries.insertTaxCode(
                id = "tax-$companyId-${def.code}-${def.validFrom}",
                company_id = companyId,
                code = def.code,
                name = def.name,
                kind = def.kind.name,
                rate = def.rate,
                valid_from = def.validFrom,
                valid_to = def.validTo,
                ustva_kz_base = def.ustvaKzBase?.toLong(),
                ustva_kz_tax = def.ustvaKzTax?.toLong(),
                account_role = def.accountRole?.name,
                base_account_role = def.baseAccountRole?.name,
                datev_bu_key = def.datevBuKey,
                is_system = true,
            )
        }
    }

    /**
     * Resolves the tax code [code] effective on [date] for [companyId].
     *
     * A date with no matching version throws [TaxCodeResolutionException].
     */
    fun resolve(db: JalleTixDatabase, companyId: String, code: String, date: LocalDate): Tax_code =
        db.accountingQueries.selectEffectiveTaxCode(
            company_id = companyId,
            code = code,
            supply_date = date,
            supply_date_ = date,
        ).executeAsOneOrNull()
            ?: throw TaxCodeResolutionException("No version of tax code $code is effective on $date for company $companyId")

    /**
     * Date-aware rate-based resolution: among the [codes] effective on [date]
     * (one version per code), returns the first whose persisted `rate` equals
     * [rate].
     *
     * @throws IllegalArgumentException if [codes] is empty.
     * @throws UnknownTaxRateException if no effective candidate matches [rate].
     */
    fun resolveByRate(
        db: JalleTixDatabase,
        companyId: String,
        codes: Collection<String>,
        rate: VatRate,
        date: LocalDate,
    ): Tax_code {
        // This check means an empty candidate list fails as IllegalArgumentException before any
        // query runs, instead of surfacing as UnknownTaxRateException.
        require(codes.isNotEmpty()) { "no candidate tax codes" }
        // distinctBy keeps the first row per code in the order the query returns them. Which
        // version survives therefore depends on that order, and firstOrNull then picks the first
        // surviving code whose rate matches.
        val effective = db.accountingQueries.selectEffectiveTaxCodesIn(
            company_id = companyId,
            codes = codes,
            supply_date = date,
        ).executeAsList().distinctBy { it.code }
        // The rate is compared with VatRate equality. For example, with ["UST19", "UST7"] and rate
        // 16, the date 2020-09-01 returns the corona UST19 row, while 2021-03-01 matches nothing
        // and throws.
        return effective.firstOrNull { it.rate == rate }
            ?: throw UnknownTaxRateException(rate, date, codes)
    }

    /**
     * Candidate output tax codes for [category].
     * `null` = rate-agnostic category (EXEMPT / ZERO_RATED / OUT_OF_SCOPE).
     */
    fun outputCodesFor(category: VatCategoryCode): List<String>? = when (category) {
        // STANDARD yields two candidates on purpose, so resolveByRate can pick UST19 or UST7 by
        // the line's rate and date.
        VatCategoryCode.STANDARD -> listOf("UST19", "UST7")
        // The single-candidate lists still go through rate matching, and the one code each matches
        // only a zero rate.
        VatCategoryCode.INTRA_COMMUNITY -> listOf("INNERGEM_LIEFERUNG")
        VatCategoryCode.EXPORT -> listOf("AUSFUHR")
        // REVERSE_CHARGE_PERFORMER is the supplier-side code, with base Kz 60 and no tax. It is
        // not one of the recipient-side § 13b codes seeded in the loop.
        VatCategoryCode.REVERSE_CHARGE -> listOf("REVERSE_CHARGE_PERFORMER")
        // These categories return null because no candidate list is derived for them. A caller
        // then needs a tax code supplied explicitly, the case TaxCodeRequiredException reports.
        VatCategoryCode.EXEMPT,
        VatCategoryCode.ZERO_RATED,
        VatCategoryCode.OUT_OF_SCOPE,
        -> null
    }

}
