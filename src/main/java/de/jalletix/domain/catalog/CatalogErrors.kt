/*
 * Builds the failed outcomes used by catalog item and unit operations, each with a German message
 * split into what happened, why and what to do next. Every error passes false as its fourth
 * argument, the same slot the CSV import fills as dataSaved, so all of them report that nothing
 * was saved.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome

object CatalogErrors {
    fun blankName() =
        Outcome.failure(
            AppError(
                what = "Der Artikel konnte nicht gespeichert werden.",
                why = "Die Bezeichnung darf nicht leer sein.",
                action = "Bitte geben Sie eine Bezeichnung ein und speichern Sie erneut.",
                false,
            ),
        )

    /**
     * The rejected SKU is quoted in the reason so the user sees which value collides.
     */
    fun duplicateSku(sku: String) =
        Outcome.failure(
            AppError(
                what = "Der Artikel konnte nicht gespeichert werden.",
                why = "Die Art.-Nr. \"$sku\" wird bereits verwendet.",
                action = "Bitte wählen Sie eine andere Art.-Nr.",
                false,
            ),
        )

    /**
     * Returned by ArchiveCatalogItemUseCase.execute when the item id is unknown.
     */
    fun itemNotFound() =
        Outcome.failure(
            AppError(
                what = "Der Artikel wurde nicht gefunden.",
                why = "Er wurde möglicherweise bereits gelöscht oder ist nicht mehr verfügbar.",
                action = "Bitte laden Sie die Liste neu.",
                false,
            ),
        )

    fun unitNotFound() =
        Outcome.failure(
            AppError(
                what = "Die Einheit wurde nicht gefunden.",
                why = "Sie wurde möglicherweise bereits gelöscht.",
                action = "Bitte laden Sie die Einheitenliste neu.",
                false,
            ),
        )

    fun blankUnitName() =
        Outcome.failure(
            AppError(
                what = "Die Einheit konnte nicht gespeichert werden.",
                why = "Der Name darf nicht leer sein.",
                action = "Bitte geben Sie einen Namen ein und speichern Sie erneut.",
                false,
            ),
        )

    /**
     * The rejected unit code is quoted in the reason, as with duplicate SKUs.
     */
    fun duplicateUnitCode(code: String) =
        Outcome.failure(
            AppError(
                what = "Die Einheit konnte nicht angelegt werden.",
                why = "Das Kürzel \"$code\" wird bereits verwendet.",
                action = "Bitte wählen Sie ein anderes Kürzel.",
                false,
            ),
        )

    /**
     * Standard units can be neither renamed nor deleted; both errors point users to custom units.
     */
    fun cannotEditStandardUnit() =
        Outcome.failure(
            AppError(
                what = "Diese Einheit kann nicht bearbeitet werden.",
                why = "Nur benutzerdefinierte Einheiten können umbenannt werden.",
                action = "Legen Sie bei Bedarf eine neue benutzerdefinierte Einheit an.",
                false,
            ),
        )

    fun cannotDeleteStandardUnit() =
        Outcome.failure(
            AppError(
                what = "Diese Einheit kann nicht gelöscht werden.",
                why = "Nur benutzerdefinierte Einheiten können entfernt werden.",
                action = "Standardeinheiten können nur archiviert bleiben.",
                false,
            ),
        )

    /**
     * The number of items still using the unit is placed into the reason text.
     */
    fun unitInUse(count: Long) =
        Outcome.failure(
            AppError(
                what = "Diese Einheit kann nicht gelöscht werden.",
                why = "Sie wird noch von $count Artikel(n) verwendet.",
                action = "Weisen Sie diesen Artikeln zuerst eine andere Einheit zu.",
                false,
            ),
        )
}
