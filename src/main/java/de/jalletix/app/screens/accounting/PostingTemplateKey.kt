/*
 * Keys for six predefined posting templates.
 */
package de.jalletix.app.screens.accounting

enum class PostingTemplateKey { BANK_FEE, PRIVATE_WITHDRAWAL, PRIVATE_DEPOSIT, OFFICE_SUPPLIES_CASH, CUSTOMER_PAYMENT, SUPPLIER_PAYMENT }
