// Stand-in for org.bukkit.event.Event (Spigot 1.20.4 API): something that happened, passed to listeners.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
