// Stand-in for Citizens' net.citizensnpcs.api.npc.NPCRegistry: creates, tracks and forgets NPCs.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.EntityType;

public class NPCRegistry implements Iterable<NPC> {
    private final List<NPC> npcs = new ArrayList<>();
    private int nextId;

    public NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(this, nextId++, type, name);
        npcs.add(npc);
        return npc;
    }

    public NPC getByUniqueId(UUID id) {
        for (NPC npc : npcs) {
            if (npc.getUniqueId().equals(id)) {
                return npc;
            }
        }
        return null;
    }

    void deregister(NPC npc) {
        npcs.remove(npc);
    }

    @Override
    public Iterator<NPC> iterator() {
        return new ArrayList<>(npcs).iterator();
    }
}
