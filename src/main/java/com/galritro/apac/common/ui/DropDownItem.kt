package com.galritro.apac.common.ui

/**
 * Bean for adapters with a text field something like:
 * `displayName = "Ref #0001"` and an associated int/String id field
 * eg `itemId = 1` or `itemCompositeId = "ABCD-1234-......."`
 */
data class DropDownItem(val displayName: String, val itemId: Int = 0, val itemCompositeId: String = "")
