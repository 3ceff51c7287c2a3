/*
 * Kinds of in-app notification, from informational to error.
 */
package de.jalletix.domain.notifications

enum class NotificationKind { INFO, SUCCESS, WARNING, ERROR }
