/*
 * Stand-in for the Sollanex ship data server, which cannot be had here: a small server that answers the
 * library's requests from the data in stubs/ships.json (users, cities, rivers, ships and their tracks),
 * over the same protocol (JSON behind its UTF-8 byte length as 6 zero-padded digits), one thread a connection.
 * Start: java com.sollanex.stub.ShipDataServer [port], port 9000 by default, on this machine (127.0.0.1).
 */
package com.sollanex.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sollanex.bean.MessageCode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ShipDataServer {
    private final JSONObject data;
    private final JSONArray ships;

    public ShipDataServer(String dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        ships = data.getJSONArray("ships");
    }

    /**
     * 在本机端口上开始服务(0: 任一空闲端口)，返回端口号
     */
    public int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> new Connection(socket).run());
                }
            } catch (IOException e) {
                // 服务关闭
            }
        });
        return server.getLocalPort();
    }

    private static void daemon(Runnable task) {
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int port = new ShipDataServer("stubs/ships.json").start(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("Sollanex ship data server stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private class Connection {
        private final Socket socket;
        private OutputStream out;
        private boolean authed;
        private volatile double[][] envelope;
        private boolean pushing;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    byte[] head = new byte[6];
                    in.readFully(head);
                    byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.UTF_8))];
                    in.readFully(body);
                    handle(new String(body, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                close();
            }
        }

        private void handle(String text) throws IOException {
            JSONObject msg;
            try {
                msg = JSON.parseObject(text);
            } catch (Exception e) {
                reply(null, MessageCode.PARAMERROR_CODE, null);
                return;
            }
            String type = msg.getString("type");
            JSONObject req = msg.getJSONObject("request") == null ? new JSONObject() : msg.getJSONObject("request");
            if ("authenticate".equals(type)) {
                String pwd = data.getJSONObject("users").getString(req.getString("user"));
                authed = pwd != null && pwd.equals(req.getString("pwd"));
                reply(type, authed ? MessageCode.SUCESS_CODE : MessageCode.AUTHERROR_CODE, null);
                if (!authed) {
                    close();
                }
            } else if (!authed) {
                reply(type, MessageCode.AUTHERROR_CODE, null);
            } else if ("realtime".equals(type)) {
                envelope = req.containsKey("envelope") ? polygon(req.getJSONArray("envelope")) : null;
                if (!pushing) {
                    pushing = true;
                    daemon(this::push);
                }
            } else {
                JSONObject resp = new JSONObject();
                String code;
                try {
                    synchronized (data) {
                        code = query(type, req, resp);
                    }
                } catch (Exception e) {
                    code = MessageCode.PARAMERROR_CODE;
                }
                reply(type, code, resp);
            }
        }

        /**
         * 实时数据：立即推送一次，之后每秒一次，每次每艘船前进到下一个航迹点
         */
        private void push() {
            try {
                for (int step = 0; !socket.isClosed(); step++) {
                    JSONArray info;
                    synchronized (data) {
                        info = within(envelope, step);
                    }
                    JSONObject resp = new JSONObject();
                    resp.put("info", info);
                    send("realtime", MessageCode.SUCESS_CODE, resp);
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                close();
            }
        }

        private void reply(String type, String code, JSONObject resp) throws IOException {
            send(type + "_response", code, resp);
        }

        private void send(String type, String code, JSONObject resp) throws IOException {
            JSONObject msg = new JSONObject();
            msg.put("type", type);
            msg.put("request", new JSONObject());
            msg.put("response", resp == null ? new JSONObject() : resp);
            msg.put("code", code);
            msg.put("error", error(code));
            byte[] bytes = JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
            synchronized (this) {
                out.write(String.format("%06d", bytes.length).getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // 已关闭
            }
        }
    }

    private String query(String type, JSONObject req, JSONObject resp) {
        String cond = req.getString("condition") == null ? "" : req.getString("condition");
        JSONArray list = new JSONArray();
        switch (type) {
            case "lastposition":
                resp.put("info", positions(cond, null));
                return MessageCode.SUCESS_CODE;
            case "aislastposition":
                return found(resp, positions(cond, "ais"));
            case "gpslastposition":
                return found(resp, positions(cond, "gps"));
            case "hispathais":
            case "hispathgps":
                String key = type.substring(7);
                for (JSONObject ship : ships(key, req.getString(key))) {
                    for (int i = 0; i < ship.getJSONArray("track").size(); i++) {
                        JSONObject p = ship.getJSONArray("track").getJSONObject(i);
                        String sj = p.getString("sj");
                        if (sj.compareTo(req.getString("begin")) >= 0 && sj.compareTo(req.getString("end")) <= 0) {
                            list.add(p);
                        }
                    }
                }
                return found(resp, list);
            case "aisbh":
                for (int i = 0; i < ships.size(); i++) {
                    JSONObject ship = ships.getJSONObject(i);
                    if (!ship.getString("ais").isEmpty() && ship.getString("cbmc").contains(cond)) {
                        list.add(item("ais", ship.getString("ais"), "cbmc", ship.getString("cbmc")));
                    }
                }
                resp.put("info", list);
                return MessageCode.SUCESS_CODE;
            case "gpsbh":
                resp.put("info", null);
                for (JSONObject ship : ships("cbmc", cond)) {
                    if (!ship.getString("gps").isEmpty()) {
                        resp.put("info", ship.getString("gps"));
                    }
                }
                return MessageCode.SUCESS_CODE;
            case "aisbh2cbmc":
                for (JSONObject ship : ships("ais", cond)) {
                    list.add(item("cbmc", ship.getString("cbmc"), "cjg", ship.getString("cjg")));
                }
                resp.put("info", list);
                return MessageCode.SUCESS_CODE;
            case "gpsbh2cbmc":
                resp.put("info", null);
                for (JSONObject ship : ships("gps", cond)) {
                    resp.put("info", ship.getString("cbmc"));
                }
                return MessageCode.SUCESS_CODE;
            case "putaissbh":
                List<JSONObject> named = ships("ais", req.getString("aissbh"));
                if (named.isEmpty()) {
                    JSONObject ship = item("ais", req.getString("aissbh"), "gps", "");
                    ship.putAll(item("cjg", "", "city", ""));
                    ship.put("track", new JSONArray());
                    ships.add(ship);
                    named.add(ship);
                }
                named.get(0).put("cbmc", req.getString("cbmc"));
                resp.put("info", true);
                return MessageCode.SUCESS_CODE;
            case "shipdetail":
                for (Object p : within(polygon(req.getJSONArray("condition")), 0)) {
                    JSONObject pos = (JSONObject) p;
                    list.add(pos.getString("ais").isEmpty() ? pos.getString("gps") : pos.getString("ais"));
                }
                resp.put("ships", list);
                return MessageCode.SUCESS_CODE;
            case "shipcountonriver":
            case "shipdensity":
                JSONArray rivers = data.getJSONArray("rivers");
                for (int i = 0; i < rivers.size(); i++) {
                    JSONObject river = rivers.getJSONObject(i);
                    if (river.getString("num").equals(cond)) {
                        int count = within(polygon(river.getJSONArray("envelope")), 0).size();
                        resp.put("info", type.equals("shipdensity") ? (Object) (count / river.getDoubleValue("length")) : count);
                        return MessageCode.SUCESS_CODE;
                    }
                }
                return MessageCode.PARAMERROR_CODE;
            case "shipcountoncity":
                resp.put("info", ships("city", cond).size());
                return MessageCode.SUCESS_CODE;
            case "aiscountoncity":
            case "gpscountoncity":
                JSONArray cities = data.getJSONArray("cities");
                for (int i = 0; i < cities.size(); i++) {
                    JSONObject city = cities.getJSONObject(i);
                    int count = 0;
                    for (JSONObject ship : ships("city", city.getString("code"))) {
                        count += ship.getString(type.substring(0, 3)).isEmpty() ? 0 : 1;
                    }
                    JSONObject row = item("code", city.getString("code"), "city", city.getString("name"));
                    row.put("count", count);
                    list.add(row);
                }
                resp.put("info", list);
                return MessageCode.SUCESS_CODE;
            case "citycode":
                JSONArray all = data.getJSONArray("cities");
                for (int i = 0; i < all.size(); i++) {
                    if (all.getJSONObject(i).getString("name").equals(cond)) {
                        resp.put("info", all.getJSONObject(i).getString("code"));
                        return MessageCode.SUCESS_CODE;
                    }
                }
                return MessageCode.NODATAERROR_CODE;
            default:
                return MessageCode.PARAMERROR_CODE;
        }
    }

    /**
     * 有位置的船舶(可限定有ais或gps编号)中，ais、gps或船名包含条件的最后位置
     */
    private JSONArray positions(String cond, String key) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ships.size(); i++) {
            JSONObject ship = ships.getJSONObject(i);
            JSONArray track = ship.getJSONArray("track");
            boolean match = ship.getString("ais").contains(cond) || ship.getString("gps").contains(cond)
                    || ship.getString("cbmc").contains(cond);
            if (!track.isEmpty() && (key == null || !ship.getString(key).isEmpty()) && match) {
                list.add(position(ship, track.getJSONObject(track.size() - 1)));
            }
        }
        return list;
    }

    /**
     * 各船前进step个航迹点后(0: 最后位置)位于多边形内(null: 不限)的位置
     */
    private JSONArray within(double[][] area, int step) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ships.size(); i++) {
            JSONObject ship = ships.getJSONObject(i);
            JSONArray track = ship.getJSONArray("track");
            if (!track.isEmpty()) {
                JSONObject p = position(ship, track.getJSONObject((track.size() - 1 + step) % track.size()));
                if (area == null || inside(area, p.getDoubleValue("jd"), p.getDoubleValue("wd"))) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    private static JSONObject position(JSONObject ship, JSONObject point) {
        JSONObject p = item("ais", ship.getString("ais"), "gps", ship.getString("gps"));
        p.put("cbmc", ship.getString("cbmc"));
        for (String key : new String[]{"jd", "wd", "sd", "fx", "sj"}) {
            p.put(key, point.get(key));
        }
        return p;
    }

    private List<JSONObject> ships(String key, String value) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < ships.size(); i++) {
            if (!"".equals(value) && ships.getJSONObject(i).getString(key).equals(value)) {
                list.add(ships.getJSONObject(i));
            }
        }
        return list;
    }

    private static JSONObject item(String k1, Object v1, String k2, Object v2) {
        JSONObject item = new JSONObject(true);
        item.put(k1, v1);
        item.put(k2, v2);
        return item;
    }

    private static String found(JSONObject resp, JSONArray list) {
        if (list.isEmpty()) {
            return MessageCode.NODATAERROR_CODE;
        }
        resp.put("info", list);
        return MessageCode.SUCESS_CODE;
    }

    /**
     * 顶点为[lon, lat]或{lon, lat}的多边形
     */
    private static double[][] polygon(JSONArray points) {
        double[][] poly = new double[points.size()][];
        for (int i = 0; i < points.size(); i++) {
            Object p = points.get(i);
            poly[i] = p instanceof JSONArray
                    ? new double[]{((JSONArray) p).getDoubleValue(0), ((JSONArray) p).getDoubleValue(1)}
                    : new double[]{((JSONObject) p).getDoubleValue("lon"), ((JSONObject) p).getDoubleValue("lat")};
        }
        return poly;
    }

    /**
     * 射线法判断点是否在多边形内
     */
    private static boolean inside(double[][] poly, double lon, double lat) {
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            if ((poly[i][1] > lat) != (poly[j][1] > lat)
                    && lon < (poly[j][0] - poly[i][0]) * (lat - poly[i][1]) / (poly[j][1] - poly[i][1]) + poly[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    private static String error(String code) {
        switch (code) {
            case MessageCode.AUTHERROR_CODE:
                return MessageCode.AUTHERROR_MSG;
            case MessageCode.PARAMERROR_CODE:
                return MessageCode.PARAMERROR_MSG;
            case MessageCode.NODATAERROR_CODE:
                return MessageCode.NODATAERROR_MSG;
            default:
                return MessageCode.SUCESS_MSG;
        }
    }
}
