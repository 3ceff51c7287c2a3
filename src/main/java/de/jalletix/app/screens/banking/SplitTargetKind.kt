/*
 * Four kinds: an open candidate, or a fee, private or expense split.
 */
package de.jalletix.app.screens.banking

enum class SplitTargetKind { CANDIDATE, FEE, PRIVATE, EXPENSE }
