/*
 * Archives a server log file by copying it into a timestamped file under the plugin's archive
 * folder, zipped or plain, and then emptying the original. Archiving can be started by a repeating
 * sync task at a configured hour, by an async timer that checks the log's size, by unloading the
 * plugin, or by the dlarchive command. getConfigValues must succeed before any of this, since it
 * fills the flags and limits the timers read. A failed version check disables the plugin instead.
 */
package net.mc247.DailyLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DailyLog extends JavaPlugin{
    /**
     * Must equal the config's version key exactly, or loading fails.
     */
    private String configVersion = "1.0R"; 
    private File logFileObject;
    /**
     * -1 means no hourly task is scheduled; dlreload cancels any other ID before scheduling again.
     */
    private int archiveTaskID = -1;
    private BukkitTask timerTaskBT;
    private boolean enabledSize;
    private boolean enabledTime;
    private boolean enabledUnload;
    private boolean enabledZip;
    /**
     * Limit in kb, compared against length divided by 1024.0.
     */
    private double maxSize;
    /**
     * Hour of day 0 to 23, while repeatTime is hours 1 to 24, both clamped in getConfigValues.
     */
    private int archiveTime;
    private int repeatTime;
    private byte[] bufferFile = new byte[1024];
    /**
     * Relative path, so it resolves against the server's working directory.
     */
    protected String logName = "server.log";
        
    public String getDateTime(){
        // Resolution is one second, so archives made in the same second share a name until
        // archiveFile adds a suffix.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        Date date = new Date();
        return dateFormat.format(date);
    }
    
    @Override
    public void onDisable(){
        if(enabledUnload){
            archiveLog();
        }
        getServer().getScheduler().cancelTasks(this);
        getLogger().info("DailyLog disabled.");
    }
    
    @Override
    public void onEnable(){
        // Writes the bundled config only when none exists, and must run before the values are
        // read.
        saveDefaultConfig();
        if(!getConfigValues()){
            getPluginLoader().disablePlugin(this);
            return;
        }
        
        File arcDir = new File("plugins/DailyLog/archive/");
        logFileObject = new File(logName);

        // mkdir creates only the last folder, so the parent folder must already exist.
        if(!arcDir.exists()){ arcDir.mkdir(); }
        
        if(enabledTime){ 
            scheduleTask();
            getLogger().info("Scheduled archive time for hour " + archiveTime + ".");
        }
        
        // Runs every 1500 ticks, which is 75 seconds at 20 ticks per second. It starts even when
        // size checks are off and reads enabledSize on each run, so a reload that turns them on
        // needs no new timer.
        timerTaskBT = getServer().getScheduler().runTaskTimerAsynchronously(this, new Runnable(){
            @Override
            public void run(){
                if(enabledSize){
                    checkLogSize();
                }
            }
        }, 0, 1500);
        
        if(enabledSize){ getLogger().info("Set maximum log size to " + maxSize + " kb [ID " + timerTaskBT.getTaskId() + "].");}
        if(enabledUnload){ getLogger().info("Enabled archiving on plugin unload.");}
        getLogger().info("DailyLog enabled.");
    }
    
    private void scheduleTask(){
        archiveTaskID = scheduleRepeatAtTime(this, new Runnable(){
            @Override
            public void run(){
               archiveLog();
            }
        }, archiveTime, repeatTime);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
        if(cmd.getName().equalsIgnoreCase("dlarchive")){
            if(archiveLog()){
                sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Log File Archived.");
            }
            return true;
        } 
        if(cmd.getName().equalsIgnoreCase("dlreload")){
            reloadConfig();
            // On a version failure the fields keep their previous values, so onDisable still uses
            // the old unload flag.
            if(!getConfigValues()){
                getPluginLoader().disablePlugin(this);
                return true;
            }
            // Without this cancel, each reload would add another daily archive schedule.
            if(archiveTaskID != -1){
                getServer().getScheduler().cancelTask(archiveTaskID);
                archiveTaskID = -1;
            }
            if(enabledTime){ 
                scheduleTask();
                sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Scheduled archive time for hour " + archiveTime + " and repeating every " + repeatTime + " hours."); 
            }
            if(enabledSize){ sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Set maximum log size to " + maxSize + " kb."); }
            if(enabledUnload){ sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Enabled archiving on plugin unload."); }
            sender.sendMessage(ChatColor.RED + "[DailyLog] " + ChatColor.AQUA + "Configuration reloaded.");
            return true;
        } 
        return false;
    }
    
    protected void checkLogSize(){
        if(logFileObject.exists()){
            // The real size in kb, so a 5000.9 kb file exceeds a maxSize of 5000.
            double fileSize = (logFileObject.length()/1024.0);
            if(fileSize > maxSize){
                archiveLog();
            }
        }
    }
    
    /**
     * Worked example at 14:30 with hour 3: the hour has passed, so the target is 03:00 tomorrow.
     * That gives 45,000,000 ms, or 900,000 ticks at 50 ms per tick. At 03:20 with hour 3 it also
     * moves to tomorrow, since the check uses >=.
     */
    public static int scheduleRepeatAtTime(Plugin plugin, Runnable task, int hour, int repeat){
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        
        if(cal.get(Calendar.HOUR_OF_DAY) >= hour){
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        long offset = cal.getTimeInMillis() - now;
        long ticks = offset/50; 
        // Hours to ticks: 24 gives 24*3600*20 = 1,728,000, well within int range.
        long period = (repeat*60*60*20); 
        return Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, task, ticks, period);
   }
    
    // Names an archive by its second, adding _1, _2 ... when that second already has one.
    private File archiveFile(String logExt){
        String name = "plugins/DailyLog/archive/" + getDateTime();
        File file = new File(name + logExt);
        // If the base name is taken it tries _1, then _2, and so on until a free name is found.
        for(int i = 1; file.exists(); i++){
            file = new File(name + "_" + i + logExt);
        }
        return file;
    }
    
    // Synchronized, as the size timer runs asynchronously and all archives share bufferFile.
    private synchronized boolean archiveLog(){
        // Logged before copying, so this marker ends up inside the archived copy.
        getLogger().info("<< LOG END >>");       
        try{
            if(enabledZip){
            String logExt = ".zip";
            OutputStream thisOut = new FileOutputStream(archiveFile(logExt));
            BufferedOutputStream bufferOut = new BufferedOutputStream(thisOut);
            ZipOutputStream zipFileStream = new ZipOutputStream(bufferOut);
            ZipEntry zipEntry = new ZipEntry(logName);
            // Closing the zip stream closes the buffered and file streams under it and writes the
            // zip's central directory.
            try(zipFileStream; FileInputStream in = new FileInputStream(logFileObject)){
                zipFileStream.putNextEntry(zipEntry);
            
                int len;
                while ((len = in.read(bufferFile)) > 0) {
                    zipFileStream.write(bufferFile, 0, len);
                }
            
                zipFileStream.closeEntry();
            }
            
            // A FileWriter without append truncates the log to zero length. This runs only after
            // the copy finished, because an IOException jumps to the catch and leaves the log
            // intact.
            FileWriter outFile  = new FileWriter(logFileObject); 
            PrintWriter out = new PrintWriter(outFile);  
            out.close();
            
            // Written after truncation, so it becomes the first line of the fresh log.
            getLogger().info("<< LOG START >>");
            return true;
            } else { // Not zipping
                String logExt = ".log";
                OutputStream thisOut = new FileOutputStream(archiveFile(logExt));
                try(thisOut; FileInputStream in = new FileInputStream(logFileObject)){
                    int len;
                    while ((len = in.read(bufferFile)) > 0) {
                        thisOut.write(bufferFile, 0, len);
                    }
                }

                FileWriter outFile  = new FileWriter(logFileObject); 
                PrintWriter out = new PrintWriter(outFile);  
                out.close();

                getLogger().info("<< LOG START >>");
                return true;
            }
        } catch(Error e){
            System.err.println("[DailyLog]" + " << LOG ARCHIVE ERROR >>");
        } catch(IOException e){
            e.printStackTrace();
        }   
        return false;
    }
        
    private boolean getConfigValues(){
        // A missing key yields "invalid", which never matches, so an old or empty config stops
        // loading here.
        if(!getConfig().getString("version", "invalid").equals(configVersion)){
            System.err.println("[DailyLog] ERROR: The config.yml is invalid or needs to be updated! Delete config.yml from the plugin folder and restart server.");
            return false;
        }
        maxSize = getConfig().getDouble("sizeMax", 5000); 
        // Any size below 1 kb falls back to 5000.
        if(maxSize < 1){ maxSize = 5000; }
        enabledSize = getConfig().getBoolean("sizeEnabled", false);
        
        archiveTime = getConfig().getInt("timeArchive", 0);
        // Hours outside 0 to 23 become midnight.
        if(archiveTime < 0 | archiveTime > 23){ archiveTime = 0; }
        
        repeatTime = getConfig().getInt("timeRepeat", 24);
        // Repeat intervals outside 1 to 24 become 24 hours.
        if(repeatTime < 1 | repeatTime > 24){ repeatTime = 24; }
        
        enabledTime = getConfig().getBoolean("timeEnabled", false);
        enabledUnload = getConfig().getBoolean("unloadEnabled", false);
        enabledZip = getConfig().getBoolean("zipEnabled", false);
        
        return true;
    }
}
