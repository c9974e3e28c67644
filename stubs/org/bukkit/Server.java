// Stand-in for the server: loads the plug-in that plugin.yml names, logs to the console and to server.log,
// ticks the scheduler and runs console commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.Scheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Scheduler scheduler = new Scheduler();
    private final PrintStream log;
    private final Map<?, ?> commands;
    private final JavaPlugin plugin;
    private boolean enabled = true;

    public Server() throws Exception {
        Bukkit.server = this;
        // Appended to and flushed at each line, so a plug-in may empty it while it is open.
        log = new PrintStream(new FileOutputStream("server.log", true), true);
        Logger root = Logger.getLogger("");
        for(Handler handler : root.getHandlers()){
            root.removeHandler(handler);
        }
        root.addHandler(new Handler(){
            @Override
            public void publish(LogRecord record){
                String name = record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
                String line = String.format("%tT [%s] %s%s%n", record.getMillis(), record.getLevel(), name, record.getMessage());
                System.out.print(line);
                log.print(line);
            }

            @Override
            public void flush(){
            }

            @Override
            public void close(){
            }
        });
        Map<?, ?> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        commands = (Map<?, ?>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), this);
        plugin.onEnable();
    }

    public Scheduler getScheduler(){
        return scheduler;
    }

    /**
     * Only calls onDisable, and only once. Bukkit's own disabling also cancels the plug-in's
     * scheduled tasks, which this stub leaves in the scheduler.
     */
    public void disablePlugin(JavaPlugin plugin){
        if(enabled){
            enabled = false;
            plugin.onDisable();
        }
    }

    public synchronized void tick(){
        scheduler.tick();
    }

    public synchronized void dispatch(String line, CommandSender sender){
        String[] words = line.trim().split(" +");
        // Only the exact name from plugin.yml matches; Bukkit also accepts the command's aliases
        // and any letter case.
        if(enabled && commands.containsKey(words[0])){
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    public synchronized void stop(){
        disablePlugin(plugin);
        log.close();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        CommandSender console = message -> System.out.println(message.replaceAll("\u00a7.", ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while((line = in.readLine()) != null && !line.trim().equals("stop")){
            server.dispatch(line, console);
        }
        ticker.shutdown();
        server.stop();
    }
}
