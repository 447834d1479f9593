// Stand-in for org.bukkit.plugin.RegisteredServiceProvider (Spigot 1.20.4 API): a registered service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
