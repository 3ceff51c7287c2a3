package de.jalletix.app.screens.sales

/**
 * Screenshot-only flags that open modals directly instead of through a simulated click.
 */
object SalesScreenshotHooks {
    /** Open the finalize-confirm modal. */
    var openFinalizeModal = false

    /** Open the PDF preview modal. */
    var openPdfPreview = false

    /** Open the Mahnlauf modal. */
    var openMahnlauf = false
}
