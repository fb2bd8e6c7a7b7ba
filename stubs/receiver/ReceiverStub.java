// Stand-in for the receiver's web interface (/web/getservices, /web/epgnow, /web/zap,
// /web/signal), which these machines lack. It serves the groups and services of services.tsv
// beside it on 127.0.0.1 and answers in the receiver's XML.
// Run from the project's root: java stubs/receiver/ReceiverStub.java PORT [USER PASSWORD]
package receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReceiverStub {
    public static class Group {
        public String key, kind, name, reference;
    }

    public static class Service {
        public String reference, name, event, snrdb, snr, ber, agc;
        public List<String> groups = new ArrayList<>();
    }

    public final List<Group> groups = new ArrayList<>();
    public final Map<String, Service> services = new LinkedHashMap<>();
    public Service current;
    public final HttpServer server;
    private final String authorization;

    public ReceiverStub(int port, String user, String password) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/receiver/services.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("group")) {
                Group group = new Group();
                group.key = f[1];
                group.kind = f[2];
                group.name = f[3];
                group.reference = f[4];
                groups.add(group);
            } else if (f[0].equals("service")) {
                Service service = new Service();
                service.reference = f[1];
                service.name = f[2];
                service.event = f[3];
                service.snrdb = f[4];
                service.snr = f[5];
                service.ber = f[6];
                service.agc = f[7];
                service.groups = List.of(f[8].split(","));
                services.put(service.reference, service);
            }
        }
        current = services.values().iterator().next();
        authorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/web/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String ref = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "<e2simplexmlresult><e2state>False</e2state><e2statetext>Unauthorized</e2statetext></e2simplexmlresult>";
        } else if (path.equals("/web/getservices")) {
            body = serviceList(ref);
        } else if (path.equals("/web/epgnow")) {
            StringBuilder xml = new StringBuilder("<e2eventlist>");
            // Each service's event title is the fixed text from services.tsv, unlike a real
            // receiver, whose current event changes over time with its guide data.
            for (Service service : servicesOf(ref)) {
                xml.append("<e2event><e2eventservicereference>").append(esc(service.reference))
                        .append("</e2eventservicereference><e2eventservicename>").append(esc(service.name))
                        .append("</e2eventservicename><e2eventtitle>").append(esc(service.event))
                        .append("</e2eventtitle></e2event>");
            }
            body = xml.append("</e2eventlist>").toString();
        } else if (path.equals("/web/zap")) {
            // Zapping here only changes which row /web/signal reports; nothing is tuned, unlike a
            // real receiver, which switches its tuner to the service.
            Service service = services.get(ref);
            if (service != null) current = service;
            body = "<e2simplexmlresult><e2state>" + (service != null ? "True" : "False") + "</e2state><e2statetext>"
                    + (service != null ? "Active service is now '" + esc(service.name) + "'" : "Service not found")
                    + "</e2statetext></e2simplexmlresult>";
        } else if (path.equals("/web/signal")) {
            // These signal values are the fixed strings read from services.tsv for the last zapped
            // service, while a real receiver reports its tuner's live measurement, so here they
            // never change between polls.
            body = "<e2frontendstatus><e2snrdb>" + current.snrdb + "</e2snrdb><e2snr>" + current.snr + "</e2snr><e2ber>"
                    + current.ber + "</e2ber><e2acg>" + current.agc + "</e2acg></e2frontendstatus>";
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The groups of a root reference, or the services of a group or of All Channels. */
    private String serviceList(String ref) {
        String kind = ref.endsWith("FROM BOUQUET \"bouquets.tv\" ORDER BY bouquet") ? "bouquet"
                : ref.endsWith("FROM PROVIDERS ORDER BY name") ? "provider"
                : ref.endsWith("FROM SATELLITES ORDER BY satellitePosition") ? "satellite" : null;
        StringBuilder xml = new StringBuilder("<e2servicelist>");
        if (kind != null) {
            for (Group group : groups) {
                if (!group.kind.equals(kind)) continue;
                appendService(xml, group.reference, group.name);
                if (kind.equals("satellite")) {
                    // A receiver lists each satellite's providers right after it.
                    appendService(xml, group.reference.replace("FROM SATELLITES", "FROM PROVIDERS ON SATELLITE"), group.name + " - Providers");
                }
            }
        } else {
            for (Service service : servicesOf(ref)) appendService(xml, service.reference, service.name);
        }
        return xml.append("</e2servicelist>").toString();
    }

    private List<Service> servicesOf(String ref) {
        List<Service> list = new ArrayList<>();
        boolean all = !ref.contains(" FROM ") && ref.endsWith("ORDER BY name");
        for (Group group : groups) {
            if (group.reference.equals(ref)) {
                for (Service service : services.values()) if (service.groups.contains(group.key)) list.add(service);
            }
        }
        if (all) list.addAll(services.values());
        return list;
    }

    private static void appendService(StringBuilder xml, String reference, String name) {
        xml.append("<e2service><e2servicereference>").append(esc(reference))
                .append("</e2servicereference><e2servicename>").append(esc(name)).append("</e2servicename></e2service>");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        ReceiverStub stub = new ReceiverStub(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Receiver stand-in on 127.0.0.1:" + stub.port());
    }
}
