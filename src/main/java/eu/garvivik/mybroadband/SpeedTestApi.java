/*
 * Talks to one form-posting HTTP gateway and reads the JSON configuration it returns. requestInit
 * fetches the configuration text. loadServerList and the parse methods read server addresses,
 * ports and settings from that text; each re-parses the whole string and falls back to a fixed
 * default on any error. sendVote, sendResult and sendBackground post data, and the last two add a
 * hash built by computeResultHash or computeBgHash from the same values. Every request method
 * blocks in OkHttp's execute and turns a non-200, empty or failed reply into the string "error".
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestApi {
    /**
     * Public and mutable. Each request reads it at call time, so changing it redirects later
     * calls.
     */
    public static String gatewayUrl = "https://speedtest.example/apps/gateway.php";

    /**
     * Host comes from userServers[serverNr].download and port from
     * userServersPort[serverNr].download. When userServersPort is absent, the host is kept with
     * ServerAddress's own default port. When that array exists but has no usable entry, the whole
     * address is reset to a fresh ServerAddress, which is also returned when userServers is
     * missing.
     */
    public static ServerAddress parseDownloadServer(String dataJson, int serverNr) {
        ServerAddress server = new ServerAddress();
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("userServers")) {
                JSONArray userServers = object.optJSONArray("userServers");
                // A serverNr of -1 passes this check, but optJSONObject then returns null, so the
                // address is reset.
                if (userServers.length() > serverNr) {
                    JSONObject serverObject = userServers.optJSONObject(serverNr);
                    if (serverObject != null && !serverObject.isNull("download")) {
                        String serverLatencyEntry = serverObject.optString("download", "");
                        server.setHost(serverLatencyEntry);

                        if (!object.isNull("userServersPort")) {
                            JSONArray userServersPort = object.optJSONArray("userServersPort");
                            if (userServersPort.length() > serverNr) {
                                JSONObject serverPortObject = userServersPort.optJSONObject(serverNr);
                                if (serverPortObject != null && !serverPortObject.isNull("download")) {
                                    // The 8080 fallback applies only when the value is present but
                                    // cannot be read as an int, such as "abc". The isNull check
                                    // above already rules out a missing key.
                                    int serverLatencyPortEntry = serverPortObject.optInt("download", 8080);
                                    server.setPort(serverLatencyPortEntry);
                                } else server = new ServerAddress();
                            } else server = new ServerAddress();
                        }
                    } else server = new ServerAddress();
                } else server = new ServerAddress();
            }
        } catch (Exception e) {
            // An exception returns the address as it stood when it was thrown. If the host had
            // already been set, the host is kept.
            e.printStackTrace();
        }
        return server;
    }

    /**
     * Builds a new client on every call; a pool that keeps zero idle connections means no
     * connection is reused between calls. execute blocks, so callers stay off the Android main
     * thread. There, the network call throws a runtime exception that the IOException catch does
     * not handle.
     */
    public static String requestInit() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
            .build();

        FormBody requestBody = new FormBody.Builder()
            .add("action", "init")
            .build();

        Request request = new Request.Builder()
            .url(gatewayUrl)
            .post(requestBody)
            .build();

        try {
            Response response = httpClient.newCall(request).execute();
            try {
                // The body is read before the status check, so even an error reply is consumed.
                // The finally block closes it on both paths.
                String data = response.body().string().toString();
                if (response.code() == 200 && !TextUtils.isEmpty(data)) {
                    return data;
                } else return "error";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            // Connection failures and timeouts give the same "error" as a bad reply, so a server
            // body that is literally "error" cannot be told apart.
            return "error";
        }
    }

    /**
     * Integers are sent as decimal text. Returns the raw reply body, or "error" under the same
     * rules as requestInit.
     */
    public static String sendVote(int resultId, String category, int vote) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
            .build();

        FormBody requestBody = new FormBody.Builder()
            .add("action", "vote")
            .add("resultId", Integer.toString(resultId))
            .add("category", category)
            .add("vote", Integer.toString(vote))
            .build();

        Request request = new Request.Builder()
            .url(gatewayUrl)
            .post(requestBody)
            .build();

        try {
            Response response = httpClient.newCall(request).execute();
            try {
                String data = response.body().string().toString();
                if (response.code() == 200 && !TextUtils.isEmpty(data)) {
                    return data;
                } else return "error";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            return "error";
        }
    }

    /**
     * Some form keys differ from the parameter names: connectionType is sent as ccode and
     * ageSeconds as coordinates_mode. legacyDownload goes out as "1" or "0".
     */
    public static String sendResult(String connectionType, double longitude, double latitude, double accuracy, int ageSeconds, int latency, int download, int upload, long transmittedBytesDownload, long transmittedBytesUpload, boolean legacyDownload, int threads, String misc) {
        String legacyDownloadParam = "0";
        if (legacyDownload) legacyDownloadParam = "1";

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();

        // The hash takes the same thirteen arguments passed here. Doubles appear as
        // Double.toString text in both the form and the hash, because string concatenation in
        // computeResultHash uses the same conversion.
        FormBody requestBody = new FormBody.Builder()
                .add("action", "result")
                .add("ccode", connectionType)
                .add("longitude", Double.toString(longitude))
                .add("latitude", Double.toString(latitude))
                .add("accuracy", Double.toString(accuracy))
                .add("coordinates_mode", Integer.toString(ageSeconds))
                .add("latency", Integer.toString(latency))
                .add("download", Integer.toString(download))
                .add("upload", Integer.toString(upload))
                .add("data_download", Long.toString(transmittedBytesDownload))
                .add("data_upload", Long.toString(transmittedBytesUpload))
                .add("legacy", legacyDownloadParam)
                .add("threads", Integer.toString(threads))
                .add("misc", misc)
                .add("hash", computeResultHash(connectionType, longitude, latitude, accuracy, ageSeconds, latency, download, upload, transmittedBytesDownload, transmittedBytesUpload, legacyDownload, threads, misc))
                .build();

        Request request = new Request.Builder()
                .url(gatewayUrl)
                .post(requestBody)
                .build();

        try {
            Response response = httpClient.newCall(request).execute();
            try {
                String data = response.body().string().toString();
                if (response.code() == 200 && !TextUtils.isEmpty(data)) {
                    return data;
                } else return "error";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            return "error";
        }
    }

    /**
     * Uses 10 s timeouts instead of 3 s. Returns "ok" only when a 200 reply body is exactly "OK";
     * any other body, status or failure gives "error".
     */
    public static String sendBackground(String bgEntry, String bgTypeEntry) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 10, TimeUnit.SECONDS))
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("action", "bg")
                .add("constant", bgEntry)
                .add("series", bgTypeEntry)
                .add("hash", computeBgHash(bgEntry, bgTypeEntry))
                .build();

        Request request = new Request.Builder()
                .url(gatewayUrl)
                .post(requestBody)
                .build();

        try {
            Response response = httpClient.newCall(request).execute();
            try {
                String data = response.body().string().toString();
                if (response.code() == 200 && !TextUtils.isEmpty(data)) {
                    if (data.equals("OK")) return "ok";
                    else return "error";
                } else return "error";
            } finally {
                response.body().close();
            }
        } catch (IOException e) {
            return "error";
        }
    }

    /**
     * Replaces the list contents with three built-in servers, ids 0 to 2, all on port 8081, with
     * the last constructor argument true. Servers parsed in loadServerList get false there.
     */
    public static void addDefaultServers(ArrayList<ServerLatency> serverList) {
        serverList.clear();
        serverList.add(new ServerLatency(0, "Johannesburg", new ServerAddress("http://speedtest.example/v-speed/speedprobe.php", 8081), true));
        serverList.add(new ServerLatency(1, "Cape Town", new ServerAddress("http://cptspeedtest.example/v-speed/speedprobe.php", 8081), true));
        serverList.add(new ServerLatency(2, "Durban", new ServerAddress("http://dbnspeedtest.example/v-speed/speedprobe.php", 8081), true));
    }

    /**
     * Rebuilds serverList from userServers, or fills the defaults when the key is missing or
     * parsing fails. Returns true only when the array text differs from the saved copy and both
     * saves succeed. setInitData runs only after setUserServersData succeeded.
     */
    public static boolean loadServerList(Context context, String dataJson, ArrayList<ServerLatency> serverList) {
        boolean serversChanged = false;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("userServers")) {
                // The list is cleared only once userServers exists. A later exception still
                // replaces whatever was added with the defaults.
                serverList.clear();
                JSONArray userServers = object.optJSONArray("userServers");
                // The array's JSON text is compared with the saved copy, so reordered entries
                // count as a change even when the same servers remain.
                if (!TextUtils.isEmpty(userServers.toString()) && !userServers.toString().equals(AppPrefs.getUserServersData(context))) {
                    serversChanged = AppPrefs.setUserServersData(context, userServers.toString()) && AppPrefs.setInitData(context, dataJson);
                } else serversChanged = false;

                // Each server keeps its array index as id, so null entries leave gaps: for example
                // [a, null, b] gives ids 0 and 2.
                for (int i = 0; i < userServers.length(); i++) {
                    if (!userServers.isNull(i)) {
                        // An entry that is not an object makes optJSONObject return null. The
                        // following call then throws, and the catch swaps in the defaults.
                        JSONObject serverObject = userServers.optJSONObject(i);
                        String nickname = serverObject.optString("name", "");

                        // parse latency address
                        ServerAddress server = parseLatencyServer(dataJson, i);

                        serverList.add(new ServerLatency(i, nickname, server, false));
                    }
                }
            } else {
                addDefaultServers(serverList);
            }
        } catch (Exception e) {
            addDefaultServers(serverList);
            e.printStackTrace();
        }
        // If both saves succeeded before a later exception, true is still returned even though
        // serverList then holds the defaults.
        return serversChanged;
    }

    /**
     * True only for one or more ASCII digits. "-5", "1.5" and "" give false, and null throws
     * inside the try and also gives false.
     */
    public static boolean isNumeric(String text) {
        try { return text.matches("[0-9]+"); }
        catch (Exception e) { return false; }
    }

    /**
     * Returns -1 both for the text "-1" and for anything it rejects, such as "4a" or "-7". "42"
     * gives 42. "2147483648" passes isNumeric but overflows int, so the NumberFormatException
     * leaves -1.
     */
    public static int parseIntSafe(String intString) {
        int resultInt = -1;
        try {
            if (isNumeric(intString) || intString.equals("-1")) {
                resultInt = Integer.valueOf(intString);
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        return resultInt;
    }

    /**
     * Same lookup and reset rules as parseDownloadServer, using the upload keys of both arrays.
     */
    public static ServerAddress parseUploadServer(String dataJson, int serverNr) {
        ServerAddress server = new ServerAddress();
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("userServers")) {
                JSONArray userServers = object.optJSONArray("userServers");
                if (userServers.length() > serverNr) {
                    JSONObject serverObject = userServers.optJSONObject(serverNr);
                    if (serverObject != null && !serverObject.isNull("upload")) {
                        String serverLatencyEntry = serverObject.optString("upload", "");
                        server.setHost(serverLatencyEntry);

                        if (!object.isNull("userServersPort")) {
                            JSONArray userServersPort = object.optJSONArray("userServersPort");
                            if (userServersPort.length() > serverNr) {
                                JSONObject serverPortObject = userServersPort.optJSONObject(serverNr);
                                if (serverPortObject != null && !serverPortObject.isNull("upload")) {
                                    int serverLatencyPortEntry = serverPortObject.optInt("upload", 8080);
                                    server.setPort(serverLatencyPortEntry);
                                } else server = new ServerAddress();
                            } else server = new ServerAddress();
                        }
                    } else server = new ServerAddress();
                } else server = new ServerAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return server;
    }

    /**
     * The values are joined with no separators, with legacyDownload as 1 or 0, and a fixed suffix
     * string is appended before hashing. For example, longitude 28.0 contributes "28.0". Changing
     * the order or any text conversion changes every hash.
     */
    public static String computeResultHash(String connectionType, double longitude, double latitude, double accuracy, int ageSeconds, int latency, int download, int upload, long transmittedBytesDownload, long transmittedBytesUpload, boolean legacyDownload, int threads, String misc) {
        int legacyDownloadInt = 0;
        if (legacyDownload) legacyDownloadInt = 1;

        String raw = HashUtil.encodePart(connectionType) + longitude + latitude + accuracy + ageSeconds + latency + download + upload + transmittedBytesDownload + transmittedBytesUpload + legacyDownloadInt + threads + HashUtil.encodePart(misc) + "HASH_SALT_PLACEHOLDER";
        return HashUtil.hash(raw);
    }

    /**
     * Same scheme for the two background values: both parts and then the fixed suffix, with no
     * separators.
     */
    public static String computeBgHash(String bgEntry, String bgTypeEntry) {
        String raw = HashUtil.encodePart(bgEntry) + HashUtil.encodePart(bgTypeEntry) + "HASH_SALT_PLACEHOLDER";
        return HashUtil.hash(raw);
    }

    /**
     * Stops at the first entry whose isSecure() is true. An empty list gives false.
     */
    public static boolean anySelected(ArrayList<ServerLatency> serverList) {
        boolean anySelected = false;
        for (int i = 0; i < serverList.size(); i++) {
            if (serverList.get(i).isSecure()) {
                anySelected = true;
                break;
            }
        }
        return anySelected;
    }

    /**
     * Defaults to 1 when the key is missing or null, when the text is not JSON, or when the value
     * cannot be read as a double. getDouble also accepts numeric strings such as "2.5".
     */
    public static double parseSocketTimeout(String dataJson) {
        double socketTimeout = 1;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("sockettimeout")) {
                socketTimeout = object.getDouble("sockettimeout");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socketTimeout;
    }

    /**
     * Same lookup and reset rules as parseDownloadServer, using the latency keys. loadServerList
     * calls it once per server.
     */
    public static ServerAddress parseLatencyServer(String dataJson, int serverNr) {
        ServerAddress server = new ServerAddress();
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("userServers")) {
                JSONArray userServers = object.optJSONArray("userServers");
                if (userServers.length() > serverNr) {
                    JSONObject serverObject = userServers.optJSONObject(serverNr);
                    if (serverObject != null && !serverObject.isNull("latency")) {
                        String serverLatencyEntry = serverObject.optString("latency", "");
                        server.setHost(serverLatencyEntry);

                        if (!object.isNull("userServersPort")) {
                            JSONArray userServersPort = object.optJSONArray("userServersPort");
                            if (userServersPort.length() > serverNr) {
                                JSONObject serverPortObject = userServersPort.optJSONObject(serverNr);
                                if (serverPortObject != null && !serverPortObject.isNull("latency")) {
                                    int serverLatencyPortEntry = serverPortObject.optInt("latency", 8080);
                                    server.setPort(serverLatencyPortEntry);
                                } else server = new ServerAddress();
                            } else server = new ServerAddress();
                        }
                    } else server = new ServerAddress();
                } else server = new ServerAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return server;
    }

    /**
     * Returns 720 when the key is missing or null, or when the value is unreadable. getInt
     * truncates a fractional value, so 12.9 gives 12. The int readers below follow the same rules.
     */
    public static int parseBgSendInterval(String dataJson) {
        int bgSendInterval = 720;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("bgsendinterval")) {
                bgSendInterval = object.getInt("bgsendinterval");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bgSendInterval;
    }

    /**
     * Default 100 when minbgdistance is missing, null or unreadable.
     */
    public static int parseMinBgDistance(String dataJson) {
        int minBgDistance = 100;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("minbgdistance")) {
                minBgDistance = object.getInt("minbgdistance");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minBgDistance;
    }

    /**
     * Default 15 when bginterval is missing, null or unreadable.
     */
    public static int parseBgInterval(String dataJson) {
        int bgInterval = 15;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("bginterval")) {
                bgInterval = object.getInt("bginterval");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bgInterval;
    }

    /**
     * Default 0 when bg_testing is missing, null or unreadable.
     */
    public static int parseBgTesting(String dataJson) {
        int bgTesting = 0;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("bg_testing")) {
                bgTesting = object.getInt("bg_testing");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bgTesting;
    }

    /**
     * Default 1 when bg_signal is missing, null or unreadable.
     */
    public static int parseBgSignal(String dataJson) {
        int bgSignal = 1;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("bg_signal")) {
                bgSignal = object.getInt("bg_signal");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bgSignal;
    }

    /**
     * optString turns a non-string value into its text, so a numeric isp comes back as digits. A
     * missing or null key gives "".
     */
    public static String parseIsp(String dataJson) {
        String isp = "";
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("isp")) {
                isp = object.optString("isp", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isp;
    }

    /**
     * Same rules as parseIsp, for the category key.
     */
    public static String parseCategory(String dataJson) {
        String category = "";
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("category")) {
                category = object.optString("category", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * Returns -1 when resultId is missing, null or unreadable, which is the same value a reply
     * containing -1 would give.
     */
    public static int parseResultId(String dataJson) {
        int resultId = -1;
        try {
            JSONObject object = new JSONObject(dataJson);
            if (!object.isNull("resultId")) {
                resultId = object.getInt("resultId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultId;
    }
}
