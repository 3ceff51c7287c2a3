/*
 * Pairs an item list with a Long totalCount that is never checked against the list size.
 */
package de.jalletix.domain.contacts

data class PagedResult<T>(val items: List<T>, val totalCount: Long)
