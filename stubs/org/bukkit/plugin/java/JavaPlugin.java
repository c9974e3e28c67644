// Stand-in for the server API: a plug-in, with its folder plugins/<name>, config.yml and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Server server;
    private Configuration config;

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract boolean onCommand(CommandSender sender, Command cmd, String label, String[] args);

    public void init(String name, Server server){
        this.name = name;
        this.server = server;
    }

    public Server getServer(){
        return server;
    }

    // The server loads its one plug-in itself.
    public Server getPluginLoader(){
        return server;
    }

    public Logger getLogger(){
        return Logger.getLogger(name);
    }

    private File configFile(){
        return new File("plugins/" + name, "config.yml");
    }

    public void saveDefaultConfig(){
        File file = configFile();
        if(!file.exists()){
            file.getParentFile().mkdirs();
            try{
                Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
            } catch(IOException e){
                throw new UncheckedIOException(e);
            }
        }
    }

    public Configuration getConfig(){
        if(config == null){
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig(){
        // Reads only the file on disk. Bukkit's reloadConfig also takes the jar's config.yml as
        // defaults, so here a key missing from the file gives the caller's fallback instead.
        config = new Configuration(configFile());
    }
}
