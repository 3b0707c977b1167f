package com.galritro.apac.common.gps

/** Five seconds represented by milliseconds. */
const val FIVE_SECONDS = 5 * 1000L

/** One second represented by milliseconds. */
const val ONE_SECOND = 1000L
