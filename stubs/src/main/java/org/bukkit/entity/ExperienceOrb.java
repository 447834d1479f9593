// Stand-in for org.bukkit.entity.ExperienceOrb (Spigot 1.20.4 API): an experience orb.
package org.bukkit.entity;

public class ExperienceOrb extends Entity {
    private int experience = 0;

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }
}
