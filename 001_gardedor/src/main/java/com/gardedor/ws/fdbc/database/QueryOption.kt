/*
 * Single-bit query option flags that combine with bitwise or, e.g. 8 or 16 gives 24.
 */
package com.gardedor.ws.fdbc.database

private const val OPTION_RESP_EXTS  = 1
private const val OPTION_DEEPSEARCH= 2
private const val OPTION_EXCEPTION  = 4
private const val OPTION_CLASS_PAT  = 8
private const val OPTION_METHOD_PAT = 16
private const val OPTION_PVAL_PAT   = 32
private const val OPTION_CLASS_ID   = 64
private const val OPTION_METHOD_ID  = 128
private const val OPTION_CAUSE_EXC  = 256
private const val OPTION_PKEY_PAT   = 512
