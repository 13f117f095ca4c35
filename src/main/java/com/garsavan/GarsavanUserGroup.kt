package com.garsavan

/** The backend's split of users: HOLDOUT users get the app's own ad units, TRIAL users the strategy's. */
enum class GarsavanUserGroup {
    TRIAL,
    /**
     * Chosen when configRepository.isHoldout is true; otherwise the group is TRIAL.
     */
    HOLDOUT,
}
