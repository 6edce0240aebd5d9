package com.talvovan.speedmeter.speedtest4g.speedtest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the client's location and the list of test servers from the speed-test service, whose
 * address is the system property "speedtest.service". isFinished turns true once done; when the
 * service could not be read, both server maps are empty.
 */
public class ServerFinder extends Thread {
    public static final String SERVICE_PROPERTY = "speedtest.service";
    private static final String DEFAULT_SERVICE = "https://www.speedtest.net";

    private final HashMap<Integer, String> servers = new HashMap<>();
    private final HashMap<Integer, List<String>> serverDetails = new HashMap<>();
    private double latitude;
    private double longitude;
    private volatile boolean finished = false;

    @Override
    public void run() {
        String service = System.getProperty(SERVICE_PROPERTY, DEFAULT_SERVICE);
        try {
            Element client = (Element) fetch(service + "/speedtest-config.php").getElementsByTagName("client").item(0);
            latitude = Double.parseDouble(client.getAttribute("lat"));
            longitude = Double.parseDouble(client.getAttribute("lon"));

            NodeList list = fetch(service + "/speedtest-servers-static.php").getElementsByTagName("server");
            for (int i = 0; i < list.getLength(); i++) {
                Element server = (Element) list.item(i);
                int id = Integer.parseInt(server.getAttribute("id"));
                servers.put(id, server.getAttribute("url"));
                // [lat, lon, name, country, cc, sponsor, host]
                serverDetails.put(id, Arrays.asList(server.getAttribute("lat"), server.getAttribute("lon"),
                        server.getAttribute("name"), server.getAttribute("country"), server.getAttribute("cc"),
                        server.getAttribute("sponsor"), server.getAttribute("host")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            servers.clear();
            serverDetails.clear();
        }
        finished = true;
    }

    private static Document fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    // server id to its upload URL
    public HashMap<Integer, String> getServers() {
        return servers;
    }

    // server id to [lat, lon, name, country, cc, sponsor, host]
    public HashMap<Integer, List<String>> getServerDetails() {
        return serverDetails;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
