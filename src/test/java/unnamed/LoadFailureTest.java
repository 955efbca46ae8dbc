/*
 * Builds a suite from target/classes without img/121.png and starts it in the headless emulator
 * from a JAD. That image is flagged 0x01 in ResourceIndex, so the loading thread reads it. MIDP's
 * Image.createImage throws IOException for a missing resource, which makes Game.run report code 2.
 * The test expects screen 33 with "A resource is missing.", introMode cleared so the splash no
 * longer covers the error, and the right soft key ending the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class LoadFailureTest {
    /** The suite as built, less one image that loading reads, started from its JAD. */
    @Test
    public void aMissingImageShowsTheFatalErrorAndBackEndsTheMidlet() throws Exception {
        Path classes = Paths.get("target/classes");
        File jar = new File("target/broken/koh.jar");
        jar.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
             Stream<Path> files = Files.walk(classes)) {
            // Casting the method reference to Iterable lets the stream be used in a for-each loop;
            // try-with-resources closes both the walk and the JAR.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Backslashes become '/' so entry names on Windows match the "img/121.png" check
                // and JAR naming.
                String name = classes.relativize(f).toString().replace('\\', '/');
                if (name.equals("img/121.png")) continue;
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(f));
            }
        }
        File jad = new File(jar.getParentFile(), "koh.jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: KOH,,com.ixvovio.game.GameMIDletKOH\nMIDlet-Name: KOH\nMIDlet-Vendor: ixvovio\n"
                    + "MIDlet-Version: 1.0\nMIDlet-Jar-URL: koh.jar\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        }
        // The emulator runs on its own thread so this thread is free to poll its state.
        new Thread(() -> Headless.main(new String[]{jad.toURI().toString()})).start();

        Object midlet = null;
        // Polls every 50 ms for up to 20 s and ignores any current MIDlet whose class is not
        // GameMIDletKOH.
        for (long end = System.currentTimeMillis() + 20000; midlet == null || screen(midlet) != 33; Thread.sleep(50)) {
            assertTrue("screen 33 not shown", System.currentTimeMillis() < end);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && !midlet.getClass().getName().equals("com.ixvovio.game.GameMIDletKOH")) midlet = null;
        }
        assertEquals("A resource is missing.", midlet.getClass().getField("message").get(midlet));
        // Fields and methods are reached by reflection on the running object's own class, not
        // through the test's compiled types.
        Object canvas = midlet.getClass().getField("gameCanvas").get(midlet);
        assertFalse("the splash no longer covers the error", canvas.getClass().getField("introMode").getBoolean(canvas));

        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Phone.SOFT_RIGHT);
        for (long end = System.currentTimeMillis() + 10000; MIDletBridge.getCurrentMIDlet() == midlet; Thread.sleep(50)) {
            assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
        }
    }

    private static int screen(Object midlet) throws Exception {
        return midlet.getClass().getField("screenId").getInt(midlet);
    }
}
