package com.galritro.apac.common.gps

/** Five seconds represented by milliseconds. */
const val FIVE_SECONDS = 5 * ONE_SECOND

/** One second represented by milliseconds. */
const val ONE_SECOND = 1000L
