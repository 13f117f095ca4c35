package com.garsavan.ads

/**
 * Options of one load. [overrideBidFloor] is null when the load keeps the configured floor.
 */
class GarsavanAdConfig private constructor(val overrideBidFloor: Double?) {
    class Builder {
        /**
         * Stays null unless setOverrideBidFloor is called, so the load keeps the configured floor.
         */
        private var overrideBidFloor: Double? = null

        fun setOverrideBidFloor(overrideBidFloor: Double): Builder = apply { this.overrideBidFloor = overrideBidFloor }

        fun build(): GarsavanAdConfig = GarsavanAdConfig(overrideBidFloor)
    }
}
