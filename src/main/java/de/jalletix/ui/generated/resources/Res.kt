package de.jalletix.ui.generated.resources

/**
 * The resource accessor object of the ui resources, the receiver of the collectors in
 * ActualResourceCollectors.kt. The ui part ships no Compose resources, so it holds nothing.
 */
public object Res
