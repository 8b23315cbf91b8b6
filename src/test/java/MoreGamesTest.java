/*
 * Checks that main menu element 16 exists only when the app property carries a URL. A first start
 * without a JAD finds no such element. The test then writes a JAD naming the MIDlet and the URL
 * and restarts with it. It wraps the emulator host in a proxy that records platform requests,
 * selects element 16, and expects exactly that URL to be handed over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The "more games" item shows only with the app property, and hands its URL to the host. */
public class MoreGamesTest {
    @Test
    public void itemOpensTheConfiguredUrlAndIsAbsentWithoutIt() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        // indexOfWidget yields -1 here, so no element 16 is laid out.
        assertEquals(-1, GameHarness.call("indexOfWidget", new Class<?>[] {int.class}, 16));

        File jad = File.createTempFile("game", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Game, , GameMidlet\nX-Mrg-GMG-URL: http://127.0.0.1:8080/games\n");
        }
        GameHarness.restart("--propertiesjad", jad.getPath());
        final List<String> requested = new ArrayList<String>();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call except platformRequest goes on to the real host; platformRequest is recorded
        // and answered false.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requested.add((String) args[0]);
                            return Boolean.FALSE;
                        }
                        return m.invoke(host, args);
                    }
                }));
        // The restarted game asks the sound question again.
        GameHarness.toMainMenu(false);
        GameHarness.choose(16);
        GameHarness.waitFor("url requested", () -> !requested.isEmpty());
        assertEquals("http://127.0.0.1:8080/games", requested.get(0));
        assertTrue(jad.delete());
    }
}
