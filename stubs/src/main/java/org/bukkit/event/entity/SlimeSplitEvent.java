// Stand-in for org.bukkit.event.entity.SlimeSplitEvent (Spigot 1.20.4 API): a dying slime splits.
package org.bukkit.event.entity;

import org.bukkit.entity.Slime;

public class SlimeSplitEvent extends CancellableEntityEvent {
    public SlimeSplitEvent(Slime slime, int count) {
        super(slime);
    }

    @Override
    public Slime getEntity() {
        return (Slime) entity;
    }
}
