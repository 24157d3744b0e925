/*
 * Tests RDataDriver, which hands each realtime push, a list of ship positions, to its registered
 * IDataListener objects, and reports errors to them as strings. connect does not return while
 * pushes go on, so each test runs it on its own thread, and results from the listener and that
 * thread meet in one queue. The tests cover the push envelope, listener removal, NIOHandler's
 * splitting of frames from raw Netty buffers, a wrong password and the settings checks.
 */
package com.sollanex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollanex.exception.DataException;
import com.sollanex.net.NIOClient;
import com.sollanex.net.NIOHandler;
import com.sollanex.stub.ShipDataServer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

public class RDataDriverTest {
    /**
     * Corners as {lon, lat}; this box is the one DataDriverTest passes to getShips as 114.0,
     * 114.6, 30.4, 30.8.
     */
    private static final double[][] WUHAN = {{114.0, 30.4}, {114.0, 30.8}, {114.6, 30.8}, {114.6, 30.4}};
    private static final double[][] NANJING = {{118.6, 31.9}, {118.6, 32.2}, {119.0, 32.2}, {119.0, 31.9}};
    private static int port;
    /**
     * Holds onMessage lists, onError strings and DataExceptions from the connect thread in arrival
     * order; tests tell them apart by type.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final IDataListener listener = new IDataListener() {
        public void onMessage(List messages) {
            received.add(messages);
        }

        public void onError(String errors) {
            received.add(errors);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        port = new ShipDataServer("stubs/ships.json").start(0);
    }

    /**
     * Returns the started thread so a test can join it and check that connect returned after close
     * or a refused login.
     */
    private Thread connect(RDataDriver driver, String pwd) {
        Thread thread = new Thread(() -> {
            try {
                driver.connect("127.0.0.1", port, "demo", pwd);
            } catch (DataException e) {
                received.add(e);
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Joins each ship's "cbmc" with a trailing space; a null from a timed-out poll throws
     * NullPointerException here.
     */
    private static String cities(Object push) {
        StringBuilder sb = new StringBuilder();
        for (Object ship : (List) push) {
            sb.append(((Map) ship).get("cbmc")).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void pushesShipsInsideTheEnvelopeUntilClosed() throws Exception {
        RDataDriver driver = new RDataDriver();
        driver.setEnvelope(WUHAN);
        driver.addEventListener(listener);
        Thread thread = connect(driver, "demo123");
        assertEquals("鄂武汉货1001 鄂武汉货1002 ", cities(received.poll(5, TimeUnit.SECONDS)));
        driver.setEnvelope(NANJING);
        String ships;
        // Pushes built before the envelope changed can still arrive, so Wuhan ones starting with
        // "鄂" are skipped; anything else ends the loop and must be the Nanjing ship.
        do {
            ships = cities(received.poll(5, TimeUnit.SECONDS));
        } while (!ships.equals("苏南京货2003 ") && ships.startsWith("鄂"));
        assertEquals("苏南京货2003 ", ships);
        driver.removeEventListener(listener);
        // Pushes already queued are cleared; nothing may arrive in the next 1.5 seconds once the
        // listener is gone.
        received.clear();
        assertEquals(null, received.poll(1500, TimeUnit.MILLISECONDS));
        driver.close();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void handlerReleasesBuffersAndGoesOnAfterABadHeader() throws Exception {
        RDataDriver driver = new RDataDriver();
        driver.addEventListener(listener);
        NIOClient client = new NIOClient();
        client.setRdriver(driver);
        // 不触发channelActive：此处只测拆包，不认证
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter() {
            public void channelActive(ChannelHandlerContext ctx) {
            }
        }, new NIOHandler(client));
        // Three bytes are too few for the six-digit header and must be held until more arrive.
        channel.writeInbound(Unpooled.copiedBuffer("abc", StandardCharsets.UTF_8));
        ByteBuf bad = Unpooled.copiedBuffer("def{}", StandardCharsets.UTF_8);
        // With "abc" this makes the header "abcdef", which is not a number; the handler must drop
        // it and release the buffer.
        channel.writeInbound(bad);
        assertEquals(0, bad.refCnt());
        String push = "{\"type\":\"realtime\",\"code\":\"000\",\"response\":{\"info\":[{\"cbmc\":\"鄂武汉货1001\"}]}}";
        byte[] bytes = push.getBytes(StandardCharsets.UTF_8);
        // The header is the UTF-8 byte length, so each Chinese char in the name counts three
        // bytes.
        channel.writeInbound(Unpooled.copiedBuffer(String.format("%06d", bytes.length) + push, StandardCharsets.UTF_8));
        // After the bad header the handler still splits and delivers this frame.
        assertEquals("鄂武汉货1001 ", cities(received.poll(5, TimeUnit.SECONDS)));
        channel.close();
    }

    @Test
    public void wrongPasswordGivesOnError() throws Exception {
        RDataDriver driver = new RDataDriver();
        driver.addEventListener(listener);
        Thread thread = connect(driver, "wrong");
        // A refused password reaches onError as a String, and connect then returns on its own.
        assertTrue(received.poll(5, TimeUnit.SECONDS) instanceof String);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void connectChecksItsSettings() {
        String[] codes = {"001", "002", "003", "004"};
        // Each row breaks one setting: null host, port 0, null user, null password, in the order
        // of the codes.
        Object[][] settings = {{null, port, "demo", "p"}, {"127.0.0.1", 0, "demo", "p"}, {"127.0.0.1", port, null, "p"}, {"127.0.0.1", port, "demo", null}};
        for (int i = 0; i < codes.length; i++) {
            try {
                new RDataDriver().connect((String) settings[i][0], (Integer) settings[i][1], (String) settings[i][2], (String) settings[i][3]);
            } catch (DataException e) {
                assertEquals(codes[i], e.getMsgCode());
                continue;
            }
            // Reached only when connect returned without throwing.
            throw new AssertionError("connected without " + codes[i]);
        }
    }
}
