package com.gardedor.ws.fdbc.database.local

/** Agent id as stored in the archive. */
typealias TAgentId = Long

/** Symbol id as stored in the archive. */
typealias TSymbolId = Long

/** Query callback: the result (null when none) and the response status. */
typealias CallbackFunction2<R, S> = (R?, S?) -> Unit
