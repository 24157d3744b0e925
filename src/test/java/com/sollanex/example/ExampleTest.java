/*
 * Runs Example.main against a fresh ShipDataServer with System.out captured as UTF-8, then checks
 * two query lines and that exactly two realtime pushes were printed.
 */
package com.sollanex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollanex.stub.ShipDataServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class ExampleTest {

    @Test
    public void printsQueriesAndTwoPushes() throws Exception {
        int port = new ShipDataServer("stubs/ships.json").start(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Example.main(new String[]{"127.0.0.1", String.valueOf(port), "demo", "demo123"});
        } finally {
            // Restored in finally so a failing main does not leave later tests writing into the
            // buffer.
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed.contains("city code of 武汉: 420100"));
        assertTrue(printed.contains("ships in lon 114.0-114.6, lat 30.4-30.8: [413000001, 413000002]"));
        // Two "realtime push: [" markers split the text into three pieces.
        assertEquals(3, printed.split("realtime push: \\[").length);
    }
}
