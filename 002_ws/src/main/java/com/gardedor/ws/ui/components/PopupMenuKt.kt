package com.gardedor.ws.ui.components
