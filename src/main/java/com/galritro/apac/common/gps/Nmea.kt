package com.galritro.apac.common.gps

/**
 * Reads the satellite count and the HDOP from a GGA sentence of any talker, e.g.
 * "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47" gives (8, 0.9).
 * Returns null for any other sentence, or when either field is empty or not a number.
 */
fun parseNMEA(sentence: String): Pair<Int, Float>? {
    val fields = sentence.trim().split(",")
    // At least nine fields so indexes 7 (satellites) and 8 (HDOP) exist; any talker prefix before
    // GGA passes.
    if (fields.size < 9 || !fields[0].startsWith("$") || !fields[0].endsWith("GGA")) {
        return null
    }
    val satellites = fields[7].toIntOrNull() ?: return null
    val hdop = fields[8].toFloatOrNull() ?: return null
    return Pair(satellites, hdop)
}
