/*
 * Empty internal class; BundledScript uses its class loader to locate bundled OCR script
 * resources.
 */
package de.jalletix.domain.purchases.ocr

internal class NativeOsOcr
