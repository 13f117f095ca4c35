package com.garsavan.internal.backend

/** An events ingest host: [id] is the route name sent with each batch, [origin] its base URL. */
internal data class IngestHost(val id: String, val origin: String)
