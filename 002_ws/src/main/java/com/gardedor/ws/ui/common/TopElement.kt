/*
 * Named share entry whose equality and hash use only main and description, so entries differing
 * only in share count as equal.
 */
package com.gardedor.ws.ui.common

data class TopElement(
    val main: String,
    val description: String,
    val share: Double
) {
    override fun equals(other: Any?): Boolean {
        return if (other !is TopElement) {
            false
        } else {
            other.main == main && other.description == description
        }
    }

    override fun hashCode(): Int = "$main $description".hashCode()
}
