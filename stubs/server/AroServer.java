/*
 * Stand-in for the content server that the app reaches at PushInfo.getPushHomeUrl(); not the real
 * server. It runs on a loopback port and keeps its data in a folder:
 *   aro.json  the server's records, a JSON array of objects with the keys that checkARO answers
 *             ("aroId", "aroName", "aroType", "aroUrl", "thumbnailURL", "updateTime", "history",
 *             "share", "isPublic", "deleteFlag", ...); "${base}" in it stands for this server's
 *             base URL, such as http://127.0.0.1:8080/
 *   files/    served under ${base}files/
 * checkARO answers each asked ID that it has a record of: deleteFlag "1" alone when the record is
 * marked deleted, the whole record when its updateTime differs from the one asked with, else only
 * the status fields. deleteARO records the notice (getDeletedIds) and prints it.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.AroServer
 *        -Dexec.args="FOLDER PORT"
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AroServer implements HttpHandler {

    /** The fields that an unchanged record answers with */
    private static final String[] STATUS_KEYS = { "aroId", "share", "isPublic", "sendFlag", "pushCount",
            "unReadPushCount", "bownow", "gps", "stanlly", "deleteFlag" };

    private final File folder;
    private final HttpServer server;
    private final List<String> deletedIds = new ArrayList<String>();

    /**
     * Starts the server on the loopback port; port 0 takes a free one.
     */
    public AroServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/checkARO")) {
                send(exchange, 200, checkAro(query).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/deleteARO")) {
                recordDeleted(query.get("delete_aro_id"));
                send(exchange, 200, "{\"result\":\"0\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && new File(folder, path).isFile()) {
                send(exchange, 200, Files.readAllBytes(new File(folder, path).toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject checkAro(Map<String, String> query) throws IOException, JSONException {
        String[] aroIds = query.get("check_aro_id").split(",", -1);
        String[] updateTimes = query.get("update_time").split(",", -1);
        Map<String, JSONObject> records = loadRecords();
        JSONArray answer = new JSONArray();
        for (int i = 0; i < aroIds.length; i++) {
            JSONObject record = records.get(aroIds[i]);
            if (record == null) {
                continue;
            }
            if ("1".equals(record.optString("deleteFlag"))) {
                answer.put(new JSONObject().put("aroId", aroIds[i]).put("deleteFlag", "1"));
            } else if (!record.optString("updateTime").replace(" ", "_").equals(updateTimes[i])) {
                answer.put(record);
            } else {
                JSONObject status = new JSONObject();
                for (String key : STATUS_KEYS) {
                    if (record.has(key)) {
                        status.put(key, record.get(key));
                    }
                }
                answer.put(status);
            }
        }
        return new JSONObject().put("aroInfo", answer);
    }

    private Map<String, JSONObject> loadRecords() throws IOException, JSONException {
        Map<String, JSONObject> records = new HashMap<String, JSONObject>();
        File file = new File(folder, "aro.json");
        if (file.isFile()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(text.replace("${base}", getBaseUrl()));
            for (int i = 0; i < array.length(); i++) {
                records.put(array.getJSONObject(i).getString("aroId"), array.getJSONObject(i));
            }
        }
        return records;
    }

    private synchronized void recordDeleted(String aroIds) {
        System.out.println("server: deleteARO " + aroIds);
        deletedIds.addAll(Arrays.asList(aroIds.split(",")));
    }

    /**
     * @return the ARO IDs of the delete notices received, in order
     */
    public synchronized List<String> getDeletedIds() {
        return new ArrayList<String>(deletedIds);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        AroServer server = new AroServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("AroServer at " + server.getBaseUrl() + " with data in " + args[0]);
    }
}
