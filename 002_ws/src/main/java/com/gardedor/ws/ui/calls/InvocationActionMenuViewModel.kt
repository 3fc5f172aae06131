/*
 * Holds the class, method name and signature that the invocation menu acts on.
 */
package com.gardedor.ws.ui.calls

class InvocationActionMenuViewModel (val className: String, val methodName: String, val methodSignature: String)
