// Stand-in for the server API: a plug-in's config.yml, read with SnakeYAML.
package org.bukkit.configuration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Configuration {
    private final Map<?, ?> values;

    public Configuration(File file){
        try(Reader in = new FileReader(file)){
            values = new Yaml().load(in);
        } catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }

    // A missing key, or a value of another kind, gives the fallback.
    private <T> T get(String key, Class<T> type, T fallback){
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    public String getString(String key, String fallback){
        return get(key, String.class, fallback);
    }

    public double getDouble(String key, double fallback){
        return get(key, Number.class, fallback).doubleValue();
    }

    public int getInt(String key, int fallback){
        // Only an Integer value counts here, so 2.0 gives the fallback; Bukkit's getInt turns any
        // number into an int.
        return get(key, Integer.class, fallback);
    }

    public boolean getBoolean(String key, boolean fallback){
        return get(key, Boolean.class, fallback);
    }
}
