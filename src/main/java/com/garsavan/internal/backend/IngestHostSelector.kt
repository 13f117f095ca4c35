package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger

/**
 * Chooses which configured ingest host requests go to right now, moving on to
 * the next host in the list once the current one looks broken.
 *
 * State is kept in volatile fields without locking.
 */
internal class IngestHostSelector(private val hosts: List<IngestHost>) {
    /**
     * The constructor fails fast on an empty list, so current can always index the list.
     */
    init {
        require(hosts.isNotEmpty()) { "at least one ingest host is required" }
    }

    @Volatile
    private var index = 0

    @Volatile
    private var consecutiveFailures = 0

    /** The host the next request goes to. */
    val current: IngestHost get() = hosts[index]

    /**
     * The request never reached (or never finished against) the current host.
     * Two consecutive unreachable sends move to the next host.
     */
    fun onUnreachable(): IngestHost? {
        // The increment is not atomic, so concurrent failures may be counted once.
        consecutiveFailures++
        return if (consecutiveFailures >= FAILURES_BEFORE_SWITCH) advance("unreachable") else null
    }

    /** The current host stopped answering mid-request; move on immediately. */
    fun onStalled(): IngestHost? = advance("stalled")

    /** An answer from the current host ends the failure streak. */
    fun onAnswered(status: Int): IngestHost? {
        // A 5xx from any host other than the first counts as unreachability.
        return if (index != 0 && status in SERVER_ERROR_RANGE) {
            // A 5xx from a fallback host moves on after the usual two strikes. On the first host a
            // 5xx resets the streak instead, because retries handle it.
            onUnreachable()
        } else {
            consecutiveFailures = 0
            null
        }
    }

    private fun advance(reason: String): IngestHost? {
        // With a single host there is nowhere to switch to, and the failure counter is left as it
        // is.
        if (hosts.size == 1) return null
        val previous = current
        // With two hosts, index alternates 0 → 1 → 0, so a broken relay sends traffic back to the
        // main host.
        index = (index + 1) % hosts.size // round-robin: primary -> relay -> primary ...
        consecutiveFailures = 0
        GarsavanLogger.info(TAG, "Ingest host ${previous.id} $reason, switching to ${current.id}")
        return current
    }

    companion object {
        private const val TAG = "IngestHostSelector"

        // Consecutive unreachable sends before switching host.
        private const val FAILURES_BEFORE_SWITCH = 2

        private val SERVER_ERROR_RANGE = 500..599

        /**
         * The failover list for a given environment: for production, the main
         * ingest host (id `ga`) first, then the relay. Other environments get
         * their single host only.
         */
        fun hostsFor(baseEndpoint: String, prodEndpoint: String, relayEndpoint: String): List<IngestHost> =
            if (baseEndpoint == prodEndpoint) {
                // Order matters: index 0 is the main host, and onAnswered treats only index 0 as
                // the host whose 5xx does not count toward failover.
                listOf(IngestHost("ga", baseEndpoint), IngestHost("relay", relayEndpoint))
            } else {
                listOf(IngestHost("primary", baseEndpoint))
            }
    }
}
