// Stand-in for org.bukkit.plugin.PluginDescriptionFile (Spigot 1.20.4 API): what plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String version, String main) {
        this(name, version, main, List.of(), Map.of());
    }

    private PluginDescriptionFile(String name, String version, String main, List<String> softDepend,
            Map<String, Map<String, Object>> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.softDepend = softDepend;
        this.commands = commands;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        // A missing name, main or version becomes the text "null" here; Bukkit's constructor
        // throws InvalidDescriptionException instead.
        this.name = String.valueOf(yaml.get("name"));
        this.main = String.valueOf(yaml.get("main"));
        this.version = String.valueOf(yaml.get("version"));
        this.softDepend = yaml.containsKey("softdepend") ? (List<String>) yaml.get("softdepend") : List.of();
        Map<String, Map<String, Object>> declared = new LinkedHashMap<>();
        Map<String, Object> raw = (Map<String, Object>) yaml.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            declared.put(entry.getKey(), entry.getValue() == null ? Map.of() : (Map<String, Object>) entry.getValue());
        }
        this.commands = declared;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
