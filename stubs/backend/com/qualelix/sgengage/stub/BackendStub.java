/*
 * Stand-in for the company's backend services, which can't be reached from here. It answers the
 * app's calls by path alone, whatever host the app names, and keeps state in memory: what one call
 * stores, later calls return. Seed data and served files come from the folder named by the system
 * property stub.data (seed.json and files/). The app's fixed hosts reach it through the JVM's proxy
 * settings (useAsProxy), one port for http and https; https arrives as CONNECT and is answered over
 * TLS with the certificate in the key store named by stub.keyStore.
 *
 * Alone: mvn test-compile exec:java -Dexec.args=PORT
 */
package com.qualelix.sgengage.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class BackendStub implements AutoCloseable {

    /** One answer: status, content type and body. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The backend's data, seeded from seed.json; callers may read and change it. */
    public final JsonObject data;
    /** Every call's path, in order of arrival. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The paths of the calls that came over plain http, not inside CONNECT and TLS. */
    public final List<String> plainCalls = new CopyOnWriteArrayList<>();
    private final Path files;
    private final ServerSocket server;
    private final SSLContext tls;

    private BackendStub(int port) throws Exception {
        Path dir = Paths.get(System.getProperty("stub.data", "stubs/data"));
        files = dir.resolve("files");
        data = JsonParser.parseString(new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        datesFromToday();

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keyStore", "target/stub-tls/stub.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "backend-stub");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the stand-in on the given port (0: any free one). */
    public static BackendStub start(int port) throws Exception {
        return new BackendStub(port);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Points this JVM's http and https traffic, for every host, at the stand-in. */
    public BackendStub useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (String key : new String[]{"http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(key);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("backend stand-in: http and https proxy on 127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ transport

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> connection(socket), "backend-stub-call");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    /**
     * A proxied request ("GET http://host/path HTTP/1.1"), or CONNECT host:443 followed by TLS with
     * the stand-in's certificate and the request inside. Requests are read by hand: the app's paths
     * hold characters ('^') that a URI parser refuses.
     */
    private void connection(Socket raw) {
        try (Socket socket = raw) {
            socket.setSoTimeout(20_000);
            InputStream in = socket.getInputStream();
            String first = readLine(in);
            if (!first.startsWith("CONNECT ")) {
                serve(first, in, socket.getOutputStream(), false);
                return;
            }
            while (!readLine(in).isEmpty()) { /* proxy headers */ }
            String target = first.split(" ")[1];
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            String host = target.substring(0, target.lastIndexOf(':'));
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), false)) {
                ssl.setUseClientMode(false);
                InputStream sslIn = ssl.getInputStream();
                serve(readLine(sslIn), sslIn, ssl.getOutputStream(), true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(String requestLine, InputStream in, OutputStream out, boolean secure) throws IOException {
        int length = 0;
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        for (int off = 0, n; off < length && (n = in.read(body, off, length - off)) > 0; off += n) { }
        String uri = requestLine.split(" ")[1].replaceFirst("^[a-z]+://[^/]*", "");
        int q = uri.indexOf('?');
        String path = q < 0 ? uri : uri.substring(0, q);
        if (!secure) plainCalls.add(path);
        Reply reply = answer(path, q < 0 ? null : uri.substring(q + 1),
                new String(body, StandardCharsets.UTF_8));
        out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + reply.type
                + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ services

    synchronized Reply answer(String path, String query, String body) {
        calls.add(path);
        String[] segments = path.split("/");
        Map<String, String> params = parseQuery(query);
        try {
            if (path.contains("/files/")) {
                return file(segments[segments.length - 1]);
            }
            for (int i = 0; i < segments.length; i++) {
                String[] rest = Arrays.copyOfRange(segments, i + 1, segments.length);
                switch (segments[i]) {
                    case "GetFollowupPageList": return Reply.json(data.get("followupLists"));
                    case "GetEnquiryActiveNewByHandleBy": return Reply.json(leads(Integer.parseInt(rest[0])));
                    case "GetEnquiryHistoryByEnquiryId": return Reply.json(history(rest[0]));
                    case "SaveEnquiryFollowUp": return Reply.json(saveFollowUp(rest));
                    case "HandlerTest.ashx": return submitLead(params);
                    default: break;
                }
            }
            String last = segments[segments.length - 1];
            JsonObject request = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            switch (last) {
                case "ValidateUser": return Reply.json(validateUser(request));
                case "UpdateUserDetail": return Reply.json(updateUserDetail(request));
                case "UpdateAttendance": return Reply.json(updateAttendance(request));
                case "ManagePartner": return Reply.json(partners(integer(request, "UserId")));
                case "InsertNewPartner": return Reply.json(insertPartner(request));
                case "CallType": return Reply.json(data.get("callTypes"));
                case "StageList": return Reply.json(data.get("stages"));
                case "DropReasonList": return Reply.json(data.get("dropReasons"));
                case "WorkedWith": return Reply.json(colleagues());
                case "LatestReport": return Reply.json(latestReport(request));
                case "PartnerReport": return Reply.json(partnerReport(request));
                case "Univerisity": return Reply.json(data.get("universities"));
                case "Reference": return Reply.json(data.get("references"));
                case "CourseCategory": return Reply.json(filter("categories", "UnvId", params.get("unvid"), null, null));
                case "Course": return Reply.json(filter("courses", "UnvId", params.get("unvid"), "CategoryId", params.get("categoryid")));
                case "StateListByCountryId": return Reply.json(data.get("states"));
                case "CityListByStateID": return Reply.json(filter("cities", "StateId", string(request, "stateId"), null, null));
                case "GetNotificationList": return Reply.json(filter("messages", "userId", params.get("UserId"), null, null));
                case "ApproveMessage": return Reply.json(approveMessage(request));
                default: return new Reply(404, "text/plain", ("no service at " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Reply file(String name) {
        try {
            byte[] bytes = Files.readAllBytes(files.resolve(name));
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            return new Reply(200, type, bytes);
        } catch (IOException e) {
            return new Reply(404, "text/plain", new byte[0]);
        }
    }

    private JsonObject user(int userId) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("UserId").getAsInt() == userId) return u.getAsJsonObject();
        }
        return null;
    }

    private JsonObject validateUser(JsonObject request) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("Username").getAsString().equals(string(request, "Username"))
                    && u.get("Password").getAsString().equals(string(request, "Password"))) {
                JsonObject reply = u.deepCopy();
                reply.remove("Username");
                reply.remove("Password");
                reply.addProperty("Success", true);
                return reply;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", false);
        reply.addProperty("UserId", 0);
        return reply;
    }

    private JsonObject updateUserDetail(JsonObject request) {
        JsonObject u = user(integer(request, "UserId"));
        JsonObject reply = new JsonObject();
        reply.addProperty("isValidUser", u != null);
        reply.addProperty("App_Version", data.get("appVersion").getAsInt());
        for (String key : new String[]{"Latitude", "Longitude", "LocationId", "UserPhoto"}) {
            reply.addProperty(key, u == null ? "" : u.get(key).getAsString());
        }
        reply.add("AppFeature", u == null ? JsonNull.INSTANCE : u.get("AppFeature"));
        if (u != null) {
            u.addProperty("Fcm_Token", string(request, "Fcm_Token"));
        }
        return reply;
    }

    private JsonObject updateAttendance(JsonObject request) {
        JsonObject reply = new JsonObject();
        if (user(integer(request, "UserId")) == null) {
            reply.addProperty("Success", false);
            reply.addProperty("Message", "This user is not registered for attendance.");
            return reply;
        }
        if (!data.has("punches")) data.add("punches", new JsonArray());
        data.getAsJsonArray("punches").add(request);
        reply.addProperty("Success", true);
        reply.addProperty("Message", "Attendance updated");
        return reply;
    }

    private JsonArray partners(int userId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("partners")) {
            if (e.getAsJsonObject().get("owner").getAsInt() == userId) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.remove("owner");
                list.add(p);
            }
        }
        return list;
    }

    private JsonObject insertPartner(JsonObject request) {
        JsonObject reply = new JsonObject();
        JsonObject city = find("cities", "CityId", string(request, "CityId"));
        if (city == null || string(request, "fullname").isEmpty() || string(request, "mobileno").isEmpty()) {
            reply.addProperty("Success", false);
            reply.addProperty("iserror", true);
            reply.addProperty("error", "Partner name, mobile number and city are required.");
            return reply;
        }
        int id = 501;
        for (JsonElement e : data.getAsJsonArray("partners")) id = Math.max(id, e.getAsJsonObject().get("prospectid").getAsInt() + 1);
        JsonObject partner = new JsonObject();
        partner.addProperty("owner", integer(request, "UserId"));
        partner.addProperty("prospectid", id);
        for (String key : new String[]{"organization", "fullname", "EmailId", "mobileno"}) partner.addProperty(key, string(request, key));
        partner.add("CityName", city.get("CityName"));
        data.getAsJsonArray("partners").add(partner);
        reply.addProperty("Success", true);
        reply.addProperty("message", "Partner added successfully");
        return reply;
    }

    private JsonArray colleagues() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject c = new JsonObject();
            c.add("UserId", e.getAsJsonObject().get("UserId"));
            c.add("Fullname", e.getAsJsonObject().get("FullName"));
            list.add(c);
        }
        return list;
    }

    private JsonObject latestReport(JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", false);
        for (JsonElement e : data.getAsJsonArray("reports")) {
            JsonObject r = e.getAsJsonObject();
            if (string(r, "UserId").equals(string(request, "UserId")) && string(r, "ProspectId").equals(string(request, "ProspectId"))) {
                reply.addProperty("Success", true);
                reply.addProperty("calltypeid", integer(r, "calltypeid"));
                reply.addProperty("stageid", integer(r, "stageid"));
                reply.addProperty("DropReasonId", integer(r, "DropReasonId"));
            }
        }
        return reply;
    }

    private JsonObject partnerReport(JsonObject request) {
        JsonObject reply = new JsonObject();
        if (string(request, "ContactedPerson").trim().isEmpty()) {
            reply.addProperty("Success", false);
            reply.addProperty("iserror", true);
            reply.addProperty("error", "Contacted person is required.");
            return reply;
        }
        data.getAsJsonArray("reports").add(request);
        reply.addProperty("Success", true);
        reply.addProperty("message", "Report submitted successfully");
        return reply;
    }

    private JsonArray leads(int userId) {
        return filter("leads", "UserId", String.valueOf(userId), null, null);
    }

    private JsonArray history(String enquiryId) {
        JsonObject all = data.getAsJsonObject("history");
        return all.has(enquiryId) ? all.getAsJsonArray(enquiryId) : new JsonArray();
    }

    /**
     * id/date/time/duration/strength/stage.../remark/drop/dropComment/next/nextRemark/user/md5: the
     * stage may span several segments, as the app sends its ':' as '/'.
     */
    private JsonObject saveFollowUp(String[] p) {
        JsonObject reply = new JsonObject();
        JsonObject lead = find("leads", "EnquiryId", p[0]);
        int n = p.length;
        if (lead == null || n < 13) {
            reply.addProperty("Success", false);
            reply.addProperty("Error", "Enquiry not found");
            return reply;
        }
        String stageId = String.join(":", Arrays.copyOfRange(p, 5, n - 7));
        JsonObject lists = data.getAsJsonObject("followupLists");
        JsonObject stage = find(lists.getAsJsonArray("stageList"), "StageId", stageId);
        JsonObject strength = find(lists.getAsJsonArray("strengthList"), "ProbabilityId", p[4]);
        String next = ddMMyyyy(p[n - 4]);
        JsonObject entry = new JsonObject();
        JsonObject by = user(Integer.parseInt(p[n - 2]));
        entry.addProperty("CreatedBy", by == null ? p[n - 2] : by.get("FullName").getAsString());
        entry.addProperty("CreatedOn", p[1]);
        entry.addProperty("CallType", "Call");
        entry.addProperty("Stage", stage == null ? stageId : stage.get("Stage").getAsString());
        entry.addProperty("Probability", strength == null ? p[4] : strength.get("Probability").getAsString());
        entry.addProperty("Remark", text(p[n - 7]));
        entry.addProperty("NextCallDate", next);
        entry.addProperty("NextCallTime", "");
        entry.addProperty("NextCallRemark", text(p[n - 3]));
        JsonObject all = data.getAsJsonObject("history");
        if (!all.has(p[0])) all.add(p[0], new JsonArray());
        all.getAsJsonArray(p[0]).add(entry);
        lead.addProperty("Status", "Active");
        lead.addProperty("NextFUDate", next);
        reply.addProperty("Success", true);
        reply.addProperty("EnquiryId", p[0]);
        return reply;
    }

    private Reply submitLead(Map<String, String> q) {
        if (!"ENQAPI_SUBMIT".equals(q.get("fn"))) {
            return new Reply(400, "text/plain", "unknown fn".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject university = find("universities", "UnvId", q.get("unvid"));
        JsonObject category = find("categories", "CategoryId", q.get("categoryid"));
        JsonObject course = find("courses", "CourseId", q.get("courseid"));
        JsonObject reference = find("references", "ReferenceId", q.get("refid"));
        JsonObject city = find("cities", "CityId", q.get("cityid"));
        JsonObject by = user(Integer.parseInt(q.get("userid")));
        if (university == null || category == null || course == null || reference == null || city == null || by == null) {
            return new Reply(200, "text/plain", "Error: invalid details".getBytes(StandardCharsets.UTF_8));
        }
        int id = 9001;
        for (JsonElement e : data.getAsJsonArray("leads")) id = Math.max(id, e.getAsJsonObject().get("EnquiryId").getAsInt() + 1);
        JsonObject lead = new JsonObject();
        lead.addProperty("EnquiryId", id);
        lead.add("UserId", by.get("UserId"));
        lead.addProperty("Status", "New");
        lead.addProperty("Candidate", q.get("name"));
        lead.addProperty("MobileNo", q.get("mobile"));
        lead.add("University", university.get("UniversityName"));
        lead.add("Category", category.get("Category"));
        lead.add("Course", course.get("Course"));
        lead.add("CourseName", course.get("Course"));
        lead.add("Reference", reference.get("Reference"));
        lead.add("CityName", city.get("CityName"));
        lead.add("StateName", find("states", "StateId", city.get("StateId").getAsString()).get("StateName"));
        lead.addProperty("DOB", q.get("day") + "-" + q.get("month") + "-" + q.get("year"));
        lead.addProperty("CreatedOn", day(0));
        lead.add("LastHandleBy", by.get("FullName"));
        lead.addProperty("NextFUDate", "");
        data.getAsJsonArray("leads").add(lead);
        return new Reply(200, "text/plain", ("Enquiry submitted. EnquiryId: " + id).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject approveMessage(JsonObject request) {
        JsonObject reply = new JsonObject();
        JsonObject message = find("messages", "messageId", string(request, "messageid"));
        reply.addProperty("isSuccess", message != null);
        if (message != null) {
            boolean approved = Boolean.parseBoolean(string(request, "isApproved"));
            message.addProperty("isApproved", approved);
            message.addProperty("status", approved ? "Approved" : "Rejected");
            message.addProperty("rejectionReason", string(request, "rejectionReason"));
        }
        return reply;
    }

    // ------------------------------------------------------------------ helpers

    /** Seed leads give their dates as days from today (createdDays, nextDays). */
    private void datesFromToday() {
        for (JsonElement e : data.getAsJsonArray("leads")) {
            JsonObject lead = e.getAsJsonObject();
            lead.addProperty("CreatedOn", day(lead.remove("createdDays").getAsInt()));
            JsonElement next = lead.remove("nextDays");
            lead.addProperty("NextFUDate", next == null ? "" : day(next.getAsInt()));
        }
    }

    private static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(c.getTime());
    }

    /** The app sends the next follow-up as year-month-day without padding. */
    private static String ddMMyyyy(String yearMonthDay) {
        String[] d = yearMonthDay.split("-");
        return d.length == 3 ? String.format(Locale.ROOT, "%02d/%02d/%s", Integer.parseInt(d[2]), Integer.parseInt(d[1]), d[0]) : yearMonthDay;
    }

    /** The app sends spaces as '^' and "NA" for an empty text. */
    private static String text(String segment) {
        String decoded = URLDecoder.decode(segment, StandardCharsets.UTF_8).replace('^', ' ');
        return "NA".equals(decoded) ? "" : decoded;
    }

    private JsonObject find(String list, String key, String value) {
        return find(data.getAsJsonArray(list), key, value);
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (string(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonArray filter(String list, String key, String value, String key2, String value2) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (string(o, key).equals(value) && (key2 == null || string(o, key2).equals(value2))) result.add(o);
        }
        return result;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int integer(JsonObject o, String key) {
        String s = string(o, key);
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
