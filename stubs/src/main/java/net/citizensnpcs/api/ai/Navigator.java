// Stand-in for Citizens' net.citizensnpcs.api.ai.Navigator: keeps the target an NPC walks to (no pathfinding:
// the stand-in's NPCs stay where they are).
package net.citizensnpcs.api.ai;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class Navigator {
    private Entity npcEntity;
    private Entity target;

    /** The NPC's body, once spawned. */
    public void attach(Entity entity) {
        npcEntity = entity;
    }

    public void setTarget(Entity target, boolean aggressive) {
        this.target = target;
    }

    /** Where the target is, or null without one. */
    public Location getTargetAsLocation() {
        return target == null || npcEntity == null ? null : target.getLocation();
    }
}
