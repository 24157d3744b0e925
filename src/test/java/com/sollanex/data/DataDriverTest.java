/*
 * Tests the DataDriver singleton's blocking queries against a ShipDataServer started on a free
 * local port. The @BeforeClass step connects the shared driver once, and every test reuses it, so
 * a test that closes it or points it elsewhere must leave it able to reach that server again.
 * Failures surface as DataException codes: 001 to 005 for connect settings and password, 007 for a
 * dropped connection and 009 for no data.
 */
package com.sollanex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollanex.exception.DataException;
import com.sollanex.stub.ShipDataServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataDriverTest {
    private static int port;
    /**
     * Every test, and both pool threads in twoThreadsGetTheirOwnTracks, go through this one
     * instance, so its connection state carries from test to test.
     */
    private static final DataDriver DRIVER = DataDriver.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        // start(0) binds any free loopback port and returns the one it got.
        port = new ShipDataServer("stubs/ships.json").start(0);
        DRIVER.connect("127.0.0.1", port, "demo", "demo123");
    }

    /**
     * Passes only when connect throws DataException with exactly this code; a connect that returns
     * normally fails the test.
     */
    private static void assertConnectFails(String code, String host, int port, String user, String pwd) {
        try {
            DRIVER.connect(host, port, user, pwd);
            fail("connected");
        } catch (DataException e) {
            assertEquals(code, e.getMsgCode());
        }
    }

    /**
     * Parses with the JVM's default time zone.
     */
    private static Date at(String sj) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sj);
    }

    @Test
    public void connectChecksItsSettingsAndPassword() throws Exception {
        // Each setting is checked on its own: null host gives 001, port 0 gives 002, null user
        // 003, null password 004, and a wrong password against the live server 005.
        assertConnectFails("001", null, port, "demo", "demo123");
        assertConnectFails("002", "127.0.0.1", 0, "demo", "demo123");
        assertConnectFails("003", "127.0.0.1", port, null, "demo123");
        assertConnectFails("004", "127.0.0.1", port, "demo", null);
        assertConnectFails("005", "127.0.0.1", port, "demo", "wrong");
        // Reconnects with good settings because the failed attempts ran on the shared driver; the
        // city lookup then proves queries work again.
        DRIVER.connect("127.0.0.1", port, "demo", "demo123");
        assertEquals("320100", DRIVER.getCityCode("南京"));
    }

    @Test
    public void lastPositions() throws Exception {
        // getLastPosition wraps its rows in a map under "info"; two ships match this condition.
        List info = (List) DRIVER.getLastPosition("鄂武汉").get("info");
        assertEquals(2, info.size());
        assertEquals(3, DRIVER.getAisLastPosition("").size());
        List<Map<String, Object>> gps = DRIVER.getGpsLastPosition("GPS0003");
        assertEquals("苏南京货2003", gps.get(0).get("cbmc"));
        assertEquals(32.10, ((Number) gps.get(0).get("wd")).doubleValue(), 0);
        // No match gives null here, not an empty list.
        assertNull(DRIVER.getAisLastPosition("苏南京"));
        assertNull(DRIVER.getGpsLastPosition("浙湖州"));
    }

    @Test
    public void tracksInTheirTime() throws Exception {
        // Only track points from begin to end come back: the window from 08:30 to 10:00 holds two,
        // the earliest at 09:00, and "sj" is a formatted string.
        List<Map<String, Object>> ais = DRIVER.getShipAisTrack("413000001", at("2026-12-01 08:30:00"), at("2026-12-01 10:00:00"));
        assertEquals(2, ais.size());
        assertEquals("2026-12-01 09:00:00", ais.get(0).get("sj"));
        assertEquals(2, DRIVER.getShipGpsTrack("GPS0003", at("2026-12-01 00:00:00"), at("2026-12-01 23:59:59")).size());
        // A window without points gives null, for AIS and GPS tracks alike.
        assertNull(DRIVER.getShipAisTrack("413000001", at("2026-12-02 00:00:00"), at("2026-12-03 00:00:00")));
        assertNull(DRIVER.getShipGpsTrack("GPS0002", at("2026-12-02 00:00:00"), at("2026-12-03 00:00:00")));
    }

    @Test
    public void numbersAndNames() throws Exception {
        List<Map> aissbh = DRIVER.getAissbh("浙湖州");
        assertEquals(1, aissbh.size());
        assertEquals("413000004", aissbh.get(0).get("ais"));
        assertEquals("GPS0002", DRIVER.getGpsbh("鄂武汉货1002"));
        // A ship with no GPS number gives "" rather than null.
        assertEquals("", DRIVER.getGpsbh("鄂武汉货1001"));
        assertEquals("湖州", DRIVER.getAis2cbmc("413000004").get(0).get("cjg"));
    }

    @Test
    public void twoThreadsGetTheirOwnTracks() throws Exception {
        // Two threads query the shared driver at once, twenty times each; since the AIS track
        // holds three points that day and the GPS track two, a reply reaching the wrong thread
        // changes the count.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<?> ais = pool.submit(() -> {
            for (int i = 0; i < 20; i++) {
                assertEquals(3, DRIVER.getShipAisTrack("413000001", at("2026-12-01 00:00:00"), at("2026-12-01 23:59:59")).size());
            }
            return null;
        });
        Future<?> gps = pool.submit(() -> {
            for (int i = 0; i < 20; i++) {
                assertEquals(2, DRIVER.getShipGpsTrack("GPS0003", at("2026-12-01 00:00:00"), at("2026-12-01 23:59:59")).size());
            }
            return null;
        });
        pool.shutdown();
        // get rethrows a failed assertion from the task wrapped in ExecutionException, and gives
        // up after 30 seconds with TimeoutException.
        ais.get(30, TimeUnit.SECONDS);
        gps.get(30, TimeUnit.SECONDS);
    }

    /**
     * 应答frames条消息后断开连接
     */
    private static void answer(Socket socket, int frames) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        for (int i = 0; i < frames; i++) {
            byte[] head = new byte[6];
            in.readFully(head);
            in.readFully(new byte[Integer.parseInt(new String(head, "UTF-8"))]);
            // reply.length() equals its byte count only because the reply is all ASCII.
            String reply = "{\"code\":\"000\",\"response\":{\"info\":\"420100\"}}";
            socket.getOutputStream().write((String.format("%06d", reply.length()) + reply).getBytes("UTF-8"));
        }
        socket.close();
    }

    @Test
    public void queryAfterTheServerDropsConnectsAgain() throws Exception {
        // A second local server that closes after a set number of frames, so the driver's
        // connection drops at a known point.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // The first connection answers one frame, the one connect sends, then closes; the
                // second answers two, the reconnect and the retried query.
                answer(server.accept(), 1);
                answer(server.accept(), 2);
            } catch (IOException e) {
                // 服务关闭
            }
        }).start();
        try {
            DRIVER.connect("127.0.0.1", server.getLocalPort(), "demo", "demo123");
            try {
                // The socket was closed right after connect, so this query fails with 007.
                DRIVER.getCityCode("武汉");
                fail("answered on a dropped connection");
            } catch (DataException e) {
                assertEquals("007", e.getMsgCode());
            }
            // The next query opens a new connection by itself and gets the canned reply.
            assertEquals("420100", DRIVER.getCityCode("武汉"));
        } finally {
            server.close();
            // Points the shared driver back at the ShipDataServer so later tests do not run
            // against the closed socket.
            DRIVER.connect("127.0.0.1", port, "demo", "demo123");
        }
    }

    @Test
    public void shipNameOfGpsNumber() throws Exception {
        assertEquals("苏南京货2003", DRIVER.getGpsbh2cmc("GPS0003"));
        assertEquals("", DRIVER.getGpsbh2cmc("GPS9999"));
    }

    @Test
    public void shipsInsideAnArea() throws Exception {
        // The four numbers are lon min, lon max, lat min, lat max, matching the line ExampleTest
        // expects printed.
        assertEquals(Arrays.asList("413000001", "413000002"), DRIVER.getShips(114.0, 114.6, 30.4, 30.8));
        // A polygon is given as [lon, lat] vertices; this triangle holds only GPS0003.
        assertEquals(Arrays.asList("GPS0003"), DRIVER.getShips(new double[][]{{118.6, 31.9}, {119.0, 32.2}, {119.0, 31.9}}));
        // An area with no ships gives an empty list, not null.
        assertTrue(DRIVER.getShips(100.0, 101.0, 20.0, 21.0).isEmpty());
    }

    @Test
    public void queryAfterCloseConnectsAgain() throws Exception {
        DRIVER.close();
        assertEquals("420100", DRIVER.getCityCode("武汉"));
    }

    @Test
    public void namedAisNumberIsFoundAgain() throws Exception {
        // setAissbh returns true, and afterwards both the name lookup and the number lookup find
        // the ship; the write changes the server's data for the rest of this class.
        assertTrue(DRIVER.setAissbh("413000009", "赣九江货3009"));
        assertEquals("413000009", DRIVER.getAissbh("九江").get(0).get("ais"));
        assertEquals("赣九江货3009", DRIVER.getAis2cbmc("413000009").get(0).get("cbmc"));
    }

    @Test
    public void countsOnRiversAndCities() throws Exception {
        assertEquals(2, DRIVER.getShipCountOnRiver(1));
        assertEquals(1, DRIVER.getShipCountOnRiver(2));
        // Density is the ship count over the river's length: two ships over 40 gives 0.05.
        assertEquals(2 / 40.0, DRIVER.getShipDensityOnRiver(1), 1e-9);
        assertEquals(2, DRIVER.getShipCountOnCity("420100"));
        // toString fixes both the city order and the key order code, city, count in each row.
        assertEquals("[{code=420100, city=武汉, count=2}, {code=320100, city=南京, count=0}, {code=330500, city=湖州, count=1}]",
                DRIVER.getAisCountOnCity().toString());
        assertEquals(1, DRIVER.getGpsCountOnCity().get(1).get("count"));
    }

    @Test
    public void unknownCityIsNoData() throws Exception {
        try {
            // An unknown city is an error with code 009, unlike the lookups that return null or
            // "".
            DRIVER.getCityCode("上海");
            fail("found");
        } catch (DataException e) {
            assertEquals("009", e.getMsgCode());
        }
    }
}
