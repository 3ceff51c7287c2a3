package de.jalletix.app.background

/** Startparameter, der einen Autostart von einem normalen Start unterscheidet. */
const val BACKGROUND_ARG = "--background"
