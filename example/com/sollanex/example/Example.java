/*
 * Example: queries the ship data server with DataDriver, then takes two realtime pushes with RDataDriver.
 * Arguments: host port user password (default 127.0.0.1 9000 demo demo123, the stand-in in stubs/).
 */
package com.sollanex.example;

import com.sollanex.data.DataDriver;
import com.sollanex.data.IDataListener;
import com.sollanex.data.RDataDriver;
import com.sollanex.exception.DataException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Example {

    /**
     * Runs the query part against the same server first, then the realtime part, and only after
     * both drivers are closed waits for the realtime thread.
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        String user = args.length > 2 ? args[2] : "demo";
        String pwd = args.length > 3 ? args[3] : "demo123";

        DataDriver driver = DataDriver.getInstance();
        driver.connect(host, port, user, pwd);
        System.out.println("city code of 武汉: " + driver.getCityCode("武汉"));
        // If no position comes back, get(0) below throws and the program ends before the realtime
        // part.
        List<Map<String, Object>> positions = driver.getAisLastPosition("");
        System.out.println("AIS last positions: " + positions);
        String ais = (String) positions.get(0).get("ais");
        // The "sj" value must start with yyyy-MM-dd; the track end adds 86,400,000 ms minus 1,000,
        // so 2020-01-01 gives 23:59:59 that day.
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse((String) positions.get(0).get("sj"));
        System.out.println("AIS track of " + ais + " that day: "
                + driver.getShipAisTrack(ais, day, new Date(day.getTime() + 24 * 3600 * 1000L - 1000)));
        System.out.println("ships in lon 114.0-114.6, lat 30.4-30.8: " + driver.getShips(114.0, 114.6, 30.4, 30.8));

        RDataDriver rdriver = new RDataDriver();
        // The corners are lon/lat pairs tracing the same rectangle that getShips was given above.
        rdriver.setEnvelope(new double[][]{{114.0, 30.4}, {114.0, 30.8}, {114.6, 30.8}, {114.6, 30.4}});
        // Each onMessage call counts down once, so two pushes release the wait below.
        CountDownLatch pushes = new CountDownLatch(2);
        rdriver.addEventListener(new IDataListener() {
            public void onMessage(List messages) {
                System.out.println("realtime push: " + messages);
                pushes.countDown();
            }

            public void onError(String errors) {
                System.out.println("realtime error: " + errors);
            }
        });
        // connect runs on its own thread so main can wait on the latch meanwhile.
        Thread thread = new Thread(() -> {
            try {
                rdriver.connect(host, port, user, pwd);
            } catch (DataException e) {
                System.out.println("realtime error: " + e.getMsgCode() + " " + e.getMsg());
            }
        });
        thread.start();
        // Returns after two pushes or ten seconds, whichever comes first; a timeout still goes on
        // to close.
        pushes.await(10, TimeUnit.SECONDS);
        rdriver.close();
        driver.close();
        thread.join();
    }
}
