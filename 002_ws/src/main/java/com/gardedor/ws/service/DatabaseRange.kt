package com.gardedor.ws.service

import com.gardedor.ws.types.TimeRange

// Time range of the data stored in the connected database; a Manager connection leaves it unbounded
var databaseRangeTime: TimeRange = TimeRange.UNBOUNDED
