package com.selvotia.wheredoyouwanttogo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the Parse Server that scripts/services.sh runs, written with the master key through its
 * REST API. Each test starts from empty classes and removes its rows after.
 */
class ParseBackend {
    private static final String SERVER = "http://localhost:1337/parse/";
    private static final String LOG = "target/services/parse-server.log";
    private static int sLogStart;
    private final List<String> mClasses = new ArrayList<>();
    private final Map<String, JSONObject> mRefused = new HashMap<>();

    private static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "wheredoyouwanttogo");
        connection.setRequestProperty("X-Parse-Master-Key", System.getProperty("parse.masterKey"));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Empties the class and removes it after the test. */
    ParseBackend use(String className) throws Exception {
        mClasses.add(className);
        clear(className);
        return this;
    }

    /** Creates a row from alternating field names and values; returns its objectId. */
    String create(String className, Object... fields) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            row.put((String) fields[i], value instanceof List ? new JSONArray((List<?>) value) : value);
        }
        return call("POST", "classes/" + className, row).getString("objectId");
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    private static void clear(String className) throws Exception {
        JSONArray rows = call("GET", "classes/" + className + "?limit=1000", null).getJSONArray("results");
        for (int i = 0; i < rows.length(); i++) {
            call("DELETE", "classes/" + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
        }
    }

    /** Lets clients query no rows of the class, so the server answers with an error, until removeRows. */
    void refuseFind(String className) throws Exception {
        mRefused.put(className, call("GET", "schemas/" + className, null).getJSONObject("classLevelPermissions"));
        permissions(className, new JSONObject().put("find", new JSONObject()));
    }

    private static void permissions(String className, JSONObject permissions) throws Exception {
        call("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", permissions));
    }

    void removeRows() throws Exception {
        for (Map.Entry<String, JSONObject> refused : mRefused.entrySet()) {
            permissions(refused.getKey(), refused.getValue());
        }
        for (String className : mClasses) {
            clear(className);
        }
    }

    /** Requests that the server has logged so far are not counted by eventReceived. */
    static void skipLoggedRequests() {
        sLogStart = (int) new File(LOG).length();
    }

    /** Whether the server has logged a request for the analytics event since skipLoggedRequests. */
    static boolean eventReceived(String name, String dimension) {
        String log;
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(LOG));
            log = new String(bytes, sLogStart, bytes.length - sLogStart, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String request : log.split("REQUEST for ")) {
            if (request.startsWith("[POST] /parse/events/" + name + ":") && request.contains(dimension)) {
                return true;
            }
        }
        return false;
    }
}
