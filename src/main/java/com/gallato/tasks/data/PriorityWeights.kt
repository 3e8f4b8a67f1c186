/*
 * Holds seven mutable, serializable integer weights whose default values add up to 100.
 */
package com.gallato.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class PriorityWeights(
    var level: Int = 30,
    var deadline: Int = 30,
    var rank: Int = 20,
    var goal: Int = 8,
    var unblocks: Int = 6,
    var quickwin: Int = 3,
    var age: Int = 3
)
