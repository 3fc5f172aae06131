package com.gardedor.ws.fdbc.database
