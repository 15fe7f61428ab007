/*
 * Returns a list holding the one target whose server id matches the given string, with a URL
 * pointing at a file chosen by mode; no match gives an empty list.
 */
package eu.garvivik.mybroadband;

import java.util.ArrayList;

public class ServerList {

    public static int MODE_ALL = 0;
    public static int MODE_PROBE = 1;
    public static int MODE_SIMPLE = 2;
    public static int MODE_FULL = 3;

    public static ArrayList<ServerTarget> findHosts(String serverId, int mode) {

        ArrayList<ServerLatency> servers = new ArrayList<>();
        String fileName = "";

        // MODE_ALL, and any value not listed, leave the file name empty, so the URL ends at the
        // probe directory.
        if (mode == MODE_PROBE || mode == MODE_FULL) {
            fileName = "speedprobe.php";
        } else if (mode == MODE_SIMPLE) {
            fileName = "simple.download.test";
        }

        servers.add(new ServerLatency(0, "Johannesburg", new ServerAddress("http://jhb-node.example/probe/" + fileName, 8081), true));
        servers.add(new ServerLatency(1, "Cape Town", new ServerAddress("http://cpt-node.example/probe/" + fileName, 8081), true));
        servers.add(new ServerLatency(2, "Durban", new ServerAddress("http://dbn-node.example/probe/" + fileName, 8081), true));

        ArrayList<ServerTarget> sortedServers = new ArrayList<>();

        for(int x = 0; x < servers.size(); x++) {
            // Compares the decimal text of each id, so "1" matches id 1 but "01" matches none. The
            // break keeps at most one entry.
            if(serverId.equals(Integer.valueOf(servers.get(x).getId()).toString())) {
                ServerLatency server = servers.get(x);
                // The target gets the server's address, the requested mode and false as its third
                // argument.
                sortedServers.add(new ServerTarget(server.getServer(), mode, false));
                break;
            }
        }

        return sortedServers;
    }

}
