/*
 * Supplies the fixed key name client_id through a function.
 */
package ib

object ApiConstants {
    fun getClientIdKey() = "client_id"
}
