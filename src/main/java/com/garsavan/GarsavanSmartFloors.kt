package com.garsavan

/** What the config init decided for this user; see [GarsavanSdk.smartFloors]. */
data class GarsavanSmartFloors(val userGroup: GarsavanUserGroup)
