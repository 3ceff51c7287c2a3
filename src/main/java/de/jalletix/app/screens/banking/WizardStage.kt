package de.jalletix.app.screens.banking

/** The wizard stage the user is on. */
enum class WizardStage { FILE, FORMAT, MAPPING, PREVIEW, DONE }
