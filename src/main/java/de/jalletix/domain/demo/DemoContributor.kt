package de.jalletix.domain.demo

/**
 * One module's slice of the demo workspace. Contributors are seeded in ascending [order].
 */
interface DemoContributor {
    /**
     * Lower values seed first; contributors with equal values keep their order in the supplied
     * list.
     */
    val order: Int
    suspend fun seed(ctx: DemoContext)
}
