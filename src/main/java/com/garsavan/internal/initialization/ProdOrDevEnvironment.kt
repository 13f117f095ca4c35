package com.garsavan.internal.initialization

import com.garsavan.internal.util.GarsavanLogger

/**
 * Backend environments and Axiom telemetry configuration.
 * Defines the base URLs and credentials for dev/prod backends and Axiom log ingestion.
 */
internal enum class ProdOrDevEnvironment(
    private val url: String,
    val axiomDataset: String,
    val axiomToken: String,
) {
    PROD(
        "https://api-global-gateway.prod-eu.example",
        "garsavan-prod-eu-services",
        "YOUR_AXIOM_PROD_TOKEN",
    ),
    DEV(
        "https://api-global-gateway.dev.example",
        "garsavan-dev-services",
        "YOUR_AXIOM_DEV_TOKEN",
    ),
    ;

    /**
     * Resolves the base URL for the given account.
     * The dev account is detected by an exact account name match.
     */
    fun provide(appId: String): String = resolve(appId).url

    companion object {
        private const val TAG = "ProdOrDevEnvironment"
        /**
         * Axiom ingestion uses this single URL for both environments; only the dataset and token
         * differ per entry.
         */
        const val AXIOM_URL = "https://eu-central-1.aws.edge.axiom.co"

        fun resolve(appId: String): ProdOrDevEnvironment {
            // Only this exact, case-sensitive account id selects DEV; every other id, including an
            // empty one, resolves to PROD.
            return if (appId == "sample-dev-account") {
                GarsavanLogger.warn(TAG, "Detected account $appId, using dev environment")
                DEV
            } else {
                PROD
            }
        }
    }
}
