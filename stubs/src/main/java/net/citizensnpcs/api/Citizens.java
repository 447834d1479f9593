// Stand-in for the Citizens plugin: enabling it sets up a new NPC registry; disabling it destroys the NPCs.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.plugin.java.JavaPlugin;

public class Citizens extends JavaPlugin {
    @Override
    public void onEnable() {
        CitizensAPI.setNPCRegistry(new NPCRegistry());
    }

    @Override
    public void onDisable() {
        for (NPC npc : CitizensAPI.getNPCRegistry()) {
            npc.destroy();
        }
        CitizensAPI.setNPCRegistry(null);
    }
}
