/*
 * Stands in for the app's own backend, which cannot be had: a small working server on the JDK's
 * com.sun.net.httpserver for every request the engine and the survey screen send. Paths below the
 * base URL (the app's server_base_url setting):
 *   /                                   Wi-Fi probe, answers ServerEndpoints.apiKeyHash
 *   /2017-03-17/<action>/<guid>         data buffer: verification, registration, metadata, balance,
 *                                       checkin, checkin_milestones, collect_checkin_milestone,
 *                                       collect_bonus, store, order
 *   /planmatcher/{regions,plans,plan_details,update}   (ServiceRequest.*_PATH)
 *   /report                             zlib XML report upload (ServerEndpoints.xmlPostPath)
 *   /2016-10-25/{survey,device_bind}    survey API (SurveyApiService)
 *   /sharedplan/...                     shared plans (SharedPlanServer)
 * State is kept per guid in memory; store items, milestones, regions, plans and survey questions
 * come from the data files beside this class, versions and limits from settings.properties.
 * Signed tokens are checked for their form only (<guid>:<sha256 hex>:<nonce>).
 */
package com.velnovel.android.da.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velnovel.android.da.service.engine.core.http.ServiceRequest;
import com.velnovel.android.da.service.engine.endpoints.ServerEndpoints;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class BackendServer {

    private static final String DATA_BUFFER_PREFIX = "/2017-03-17/";
    private static final String SURVEY_PREFIX = "/2016-10-25/";
    private static final String DATA_DIR = "stubs/com/velnovel/android/da/backend/";

    /** Per guid: phone registration, points, check-ins, milestones, orders, surveys. */
    private static final class Account {
        String phone;
        int carrier;
        boolean verified;
        int balance;
        int bonus;
        int totalPoints;
        int checkIns;
        LocalDate lastCheckIn;
        long milestonesModified;
        long storeModified;
        final Set<Integer> collectedMilestones = new HashSet<Integer>();
        final Map<Integer, Integer> redeemed = new HashMap<Integer, Integer>();
        final Set<Integer> completedSurveys = new HashSet<Integer>();
        JsonObject metadata;
        JsonObject deviceInfo;
    }

    /** The last code sent to a phone number, and how many were sent that day. */
    private static final class Verification {
        String guid;
        String code;
        long sentAt;
        LocalDate day;
        int sentToday;
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            this.contentType = contentType;
        }
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final ZoneId zone = ZoneId.systemDefault();

    private final Properties settings = new Properties();
    private JsonObject dataBuffer;
    private JsonObject plans;
    private JsonObject surveys;
    private long dataBufferModified;
    private long plansModified;

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Verification> verifications = new HashMap<String, Verification>();
    /** Phone number to the guid it is registered to. */
    private final Map<String, String> phoneOwners = new HashMap<String, String>();
    private final Map<String, List<String>> reports = new HashMap<String, List<String>>();
    private final Map<String, List<JsonObject>> surveyAnswers = new HashMap<String, List<JsonObject>>();
    private int probes;
    /** Shared plans: groups, members and their usage reports. */
    public final SharedPlanServer sharedPlans = new SharedPlanServer();

    /**
     * A server for the given port; 0 picks a free one (see getPort after start).
     */
    public BackendServer(int port) {
        this.requestedPort = port;
    }

    public synchronized BackendServer start() throws IOException {
        settings.load(new ByteArrayInputStream(load("settings.properties")));
        dataBuffer = parse(new String(load("databuffer.json"), StandardCharsets.UTF_8));
        plans = parse(new String(load("plans.json"), StandardCharsets.UTF_8));
        surveys = parse(new String(load("survey.json"), StandardCharsets.UTF_8));
        dataBufferModified = modified("databuffer.json");
        plansModified = modified("plans.json");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** True while no request is being answered. */
    public boolean isIdle() {
        return ((ThreadPoolExecutor) executor).getActiveCount() == 0;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's server_base_url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The last verification code sent to the phone number, or null. */
    public synchronized String getVerificationCode(String phoneNumber) {
        Verification verification = verifications.get(phoneNumber);
        return verification == null ? null : verification.code;
    }

    /** The inflated XML of every report received from the guid, oldest first. */
    public synchronized List<String> getReports(String guid) {
        List<String> list = reports.get(guid);
        return list == null ? Collections.<String>emptyList() : new ArrayList<String>(list);
    }

    /** How many Wi-Fi probes the root answered. */
    public synchronized int getProbeCount() {
        return probes;
    }

    /** The answer bodies posted for a device, oldest first. */
    public synchronized List<JsonObject> getSurveyAnswers(String deviceId) {
        List<JsonObject> list = surveyAnswers.get(deviceId);
        return list == null ? Collections.<JsonObject>emptyList() : new ArrayList<JsonObject>(list);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
        System.out.println("Backend listening on " + backend.getBaseUrl());
    }

    // ------------------------------------------------------------------ dispatch

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            if ("/".equals(path)) {
                synchronized (this) {
                    probes++;
                }
                reply = new Reply(200, ServerEndpoints.apiKeyHash, "text/plain; charset=utf-8");
            } else if (path.startsWith(DATA_BUFFER_PREFIX)) {
                reply = dataBuffer(exchange, method, path.substring(DATA_BUFFER_PREFIX.length()), body);
            } else if (path.startsWith("/planmatcher/")) {
                reply = planMatcher(exchange, method, path, body);
            } else if (path.equals("/" + ServerEndpoints.xmlPostPath)) {
                reply = "POST".equals(method) ? report(body) : status(405);
            } else if (path.startsWith(SURVEY_PREFIX)) {
                reply = survey(exchange, method, path.substring(SURVEY_PREFIX.length()), body);
            } else if (path.startsWith(SharedPlanServer.PREFIX)) {
                reply = sharedPlans.serve(exchange, method, path.substring(SharedPlanServer.PREFIX.length()), body);
            } else {
                reply = status(404);
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, e.getMessage(), "text/plain; charset=utf-8");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    // ------------------------------------------------------------------ data buffer

    private Reply dataBuffer(HttpExchange exchange, String method, String rest, byte[] body) {
        int slash = rest.indexOf('/');
        if (slash <= 0 || slash == rest.length() - 1) {
            return status(404);
        }
        String action = rest.substring(0, slash);
        // The guid may hold slashes itself (the default guid is "U/A").
        String guid = rest.substring(slash + 1);
        boolean get = "balance".equals(action) || "checkin_milestones".equals(action)
                || "collect_bonus".equals(action) || "store".equals(action);
        if (!method.equals(get ? "GET" : "POST")) {
            return status(405);
        }
        if (!isSignedToken(exchange.getRequestHeaders().getFirst(ServiceHttpClient.authHeader))) {
            return status(403);
        }
        JsonObject request = body.length == 0 ? new JsonObject() : parse(new String(body, StandardCharsets.UTF_8));
        String ifModifiedSince = exchange.getRequestHeaders().getFirst(ServiceHttpClient.ifModifiedSinceHeader);
        synchronized (this) {
            Account account = account(guid);
            if ("verification".equals(action)) {
                return verification(guid, request);
            } else if ("registration".equals(action)) {
                return registration(guid, account, request);
            } else if ("metadata".equals(action)) {
                account.metadata = request;
                JsonObject result = new JsonObject();
                for (String key : new String[]{"min_app", "min_app_update_message", "app_store_link",
                        "min_app_forced", "min_app_forced_update_message"}) {
                    result.addProperty(key, settings.getProperty(key, ""));
                }
                return json(result);
            } else if ("store".equals(action)) {
                return conditional(ifModifiedSince, Math.max(dataBufferModified, account.storeModified), storeItems(account));
            }
            // Everything else needs a phone number registered to this guid; a number moved to
            // another device gets Forbidden here.
            if (!account.verified) {
                return status(403);
            }
            if ("balance".equals(action)) {
                JsonObject result = new JsonObject();
                result.addProperty("balance", account.balance);
                result.addProperty("bonus_balance", account.bonus);
                result.addProperty("max_balance", maxBalance());
                result.addProperty("total_points", account.totalPoints);
                result.addProperty("checkin_countdown", checkInCountdown(account));
                result.addProperty("checkin_count", account.checkIns);
                return json(result);
            } else if ("checkin".equals(action)) {
                return checkIn(account);
            } else if ("checkin_milestones".equals(action)) {
                return conditional(ifModifiedSince, Math.max(dataBufferModified, account.milestonesModified),
                        milestones(account));
            } else if ("collect_checkin_milestone".equals(action)) {
                return collectMilestone(account, intValue(request, "checkin_milestone_id", -1));
            } else if ("collect_bonus".equals(action)) {
                return collectBonus(account);
            } else if ("order".equals(action)) {
                return order(account, intValue(request, "store_item_id", -1));
            }
            return status(404);
        }
    }

    private Reply verification(String guid, JsonObject request) {
        String phone = stringValue(request, "phone_number");
        String countryCode = stringValue(request, "country_code");
        if (phone == null || phone.isEmpty() || countryCode == null || countryCode.isEmpty()) {
            return result(1001, "Phone number and country code are required");
        }
        if (!list(settings.getProperty("country_codes", "86")).contains(countryCode)) {
            return result(1005, "Country code " + countryCode + " is not supported");
        }
        if (!phone.matches(settings.getProperty("phone_number_pattern", "1\\d{10}"))) {
            return result(1003, "Invalid phone number");
        }
        if (carrierOf(phone) == 0) {
            return result(1006, "Not a mobile number of a supported carrier");
        }
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now(zone);
        Verification verification = verifications.get(phone);
        if (verification == null) {
            verification = new Verification();
            verifications.put(phone, verification);
        }
        if (verification.sentAt > 0 && now - verification.sentAt < 1000L * intSetting("code_resend_seconds", 60)) {
            return result(1002, "Please wait a moment before requesting another code");
        }
        if (today.equals(verification.day) && verification.sentToday >= intSetting("codes_per_day", 5)) {
            return result(1004, "Too many codes today, please try again tomorrow");
        }
        verification.sentToday = today.equals(verification.day) ? verification.sentToday + 1 : 1;
        verification.day = today;
        verification.guid = guid;
        verification.sentAt = now;
        verification.code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        // Stands in for the SMS.
        System.out.println("Verification code for +" + countryCode + " " + phone + ": " + verification.code);
        return result(200, "Verification code sent");
    }

    private Reply registration(String guid, Account account, JsonObject request) {
        String phone = stringValue(request, "phone_number");
        String code = stringValue(request, "verification_code");
        int carrier = intValue(request, "carrier", 0);
        boolean force = request.has("force_transfer") && request.get("force_transfer").getAsBoolean();
        Verification verification = phone == null ? null : verifications.get(phone);
        long validMillis = 60000L * intSetting("code_valid_minutes", 10);
        if (verification == null || verification.code == null || !guid.equals(verification.guid)
                || !verification.code.equals(code) || System.currentTimeMillis() - verification.sentAt > validMillis) {
            return result(1012, "Wrong or expired verification code");
        }
        if (carrier != carrierOf(phone)) {
            return result(1013, "The number does not belong to the selected carrier");
        }
        String owner = phoneOwners.get(phone);
        if (owner != null && !owner.equals(guid) && !force) {
            return result(1011, "The number is registered on another device");
        }
        if (account.verified && account.phone != null && !account.phone.equals(phone) && !force) {
            return result(1014, "This device is registered with another number");
        }
        if (owner != null && !owner.equals(guid)) {
            account(owner).verified = false;
        }
        if (account.phone != null && !account.phone.equals(phone)) {
            phoneOwners.remove(account.phone);
        }
        phoneOwners.put(phone, guid);
        account.phone = phone;
        account.carrier = carrier;
        account.verified = true;
        verification.code = null;
        JsonObject result = resultObject(200, "Registered");
        JsonArray completed = new JsonArray();
        for (Integer surveyId : account.completedSurveys) {
            completed.add(surveyId);
        }
        result.add("completed_survey_ids", completed);
        return json(result);
    }

    private Reply checkIn(Account account) {
        LocalDate today = LocalDate.now(zone);
        JsonObject result;
        if (today.equals(account.lastCheckIn)) {
            result = resultObject(1001, "Already checked in today");
        } else {
            account.lastCheckIn = today;
            account.checkIns++;
            account.bonus += intSetting("checkin_bonus", 10);
            result = resultObject(200, "Checked in");
        }
        result.addProperty("checkin_countdown", checkInCountdown(account));
        result.addProperty("checkin_count", account.checkIns);
        return json(result);
    }

    private Reply collectMilestone(Account account, int milestoneId) {
        JsonObject milestone = findById(dataBuffer.getAsJsonArray("milestones"), milestoneId);
        if (milestone == null || account.checkIns < milestone.get("checkins").getAsInt()) {
            return result(1001, "This milestone has not been reached");
        }
        if (account.collectedMilestones.contains(milestoneId)) {
            return result(1002, "This milestone has already been collected");
        }
        int min = milestone.get("points_min").getAsInt();
        int max = milestone.get("points_max").getAsInt();
        int points = credit(account, min + random.nextInt(Math.max(1, max - min + 1)));
        account.collectedMilestones.add(milestoneId);
        account.milestonesModified = System.currentTimeMillis();
        JsonObject result = resultObject(200, "Collected " + points + " points");
        result.addProperty("points", points);
        return json(result);
    }

    private Reply collectBonus(Account account) {
        JsonObject result;
        int collected = 0;
        if (account.bonus == 0) {
            result = resultObject(1001, "No bonus to collect");
        } else {
            collected = credit(account, account.bonus);
            account.bonus = 0;
            result = resultObject(200, "Collected " + collected + " bonus points");
        }
        result.addProperty("collected_bonus_points", collected);
        result.addProperty("balance", account.balance);
        result.addProperty("total_points", account.totalPoints);
        return json(result);
    }

    private Reply order(Account account, int itemId) {
        JsonObject item = findById(dataBuffer.getAsJsonArray("store_items"), itemId);
        if (item == null || (item.has("available") && !item.get("available").getAsBoolean())) {
            return result(1023, "This item is not available");
        }
        int limit = item.has("limit") ? item.get("limit").getAsInt() : 0;
        Integer redeemed = account.redeemed.get(itemId);
        if (limit > 0 && redeemed != null && redeemed >= limit) {
            return result(1024, "This item can not be redeemed again");
        }
        if (item.has("carriers") && !item.getAsJsonArray("carriers").contains(new JsonPrimitive(account.carrier))) {
            return result(1022, "The carrier can not deliver this item");
        }
        int price = item.get("price").getAsInt();
        if (price > account.balance) {
            return result(1021, "Not enough points");
        }
        account.balance -= price;
        account.redeemed.put(itemId, redeemed == null ? 1 : redeemed + 1);
        account.storeModified = System.currentTimeMillis();
        return result(200, "Redeemed " + item.get("title").getAsString());
    }

    /**
     * The available items; "limit" is what the guid may still redeem of each (the app lists only
     * items whose limit is not 0), -1 for an item without a limit.
     */
    private JsonObject storeItems(Account account) {
        JsonObject result = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonElement element : dataBuffer.getAsJsonArray("store_items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (!item.has("available") || item.get("available").getAsBoolean()) {
                int limit = item.has("limit") ? item.get("limit").getAsInt() : 0;
                Integer redeemed = account.redeemed.get(item.get("id").getAsInt());
                item.addProperty("limit", limit > 0 ? Math.max(0, limit - (redeemed == null ? 0 : redeemed)) : -1);
                items.add(item);
            }
        }
        result.add("items", items);
        return result;
    }

    private JsonObject milestones(Account account) {
        JsonArray list = new JsonArray();
        for (JsonElement element : dataBuffer.getAsJsonArray("milestones")) {
            JsonObject milestone = element.getAsJsonObject().deepCopy();
            milestone.addProperty("collected", account.collectedMilestones.contains(milestone.get("id").getAsInt()) ? 1 : 0);
            list.add(milestone);
        }
        JsonObject result = new JsonObject();
        result.add("milestones", list);
        return result;
    }

    /** Adds points up to the maximum balance and returns how many were added. */
    private int credit(Account account, int points) {
        int added = Math.max(0, Math.min(points, maxBalance() - account.balance));
        account.balance += added;
        account.totalPoints += added;
        return added;
    }

    private int maxBalance() {
        return intSetting("max_balance", 5000);
    }

    /** Seconds until the next check-in is possible: 0 before today's, else until midnight. */
    private long checkInCountdown(Account account) {
        ZonedDateTime now = ZonedDateTime.now(zone);
        if (!now.toLocalDate().equals(account.lastCheckIn)) {
            return 0;
        }
        return now.toLocalDate().plusDays(1).atStartOfDay(zone).toEpochSecond() - now.toEpochSecond();
    }

    /** Carrier id (103 China Mobile, 101 China Unicom, 102 China Telecom) by number prefix, or 0. */
    private int carrierOf(String phone) {
        for (String carrier : new String[]{"103", "101", "102"}) {
            for (String prefix : list(settings.getProperty("carrier_" + carrier + "_prefixes", ""))) {
                if (!prefix.isEmpty() && phone.startsWith(prefix)) {
                    return Integer.parseInt(carrier);
                }
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ plan matcher

    private Reply planMatcher(HttpExchange exchange, String method, String path, byte[] body) {
        if (!"POST".equals(method)) {
            return status(405);
        }
        JsonObject request = parse(new String(body, StandardCharsets.UTF_8));
        if (ServiceRequest.UPDATE_PATH.equals(path)) {
            synchronized (this) {
                String guid = stringValue(request, "guid");
                if (guid != null) {
                    account(guid).deviceInfo = request;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("latest_version_display_string", settings.getProperty("latest_version_display_string"));
            result.addProperty("install_uri", settings.getProperty("install_uri"));
            return json(result);
        }
        if (!isSignedToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return status(403);
        }
        String country = stringValue(request, "country_iso");
        if (ServiceRequest.REGIONS_PATH.equals(path)) {
            return regions(country, stringValue(request, "area_code"),
                    request.has("geo_lat") ? request.get("geo_lat").getAsDouble() : Double.NaN,
                    request.has("geo_lon") ? request.get("geo_lon").getAsDouble() : Double.NaN);
        } else if (ServiceRequest.PLANS_PATH.equals(path)) {
            String region = stringValue(request, "region");
            JsonArray ids = new JsonArray();
            for (JsonElement element : plans.getAsJsonArray("plans")) {
                JsonObject plan = element.getAsJsonObject();
                JsonArray regions = plan.getAsJsonArray("regions");
                if (plan.get("country_iso").getAsString().equalsIgnoreCase(country)
                        && (region == null || regions == null || regions.size() == 0 || regions.contains(new JsonPrimitive(region)))) {
                    ids.add(plan.get("id"));
                }
            }
            JsonObject result = new JsonObject();
            result.add("plan_ids", ids);
            return conditional(exchange.getRequestHeaders().getFirst("If-Modified-Since"), plansModified, result);
        } else if (ServiceRequest.PLAN_DETAILS_PATH.equals(path)) {
            JsonObject result = new JsonObject();
            String ids = stringValue(request, "plan_ids");
            for (String id : list(ids == null ? "" : ids)) {
                for (JsonElement element : plans.getAsJsonArray("plans")) {
                    if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                        result.add(id, element.getAsJsonObject().get("plan"));
                    }
                }
            }
            return result.size() == 0 ? status(404) : json(result);
        }
        return status(404);
    }

    /**
     * The country's regions; the default is the one listing the area code, else the nearest to
     * the position, else none.
     */
    private Reply regions(String country, String areaCode, double lat, double lon) {
        JsonArray available = new JsonArray();
        String byAreaCode = null;
        String nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (JsonElement element : plans.getAsJsonArray("regions")) {
            JsonObject region = element.getAsJsonObject();
            if (!region.get("country_iso").getAsString().equalsIgnoreCase(country)) {
                continue;
            }
            String code = region.get("code").getAsString();
            JsonObject entry = new JsonObject();
            entry.addProperty("code", code);
            entry.addProperty("name", region.get("name").getAsString());
            available.add(entry);
            if (areaCode != null && region.has("area_codes")
                    && region.getAsJsonArray("area_codes").contains(new JsonPrimitive(areaCode))) {
                byAreaCode = code;
            }
            if (!Double.isNaN(lat) && !Double.isNaN(lon) && region.has("lat")) {
                double dLat = region.get("lat").getAsDouble() - lat;
                double dLon = region.get("lon").getAsDouble() - lon;
                if (dLat * dLat + dLon * dLon < nearestDistance) {
                    nearestDistance = dLat * dLat + dLon * dLon;
                    nearest = code;
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("available_regions", available);
        result.addProperty("default_region", byAreaCode != null ? byAreaCode : nearest != null ? nearest : "");
        return json(result);
    }

    // ------------------------------------------------------------------ reports

    private Reply report(byte[] body) {
        String xml;
        Document document;
        try {
            xml = new String(readAll(new InflaterInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return reportReply(400, "ERROR", null);
        }
        Element root = document.getDocumentElement();
        NodeList ids = root.getElementsByTagName("id");
        if (!"mdmserver".equals(root.getNodeName()) || ids.getLength() == 0) {
            return reportReply(400, "ERROR", null);
        }
        Element id = (Element) ids.item(0);
        synchronized (this) {
            List<String> list = reports.get(id.getAttribute("guid"));
            if (list == null) {
                list = new ArrayList<String>();
                reports.put(id.getAttribute("guid"), list);
            }
            list.add(xml);
        }
        return reportReply(200, "OK", id.getAttribute("currentupdate"));
    }

    private static Reply reportReply(int status, String result, String currentUpdate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        String current = currentUpdate == null || currentUpdate.isEmpty() ? now : currentUpdate;
        return new Reply(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mdmserver><response status=\"" + result
                + "\" servertime=\"" + now + "\" currentupdate=\"" + current + "\"/></mdmserver>", "text/xml; charset=utf-8");
    }

    // ------------------------------------------------------------------ survey

    private Reply survey(HttpExchange exchange, String method, String action, byte[] body) {
        if (!isSignedToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return status(403);
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            if ("survey".equals(action) && "GET".equals(method)) {
                String deviceId = query.get("did");
                JsonObject survey = query.containsKey("sid")
                        ? findSurvey(Integer.parseInt(query.get("sid")))
                        : surveys.getAsJsonArray("surveys").get(0).getAsJsonObject();
                if (survey == null) {
                    return json(resultObject(404, "No such survey"));
                }
                if (deviceId != null && account(deviceId).completedSurveys.contains(survey.get("sid").getAsInt())) {
                    return json(resultObject(410, "Survey already completed"));
                }
                JsonObject result = resultObject(200, "OK");
                JsonObject byLanguage = survey.getAsJsonObject("questions");
                String language = query.get("language");
                result.add("questions", byLanguage.has(language) ? byLanguage.get(language) : byLanguage.get("default"));
                return json(result);
            } else if ("survey".equals(action) && "POST".equals(method)) {
                JsonObject answers = parse(new String(body, StandardCharsets.UTF_8));
                String deviceId = query.containsKey("did") ? query.get("did") : stringValue(answers, "did");
                int sid = intValue(answers, "sid", -1);
                if (deviceId == null || findSurvey(sid) == null || !answers.has("answers")
                        || answers.getAsJsonArray("answers").size() == 0) {
                    return json(resultObject(400, "A device, a known survey and answers are required"));
                }
                List<JsonObject> list = surveyAnswers.get(deviceId);
                if (list == null) {
                    list = new ArrayList<JsonObject>();
                    surveyAnswers.put(deviceId, list);
                }
                list.add(answers);
                // The survey counts as completed for the guid (the app's device id is its guid).
                account(deviceId).completedSurveys.add(sid);
                return json(resultObject(200, "Thank you"));
            } else if ("device_bind".equals(action) && "POST".equals(method)) {
                JsonObject binding = parse(new String(body, StandardCharsets.UTF_8));
                String deviceId = stringValue(binding, "did");
                if (deviceId == null) {
                    return json(resultObject(400, "A device id is required"));
                }
                account(deviceId).deviceInfo = binding;
                return json(resultObject(200, "Bound"));
            }
        }
        return status(404);
    }

    private JsonObject findSurvey(int sid) {
        return findById(surveys.getAsJsonArray("surveys"), sid, "sid");
    }

    // ------------------------------------------------------------------ helpers

    private Account account(String guid) {
        Account account = accounts.get(guid);
        if (account == null) {
            account = new Account();
            accounts.put(guid, account);
        }
        return account;
    }

    /** <guid>:<64 lower-case hex digits>:<non-negative nonce>, as AppUtil.buildSignedToken makes it. */
    private static boolean isSignedToken(String token) {
        return token != null && token.matches(".+:[0-9a-f]{64}:\\d+");
    }

    /** 304 when the If-Modified-Since value is not older than modified, else 200 with Last-Modified. */
    private static Reply conditional(String ifModifiedSince, long modified, JsonObject result) {
        long modifiedSeconds = modified / 1000;
        if (ifModifiedSince != null) {
            try {
                if (ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modifiedSeconds) {
                    return status(304);
                }
            } catch (RuntimeException e) {
                // Not an HTTP date: answer in full.
            }
        }
        Reply reply = json(result);
        reply.headers.put(ServiceHttpClient.lastModifiedHeader, DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochSecond(modifiedSeconds).atZone(ZoneOffset.UTC)));
        return reply;
    }

    private static JsonObject resultObject(int status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("message", message);
        return result;
    }

    private static Reply result(int status, String message) {
        return json(resultObject(status, message));
    }

    static Reply json(JsonObject body) {
        return new Reply(200, body.toString(), "application/json; charset=utf-8");
    }

    static Reply status(int status) {
        return new Reply(status, null, null);
    }

    private static JsonObject findById(JsonArray array, int id) {
        return findById(array, id, "id");
    }

    private static JsonObject findById(JsonArray array, int id, String key) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get(key).getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject parse(String text) {
        JsonElement element = JsonParser.parseString(text);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("A JSON object is expected");
        }
        return element.getAsJsonObject();
    }

    static String stringValue(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
    }

    private int intSetting(String key, int fallback) {
        String value = settings.getProperty(key);
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    private static List<String> list(String commaSeparated) {
        List<String> result = new ArrayList<String>();
        for (String part : commaSeparated.split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A data file from the class path, or else from the stubs folder below the working directory. */
    private static URL locate(String name) throws IOException {
        URL url = BackendServer.class.getResource(name);
        if (url == null) {
            File file = new File(DATA_DIR + name);
            if (!file.isFile()) {
                throw new IOException("Data file not found: " + name);
            }
            url = file.toURI().toURL();
        }
        return url;
    }

    private static byte[] load(String name) throws IOException {
        return readAll(locate(name).openStream());
    }

    private static long modified(String name) throws IOException {
        URLConnection connection = locate(name).openConnection();
        long modified = connection.getLastModified();
        connection.getInputStream().close();
        return modified > 0 ? modified : System.currentTimeMillis();
    }
}
