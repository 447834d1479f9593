// Stand-in for Citizens' net.citizensnpcs.api.CitizensAPI: the registry that the "Citizens" stand-in plugin sets up.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static NPCRegistry registry;

    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return registry;
    }

    static void setNPCRegistry(NPCRegistry npcRegistry) {
        registry = npcRegistry;
    }
}
