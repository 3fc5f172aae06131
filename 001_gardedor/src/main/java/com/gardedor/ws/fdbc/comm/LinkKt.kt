package com.gardedor.ws.fdbc.comm
