package de.jalletix.domain.accounting

/** Semantic roles a posting can demand from the chart of accounts. */
enum class AccountRole {
    // === Liquidity & receivables ============================================
    CASH,
    BANK,
    RECEIVABLES,
    PAYABLES,

    // === VAT payable (output) ===============================================
    VAT_OUTPUT_19,
    VAT_OUTPUT_7,
    VAT_OUTPUT_16,
    VAT_OUTPUT_5,
    /** Steuerschuldnerschaft des Leistungsempfängers (§13b UStG). */
    VAT_OUTPUT_13B,
    /** Output tax on EU intra-Community acquisitions (19%). */
    VAT_OUTPUT_EU,
    /** Output tax on EU intra-Community acquisitions (7%). */
    VAT_OUTPUT_EU_7,

    // === VAT deductible (input) =============================================
    VAT_INPUT_19,
    VAT_INPUT_7,
    VAT_INPUT_16,
    VAT_INPUT_5,
    /** Input VAT of the recipient under §13b. */
    VAT_INPUT_13B,
    /** Input VAT on EU intra-Community purchases (19%). */
    VAT_INPUT_EU,
    /** Input VAT on EU intra-Community purchases (7%). */
    VAT_INPUT_EU_7,
    /** Import VAT (EUSt). */
    VAT_INPUT_EUST,
    /**
     * Advance VAT payments made to the tax office during the year.
     */
    VAT_PREPAYMENT,
    /**
     * Special prepayment that secures the permanent deadline extension (Dauerfristverlängerung)
     * for VAT returns.
     */
    VAT_SPECIAL_PREPAYMENT,

    // === Revenue ============================================================
    REVENUE_19,
    REVENUE_7,
    REVENUE_TAX_FREE,
    REVENUE_NOT_TAXABLE,
    REVENUE_INTRA_EU,
    REVENUE_EXPORT,
    REVENUE_REVERSE_CHARGE,
    REVENUE_EU_SERVICES,
    /**
     * Revenue of small businesses under §19 UStG, which charge no VAT.
     */
    REVENUE_KLEINUNTERNEHMER,

    // === Expenses ===========================================================
    GOODS_PURCHASE,
    GOODS_PURCHASE_7,
    EXTERNAL_SERVICES,
    CONSTRUCTION_SERVICES_13B,
    /** EU services received under §13b. */
    EU_SERVICES_13B,
    VEHICLE_EXPENSES,
    /**
     * Private use of a business vehicle, taxed at 19% as a deemed supply.
     */
    PRIVATE_USE_VEHICLE_19,
    TELEPHONE,
    SOFTWARE,
    OFFICE_SUPPLIES,
    LOW_VALUE_ASSETS,
    BANK_CHARGES,
    ENTERTAINMENT_EXPENSES,
    TRAVEL_EXPENSES,
    RENT,
    INSURANCE,
    DEPRECIATION,

    // === Neutrale Konten (Skonto) ===========================================
    DISCOUNT_GRANTED,
    /**
     * Cash discount taken on purchase invoices; DISCOUNT_GRANTED covers discount allowed on sales.
     */
    DISCOUNT_RECEIVED,

    // === Eigenkonto / Privatanteil ==========================================
    PRIVATE_WITHDRAWAL,
    PRIVATE_DEPOSIT,

    // === Fallbacks ==========================================================
    GENERIC_EXPENSE,
    GENERIC_REVENUE,
    /** Eröffnungsbilanz-Gegenkonto (opening entries). */
    OPENING_BALANCE,
}
