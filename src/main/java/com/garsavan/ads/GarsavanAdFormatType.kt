package com.garsavan.ads

/**
 * The ad formats. The entry name is the format string that events carry ("INTER", "REWARD"...).
 */
enum class GarsavanAdFormatType { INTER, REWARD, BANNER, MREC }
