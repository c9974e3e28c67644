/*
 * Drives the DailyLog plug-in through a whole server life and checks what it leaves on disk. Each
 * test may write config.yml, then starts a Server, which enables the plug-in at once. It then
 * types console commands, logs through the root logger or advances the scheduler tick by tick.
 * Finally it checks the archive folder, server.log and the collected replies. Every reply from
 * every command lands in the one answers list. A tick counts as 50 ms, so 72000 ticks make an
 * hour.
 */
package net.mc247.DailyLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the plug-in in the stand-in server, in the working folder target/run. */
public class DailyLogTest {
    private static final String V = "version: 1.0R\n";
    private final File archive = new File("plugins/DailyLog/archive");
    private final Path config = Paths.get("plugins/DailyLog/config.yml");
    private final List<String> answers = new ArrayList<String>();
    private Server server;

    @Before
    public void clean(){
        // Runs before each test, so every test starts with no archives, no config.yml (the plug-in
        // then writes its default) and a fresh server.log. The archive files go first because
        // File.delete leaves a folder that still holds files. The null check covers a first run
        // where the folder does not exist yet.
        File[] files = archive.listFiles();
        for(int i = 0; files != null && i < files.length; i++){
            files[i].delete();
        }
        archive.delete();
        config.toFile().delete();
        new File("server.log").delete();
    }

    @After
    public void stop(){
        server.stop();
    }

    private void start(String text) throws Exception {
        // With null no config.yml is written, so the plug-in falls back to saving its default one.
        if(text != null){
            Files.createDirectories(config.getParent());
            Files.write(config, text.getBytes());
        }
        // Building the server loads and enables the plug-in, so config.yml must already be in
        // place here.
        server = new Server();
    }

    private void type(String line){
        // All replies go into the shared answers list in the order they were sent, across every
        // command a test types.
        server.dispatch(line, answers::add);
    }

    private void ticks(long count){
        for(long i = 0; i < count; i++){
            server.tick();
        }
    }

    private File[] archives(){
        File[] files = archive.listFiles();
        // Sorted by name because archiveTwiceKeepsEachLog reads files[0] as the earlier archive.
        // The archive names are therefore expected to sort in the order they were made.
        Arrays.sort(files);
        return files;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private String answered(){
        // Drops each section sign with the one code character after it, as ChatColor produces. For
        // example "§c[DailyLog] x" becomes "[DailyLog] x".
        return answers.toString().replaceAll("\u00a7.", "");
    }

    @Test
    public void enableWritesDefaultConfigAndArchiveFolder() throws Exception {
        start(null);
        // Stopped before the checks, so the empty archive folder also shows that a stop without
        // unloadEnabled archives nothing. The second stop in stop() finds the plug-in already
        // disabled.
        server.stop();
        assertTrue(read(config.toFile()).startsWith(V));
        assertTrue(read(new File("server.log")).contains("[DailyLog] DailyLog enabled."));
        assertEquals(0, archives().length);
    }

    @Test
    public void wrongVersionDisablesThePlugin() throws Exception {
        start("version: 0.9\n");
        type("dlarchive");
        // Dispatch answers "Unknown command" only once the plug-in is disabled, and the list
        // prints as "[Unknown command]".
        assertEquals("[Unknown command]", answered());
    }

    @Test
    public void archiveTwiceKeepsEachLog() throws Exception {
        start(null);
        // Logged through the root logger, so the line reaches server.log and should end up only in
        // the first archive.
        Logger.getLogger("").info("first");
        type("dlarchive");
        Logger.getLogger("").info("second");
        type("dlarchive");
        assertEquals("[[DailyLog] Log File Archived., [DailyLog] Log File Archived.]", answered());
        File[] files = archives();
        assertEquals(2, files.length);
        assertTrue(read(files[0]).contains("first") && !read(files[0]).contains("second"));
        assertTrue(read(files[1]).contains("second") && !read(files[1]).contains("first"));
        assertTrue(read(files[1]).trim().endsWith("<< LOG END >>"));
        // After archiving, server.log starts again with the start marker as its first line.
        assertTrue(read(new File("server.log")).split("\n")[0].endsWith("<< LOG START >>"));
    }

    @Test
    public void zipHoldsOneLogEntry() throws Exception {
        start(V + "zipEnabled: true\n");
        type("dlarchive");
        File[] files = archives();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".zip"));
        try(ZipInputStream zip = new ZipInputStream(new FileInputStream(files[0]))){
            assertEquals("server.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).trim().endsWith("<< LOG END >>"));
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    public void reloadReplacesTheTimeTask() throws Exception {
        int hour = LocalDateTime.now().getHour();
        // The start hour is one ahead, wrapping with % 24, so 23 gives 0. The file is then
        // rewritten to two hours ahead before dlreload reads it.
        start(V + "timeEnabled: true\ntimeArchive: " + (hour + 1) % 24 + "\n");
        Files.write(config, (V + "timeEnabled: true\ntimeArchive: " + (hour + 2) % 24 + "\n").getBytes());
        type("dlreload");
        assertEquals("[[DailyLog] Scheduled archive time for hour " + (hour + 2) % 24
                + " and repeating every 24 hours., [DailyLog] Configuration reloaded.]", answered());
        // Two hours and one second of ticks reach the new hour, which is at most two hours away.
        // The old hour, one ahead, would also fall inside this span. Exactly one archive therefore
        // shows the reload cancelled the first task instead of adding a second.
        ticks(2 * 72000 + 20);
        assertEquals(1, archives().length);
    }

    @Test
    public void sizeArchivesEvery1500TicksWhenOverMax() throws Exception {
        start(V + "sizeEnabled: true\nsizeMax: 1.5\n");
        ticks(1);
        assertEquals(0, archives().length);
        // The first check ran at tick 0 while the log was still small. The log is grown only
        // afterwards, so ticks 1 to 1499 archive nothing and tick 1500, the next check, archives
        // once.
        Files.write(Paths.get("server.log"), new byte[1950]);
        ticks(1499);
        assertEquals(0, archives().length);
        ticks(1);
        assertEquals(1, archives().length);
    }

    @Test
    public void timeArchivesAtTheHourThenRepeats() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        start(V + "timeEnabled: true\ntimeArchive: " + now.getHour() + "\ntimeRepeat: 1\n");
        // That hour has begun, so the first archive is tomorrow.
        ticks(Duration.between(now, now.truncatedTo(ChronoUnit.HOURS).plusDays(1)).toMillis() / 50 - 20);
        assertEquals(0, archives().length);
        // These 40 ticks run from one second before the hour to one second after it.
        ticks(40);
        assertEquals(1, archives().length);
        ticks(72000);
        assertEquals(2, archives().length);
    }

    @Test
    public void stopArchivesWhenUnloadEnabled() throws Exception {
        start(V + "unloadEnabled: true\n");
        server.stop();
        File[] files = archives();
        assertEquals(1, files.length);
        assertTrue(read(files[0]).trim().endsWith("<< LOG END >>"));
    }
}
