/*
 * Part of the stand-in for the game's static-data library eve.data: the kinds of item types. Each
 * is made from a plain EveItemType, plus what is particular to its kind.
 */
package eve.data.types

import eve.data.Attribute
import eve.data.EveItemType

class SkillType(type: EveItemType) : EveItemType(type)

class ShipType(type: EveItemType) : EveItemType(type)

class ModuleType(type: EveItemType, val slotType: SlotType) : EveItemType(type) {
    enum class SlotType { HIGH, MEDIUM, LOW, RIG }

    val isRig get() = slotType == SlotType.RIG
}

class ChargeType(type: EveItemType) : EveItemType(type)

class DroneType(type: EveItemType) : EveItemType(type)

class ImplantType(type: EveItemType) : EveItemType(type)

class BoosterType(type: EveItemType, val sideEffects: List<SideEffect> = emptyList()) : EveItemType(type) {
    /** A side effect changes [penalizedAttribute] by the booster's [penalizingAttribute]. */
    class SideEffect(val penalizedAttribute: Attribute<*>, val penalizingAttribute: Attribute<Double>)
}

class CharacterType(type: EveItemType) : EveItemType(type)

class WarfareBuffsType(type: EveItemType) : EveItemType(type)

class SubsystemType(type: EveItemType) : EveItemType(type)

class TacticalModeType(type: EveItemType) : EveItemType(type)

class EnvironmentType(type: EveItemType) : EveItemType(type)
