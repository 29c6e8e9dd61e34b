/*
 * Stands in for the shared-plan part of the app's own backend, which cannot be had: groups that
 * share one plan, joined with a PIN the server makes, their member devices (id, secret, display
 * name, quota, owner flag) and the usage each device reports. Dispatched by BackendServer for paths
 * below /sharedplan/ (JSON in and out):
 *   POST groups                      create; the caller becomes the owner       -> group + secret
 *   GET  groups?pin=P                find a group by its PIN (404 unknown, 410 expired)
 *   POST groups/<id>/join            {pin, device_id, device_name}              -> group + secret
 *   GET  groups/<id>?start=&end=     group with each device's usage in the range (member)
 *   POST groups/<id>/update          plan, quota type, device quotas (owner)
 *   POST groups/<id>/remove          {device_id}: the owner removes a member, a member leaves;
 *                                    the owner leaving deletes the group
 *   POST groups/<id>/pin             a new PIN (owner)
 *   POST groups/<id>/stats           {start, end, usage}: the caller's usage since start (member)
 * Members authenticate with the headers X-Device-Id and X-Device-Secret. State is in memory.
 */
package com.velnovel.android.da.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SharedPlanServer {

    static final String PREFIX = "/sharedplan/";

    /** PINs are easy to read out: no 0/O, 1/I. */
    private static final String PIN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PIN_LENGTH = 6;
    private static final long PIN_LIFETIME_MS = 7L * 24 * 60 * 60 * 1000;

    private static final class Member {
        String deviceId;
        String secret;
        String name;
        long quota;
        boolean owner;
        /** Reported usage, each {start, end, usage}, oldest first. */
        final List<long[]> reports = new ArrayList<long[]>();
    }

    private static final class Group {
        String id;
        String pin;
        long pinExpiry;
        String quotaType = "Absolute";
        JsonObject plan = new JsonObject();
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private int nextId = 1;

    /** The group holding the PIN as the server shows it to its members, or null. */
    public synchronized JsonObject findByPin(String pin) {
        Group group = byPin(pin);
        return group == null ? null : view(group, 0, Long.MAX_VALUE);
    }

    synchronized BackendServer.Reply serve(HttpExchange exchange, String method, String path, byte[] body) {
        Map<String, String> query = BackendServer.query(exchange.getRequestURI().getRawQuery());
        JsonObject request = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String caller = exchange.getRequestHeaders().getFirst("X-Device-Id");
        String secret = exchange.getRequestHeaders().getFirst("X-Device-Secret");

        String[] parts = path.split("/");
        if (!"groups".equals(parts[0])) {
            return BackendServer.status(404);
        }
        if (parts.length == 1) {
            if ("POST".equals(method)) {
                return create(request);
            }
            Group group = byPin(query.get("pin"));
            if (group == null) {
                return BackendServer.status(404);
            }
            return group.pinExpiry < System.currentTimeMillis() ? BackendServer.status(410)
                    : BackendServer.json(view(group, 0, Long.MAX_VALUE));
        }

        Group group = groups.get(parts[1]);
        if (group == null) {
            return BackendServer.status(404);
        }
        String action = parts.length > 2 ? parts[2] : "";
        if ("join".equals(action)) {
            return join(group, request);
        }
        Member member = caller == null ? null : group.members.get(caller);
        if (member == null || !member.secret.equals(secret)) {
            return BackendServer.status(403);
        }
        if (action.isEmpty() && "GET".equals(method)) {
            return BackendServer.json(view(group, longValue(query.get("start"), 0), longValue(query.get("end"), Long.MAX_VALUE)));
        }
        if (!"POST".equals(method)) {
            return BackendServer.status(405);
        }
        if ("stats".equals(action)) {
            member.reports.add(new long[] {request.get("start").getAsLong(), request.get("end").getAsLong(),
                    request.get("usage").getAsLong()});
            return BackendServer.json(view(group, request.get("start").getAsLong(), request.get("end").getAsLong()));
        }
        if ("remove".equals(action)) {
            String target = request.get("device_id").getAsString();
            if (!member.owner && !target.equals(member.deviceId)) {
                return BackendServer.status(403);
            }
            if (!group.members.containsKey(target)) {
                return BackendServer.status(404);
            }
            if (group.members.get(target).owner) {
                groups.remove(group.id);
                return BackendServer.json(new JsonObject());
            }
            group.members.remove(target);
            return BackendServer.json(view(group, 0, Long.MAX_VALUE));
        }
        if (!member.owner) {
            return BackendServer.status(403);
        }
        if ("pin".equals(action)) {
            newPin(group);
            return BackendServer.json(view(group, 0, Long.MAX_VALUE));
        }
        if ("update".equals(action)) {
            update(group, request);
            return BackendServer.json(view(group, 0, Long.MAX_VALUE));
        }
        return BackendServer.status(404);
    }

    private BackendServer.Reply create(JsonObject request) {
        Group group = new Group();
        group.id = String.valueOf(nextId++);
        newPin(group);
        groups.put(group.id, group);
        update(group, request);
        Member owner = addMember(group, request);
        owner.owner = true;
        JsonObject view = view(group, 0, Long.MAX_VALUE);
        view.addProperty("device_secret", owner.secret);
        return BackendServer.json(view);
    }

    private BackendServer.Reply join(Group group, JsonObject request) {
        if (!group.pin.equals(BackendServer.stringValue(request, "pin"))) {
            return BackendServer.status(404);
        }
        if (group.pinExpiry < System.currentTimeMillis()) {
            return BackendServer.status(410);
        }
        Member member = group.members.get(BackendServer.stringValue(request, "device_id"));
        if (member == null) {
            member = addMember(group, request);
        } else {
            member.name = BackendServer.stringValue(request, "device_name");
        }
        JsonObject view = view(group, 0, Long.MAX_VALUE);
        view.addProperty("device_secret", member.secret);
        return BackendServer.json(view);
    }

    private Member addMember(Group group, JsonObject request) {
        Member member = new Member();
        member.deviceId = BackendServer.stringValue(request, "device_id");
        member.name = BackendServer.stringValue(request, "device_name");
        if (member.deviceId == null || member.deviceId.isEmpty() || member.name == null) {
            throw new IllegalArgumentException("device_id and device_name are required");
        }
        member.secret = new BigInteger(128, random).toString(16);
        group.members.put(member.deviceId, member);
        return member;
    }

    private static void update(Group group, JsonObject request) {
        if (request.has("quota_type")) {
            group.quotaType = request.get("quota_type").getAsString();
        }
        if (request.has("plan")) {
            group.plan = request.getAsJsonObject("plan");
        }
        if (request.has("devices")) {
            for (JsonElement element : request.getAsJsonArray("devices")) {
                JsonObject device = element.getAsJsonObject();
                Member member = group.members.get(BackendServer.stringValue(device, "device_id"));
                if (member != null) {
                    member.quota = device.get("quota").getAsLong();
                }
            }
        }
    }

    private void newPin(Group group) {
        String pin;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < PIN_LENGTH; i++) {
                builder.append(PIN_CHARS.charAt(random.nextInt(PIN_CHARS.length())));
            }
            pin = builder.toString();
        } while (byPin(pin) != null);
        group.pin = pin;
        group.pinExpiry = System.currentTimeMillis() + PIN_LIFETIME_MS;
    }

    private Group byPin(String pin) {
        for (Group group : groups.values()) {
            if (group.pin.equalsIgnoreCase(pin == null ? "" : pin.trim())) {
                return group;
            }
        }
        return null;
    }

    /** The group without secrets; each device's usage is its last report that starts in the range. */
    private static JsonObject view(Group group, long start, long end) {
        JsonObject view = new JsonObject();
        view.addProperty("group_id", group.id);
        view.addProperty("pin", group.pin);
        view.addProperty("pin_expiry", group.pinExpiry);
        view.addProperty("quota_type", group.quotaType);
        view.add("plan", group.plan);
        JsonArray devices = new JsonArray();
        long total = 0;
        for (Member member : group.members.values()) {
            long usage = 0;
            for (long[] report : member.reports) {
                if (report[0] >= start && report[0] < end) {
                    usage = report[2];
                }
            }
            total += usage;
            JsonObject device = new JsonObject();
            device.addProperty("device_id", member.deviceId);
            device.addProperty("device_name", member.name);
            device.addProperty("quota", member.quota);
            device.addProperty("owner", member.owner);
            device.addProperty("usage", usage);
            devices.add(device);
        }
        view.add("devices", devices);
        view.addProperty("usage", total);
        return view;
    }

    private static long longValue(String text, long fallback) {
        return text == null || text.isEmpty() ? fallback : Long.parseLong(text);
    }
}
