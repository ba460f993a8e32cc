/*
 * A ship's fit: the ship, its pilot and warfare buffs, and the items fitted to it, with the remote
 * effects that other fits apply to it. Only the engine changes it; every list lives in state from
 * the engine's factory.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.types.ShipType
import eve.data.types.SkillType
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Character
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Ship
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import ixlavik.fitting.items.WarfareBuffs

@Stable
class Fit internal constructor(
    fittingEngine: FittingEngine,
    shipType: ShipType,
    val character: Character,
    val warfareBuffs: WarfareBuffs,
) {
    private val stateFactory = fittingEngine.stateFactory

    val ship = Ship(fittingEngine, this, shipType)

    var modules by stateFactory.mutableStateOf(emptyList<Module>())
        internal set
    var droneGroups by stateFactory.mutableStateOf(emptyList<DroneGroup>())
        internal set
    var implants by stateFactory.mutableStateOf(emptyList<Implant>())
        internal set
    var boosters by stateFactory.mutableStateOf(emptyList<Booster>())
        internal set
    var subsystems by stateFactory.mutableStateOf(emptyList<Subsystem>())
        internal set
    var tacticalMode by stateFactory.mutableStateOf<TacticalMode?>(null)
        internal set
    var environments by stateFactory.mutableStateOf(emptyList<Environment>())
        internal set
    var cargo by stateFactory.mutableStateOf(emptyList<CargoItem>())
        internal set

    /** The remote effects that other fits apply to this one. */
    var hostileEffects by stateFactory.mutableStateOf(emptyList<RemoteEffect>())
        internal set
    var friendlyEffects by stateFactory.mutableStateOf(emptyList<RemoteEffect>())
        internal set
    var commandEffects by stateFactory.mutableStateOf(emptyList<RemoteEffect>())
        internal set
    var damageEffects by stateFactory.mutableStateOf(emptyList<DamageEffect>())
        internal set

    override fun toString() = "Fit of ${ship.name}"
}

interface FitItem {
    val fit: Fit
}

interface FitItemWithEnabledState : FitItem {
    val enabledState: EnabledState
}

/** A level for each skill type; a skill that it lacks is at level 0. */
class SkillSet(private val levelBySkillType: Map<SkillType, Int>) {
    fun levelOf(skillType: SkillType) = levelBySkillType[skillType] ?: 0
}
