/*
 * Outcomes of a login attempt, each with a numeric code and display text.
 */
package com.gardedor.ws.comm

enum class AuthenticationResult(val v: Int, val display: String) {
    Ok(0, "OK"),
    NoSuchUser(1, "No such user"),
    InvalidPassword(2, "Invalid password"),
    GenericError(3, "Error"),
    Timeout(4, "Timeout")
}
