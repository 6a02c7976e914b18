// Stand-in for the app's servers, for the tests and the start: the proxy http://wtapi.example/api.php (type 1 the
// ipfind key, 2 a Dark Sky forecast, 4 the Google geocoder, 5 the forecast of one day), https://ipfind.co/me and
// http://linkapp.example/moreapp.php. It runs on 127.0.0.1 as the JVM's http and https proxy, so no URL of the app
// changes: http requests come with absolute URLs, https ones through CONNECT, and TLS ends here with a certificate
// made at start by keytool. Every answer is worked out from the request: forecasts ("us" units) from latitude,
// longitude and time; places from stubs/server/places.txt; the more-apps list from stubs/server/moreapps.txt.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer implements AutoCloseable {
    private static final String KEY = "standin-ipfind-key";
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private final List<String[]> places = new ArrayList<>(); // name, region, country, code, lat, lng, zone
    private String[] here;
    private final List<String> apps = lines("moreapps.txt");
    private final SSLContext tls;
    private final ServerSocket server;
    private final Thread acceptor;
    private final String[] savedProperties = new String[4];
    private final SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** Starts the stand-in and points the JVM's proxies and https trust at it; close() puts them back. */
    public static StandInServer start() throws Exception {
        StandInServer standIn = new StandInServer();
        for (int i = 0; i < PROXY.length; i++) {
            standIn.savedProperties[i] = System.getProperty(PROXY[i]);
            System.setProperty(PROXY[i], i % 2 == 0 ? "127.0.0.1" : String.valueOf(standIn.server.getLocalPort()));
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.tls.getSocketFactory());
        return standIn;
    }

    @Override
    public void close() throws IOException, InterruptedException {
        for (int i = 0; i < PROXY.length; i++) {
            if (savedProperties[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], savedProperties[i]);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        server.close();
        acceptor.join(); // the port listens until the blocked accept() wakes; an accept completed before that is served
    }

    private StandInServer() throws Exception {
        for (String line : lines("places.txt")) {
            String[] place = line.replace("*", "").split("\\|");
            places.add(place);
            if (line.startsWith("*")) here = place;
        }
        File store = File.createTempFile("standin", ".p12");
        store.delete(); // keytool refuses to write into an existing empty file
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=standin",
                "-ext", "SAN=dns:ipfind.co", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        for (int b; (b = keytool.getInputStream().read()) != -1; ) log.write(b);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + log);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys); // the certificate of a key entry counts as a trust anchor
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start(); // daemon, like its parent
                } catch (IOException closed) {
                    return;
                }
            }
        }, "stand-in-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/server", file), StandardCharsets.UTF_8));
        lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
        return lines;
    }

    private void serve(Socket raw) {
        try (Socket socket = raw) {
            Socket io = socket;
            String[] line = readHead(socket.getInputStream()); // method, target, version
            String url = line[1];
            if (line[0].equals("CONNECT")) { // the client speaks TLS next, then sends origin-form requests
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                String host = url.substring(0, url.lastIndexOf(':'));
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                io = ssl;
                url = "https://" + (url.endsWith(":443") ? host : url) + readHead(ssl.getInputStream())[1];
            }
            String[] answer;
            try {
                answer = answer(url);
            } catch (Exception badRequest) {
                answer = null;
            }
            if (answer == null) answer = new String[] {"404 Not Found", ""};
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            OutputStream out = io.getOutputStream();
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            io.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Reads the request line and headers (skipping any body); returns the request line's parts. */
    private static String[] readHead(InputStream in) throws IOException {
        String requestLine = readLine(in);
        long bodyLength = 0;
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) bodyLength = Long.parseLong(header.substring(15).trim());
        }
        while (bodyLength-- > 0) in.read();
        return requestLine.split(" ");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) throw new IOException("connection closed mid-request");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    /** Status line and body for a URL, or null (404). */
    private String[] answer(String url) throws Exception {
        if (url.startsWith("http://wtapi.example/api.php?")) {
            String plain = URLDecoder.decode(arg(url, "param"), "UTF-8");
            String request = plain.substring(plain.indexOf("&request=") + 9); // runs to the end: type 4 has its own &key=
            switch (arg(plain, "type")) {
                case "1":
                    return ok(KEY);
                case "2":
                case "5":
                    // Only the path after the last slash is read, as lat,lng or lat,lng,time; the
                    // Dark Sky key before it is never checked, where Dark Sky refuses a request
                    // without a valid key.
                    String[] at = request.substring(request.lastIndexOf('/') + 1).split(",");
                    return ok(forecast(Double.parseDouble(at[0]), Double.parseDouble(at[1]), at.length > 2 ? Long.parseLong(at[2]) : -1));
                case "4":
                    return ok(geocode(request));
            }
        } else if (url.startsWith("https://ipfind.co/me")) {
            // The same starred line of places.txt answers every caller, where ipfind.co locates
            // the caller's IP address; only the key is checked.
            if (!KEY.equals(arg(url, "auth"))) return new String[] {"401 Unauthorized", "{\"error\":\"Invalid or missing auth key\"}"};
            // the server listens on 127.0.0.1 only, so every caller is this machine
            return ok(json(map("country", here[2], "country_code", here[3], "city", here[0],
                    "latitude", Double.parseDouble(here[4]), "longitude", Double.parseDouble(here[5]))));
        } else if (url.startsWith("http://linkapp.example/moreapp.php?")) {
            List<String> others = new ArrayList<>(apps);
            others.remove(arg(url, "app_id"));
            return ok(json(map("moreapp", String.join(",", others))));
        }
        return null;
    }

    private static String[] ok(String body) {
        return new String[] {"200 OK", body};
    }

    private static String arg(String query, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(query);
        return m.find() ? m.group(1) : null;
    }

    /** Google geocoder answer: latlng gives the nearest place, address the places whose name holds the text. */
    private String geocode(String request) throws Exception {
        List<Object> results = new ArrayList<>();
        String latlng = arg(request, "latlng");
        if (latlng != null) {
            String[] at = latlng.split(",");
            // Reverse geocoding gives at most one result, the nearest listed place within 1000
            // degrees, where Google's geocoder lists several addresses from street level up to
            // country; the request's key is not checked here, though Google's service requires
            // one.
            results.add(result(nearest(Double.parseDouble(at[0]), Double.parseDouble(at[1]), 1000)));
        } else {
            String text = URLDecoder.decode(arg(request, "address"), "UTF-8").trim().toLowerCase(Locale.ROOT);
            for (String[] place : places) {
                // An address matches only listed places whose name contains the text, ignoring
                // case, where Google's geocoder parses free-form addresses; an empty text matches
                // nothing and gives ZERO_RESULTS.
                if (!text.isEmpty() && place[0].toLowerCase(Locale.ROOT).contains(text)) results.add(result(place));
            }
        }
        return json(map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    private static Map<String, Object> result(String[] place) {
        // Each result has exactly three components (locality, first-level area, country) and no
        // place_id or result-level types, both of which Google's results carry.
        List<Object> components = Arrays.<Object>asList(
                map("long_name", place[0], "short_name", place[0], "types", Arrays.asList("locality", "political")),
                map("long_name", place[1], "short_name", place[1], "types", Arrays.asList("administrative_area_level_1", "political")),
                map("long_name", place[2], "short_name", place[3], "types", Arrays.asList("country", "political")));
        return map("address_components", components,
                "formatted_address", (place[0].equals(place[1]) ? place[0] : place[0] + ", " + place[1]) + ", " + place[2],
                "geometry", map("location", map("lat", Double.parseDouble(place[4]), "lng", Double.parseDouble(place[5]))));
    }

    /** The place nearest to lat,lng if it lies within the given degrees, else null. */
    private String[] nearest(double lat, double lng, double within) {
        String[] best = null;
        double bestDistance = within * within;
        for (String[] place : places) {
            double north = lat - Double.parseDouble(place[4]);
            double east = (lng - Double.parseDouble(place[5])) * Math.cos(Math.toRadians(lat));
            if (north * north + east * east < bestDistance) {
                bestDistance = north * north + east * east;
                best = place;
            }
        }
        return best;
    }

    /** Dark Sky forecast: now (time -1) with 48 hours and 8 days, or the day of time with its 24 hours. */
    private String forecast(double lat, double lng, long time) {
        long now = time < 0 ? System.currentTimeMillis() / 1000 : time;
        String[] near = nearest(lat, lng, 5);
        long zoneHours = Math.round(lng / 15);
        TimeZone zone = TimeZone.getTimeZone(near != null ? near[6]
                : zoneHours == 0 ? "Etc/GMT" : "Etc/GMT" + (zoneHours > 0 ? "-" : "+") + Math.abs(zoneHours));
        Calendar midnight = Calendar.getInstance(zone);
        midnight.setTimeInMillis(now * 1000);
        for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) midnight.set(field, 0);
        List<Object> hours = new ArrayList<>();
        long first = time < 0 ? now - now % 3600 : midnight.getTimeInMillis() / 1000;
        for (int i = 0; i < (time < 0 ? 48 : 24); i++) hours.add(hour(lat, lng, first + i * 3600L));
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < (time < 0 ? 8 : 1); i++) {
            days.add(day(lat, lng, midnight.getTimeInMillis() / 1000, zone));
            midnight.add(Calendar.DATE, 1);
        }
        // Unlike Dark Sky, the answer has no minutely block or flags, and its timezone is that of
        // the nearest listed place within 5 degrees, else a whole-hour Etc/GMT zone from
        // longitude.
        return json(map("latitude", lat, "longitude", lng, "timezone", zone.getID(), "offset", zone.getOffset(now * 1000) / 3600000.0,
                "currently", hour(lat, lng, now), "hourly", map("data", hours), "daily", map("data", days)));
    }

    /** One day from the 24 hours after its local midnight, with the sun and moon of its noon. */
    private static Map<String, Object> day(double lat, double lng, long start, TimeZone zone) {
        Map<String, Object> day = hour(lat, lng, start + 12 * 3600);
        double min = 999, max = -999, apparentMax = -999, intensity = 0, probability = 0, uv = 0;
        for (int i = 0; i < 24; i++) {
            Map<String, Object> hour = hour(lat, lng, start + i * 3600L);
            double temperature = (Double) hour.get("temperature");
            min = Math.min(min, temperature);
            max = Math.max(max, temperature);
            apparentMax = Math.max(apparentMax, (Double) hour.get("apparentTemperature"));
            intensity += (Double) hour.get("precipIntensity") / 24;
            uv = Math.max(uv, (Integer) hour.get("uvIndex"));
            if ((Double) hour.get("precipProbability") > probability) {
                probability = (Double) hour.get("precipProbability");
                day.put("precipType", hour.get("precipType"));
            }
        }
        // Sunrise and sunset are rough: solar noon comes from longitude at 240 seconds per degree
        // and a sine-of-year declination, with no equation of time or refraction, so they can
        // differ from Dark Sky's by minutes; the clamp makes polar day 24 hours of daylight and
        // polar night none.
        long noon = start + 12 * 3600 + zone.getOffset(start * 1000 + 12 * 3600000L) / 1000 - Math.round(lng * 240);
        double tilt = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (noon / 86400.0 % 365.2422 - 79) / 365.2422);
        double cosHalfDay = Math.max(-1, Math.min(1, -Math.tan(Math.toRadians(lat)) * Math.tan(tilt)));
        long halfDay = Math.round(Math.acos(cosHalfDay) / Math.PI * 43200);
        day.put("time", start);
        day.remove("temperature");
        day.remove("apparentTemperature");
        day.put("sunriseTime", noon - halfDay);
        day.put("sunsetTime", noon + halfDay);
        day.put("moonPhase", round((noon - 947182440) / 86400.0 / 29.530588853 % 1, 2));
        day.put("precipIntensity", round(intensity, 4));
        day.put("precipProbability", probability);
        day.put("temperatureMin", min);
        day.put("temperatureMax", max);
        day.put("apparentTemperatureMax", apparentMax);
        day.put("uvIndex", (int) uv);
        sky(day, false);
        return day;
    }

    /**
     * The weather at lat,lng at time t: a mean by latitude, a season and a day's course from the sun, and
     * pseudo-random weather seeded from the place and the day (smooth from day to day) and the hour.
     */
    private static Map<String, Object> hour(double lat, double lng, long t) {
        double solarDays = t / 86400.0 + lng / 360;
        double solarHour = (solarDays - Math.floor(solarDays)) * 24;
        double yearAngle = 2 * Math.PI * (t / 86400.0 % 365.2422 - 79) / 365.2422;
        double tilt = Math.toRadians(23.44) * Math.sin(yearAngle);
        double latitude = Math.toRadians(lat);
        double sunHeight = Math.sin(latitude) * Math.sin(tilt)
                + Math.cos(latitude) * Math.cos(tilt) * Math.cos(Math.toRadians((solarHour - 12) * 15));
        double[] w = new double[8]; // weather of the day
        for (int i = 0; i < w.length; i++) {
            long d = (long) Math.floor(solarDays);
            double x = solarDays - d;
            w[i] = random(lat, lng, d, i) * (1 - x) + random(lat, lng, d + 1, i) * x;
        }
        long slot = Math.floorDiv(t, 3600);
        double cloud = clamp(1.3 * w[0] - 0.2 + 0.2 * (random(lat, lng, slot, 10) - 0.5));
        double probability = round(clamp((cloud - 0.6) * 2.5), 2);
        double humidity = clamp(0.3 + 0.55 * cloud + 0.15 * random(lat, lng, slot, 11));
        double celsius = 27 - 0.5 * Math.max(0, Math.abs(lat) - 15) + 0.25 * lat * Math.sin(yearAngle - 0.5)
                + 4 * (1 - 0.5 * cloud) * Math.cos(2 * Math.PI * (solarHour - 15) / 24) + 6 * (w[1] - 0.5);
        double fahrenheit = celsius * 9 / 5 + 32;
        double wind = 2 + 16 * w[2] * w[2] + 4 * random(lat, lng, slot, 12);
        Map<String, Object> hour = map("time", t, "summary", "", "icon", "",
                "precipIntensity", round(probability * 0.12 * random(lat, lng, slot, 13), 4), "precipProbability", probability);
        if (probability > 0) hour.put("precipType", celsius < 0 ? "snow" : celsius < 2 ? "sleet" : "rain");
        hour.putAll(map("temperature", round(fahrenheit, 2),
                "apparentTemperature", round(fahrenheit - (fahrenheit < 50 ? 0.7 * wind : 0) + (fahrenheit > 80 ? 15 * (humidity - 0.4) : 0), 2),
                "dewPoint", round(fahrenheit - 36 * (1 - humidity), 2), "humidity", round(humidity, 2),
                "pressure", round(1030 - 30 * w[0] + 4 * (random(lat, lng, slot, 14) - 0.5), 2),
                "windSpeed", round(wind, 2), "windBearing", (int) (360 * w[3] + 40 * random(lat, lng, slot, 15)) % 360,
                "cloudCover", round(cloud, 2), "uvIndex", (int) Math.round(Math.max(0, sunHeight) * 11 * (1 - 0.6 * cloud)),
                "ozone", round(260 + 80 * w[4], 1)));
        sky(hour, sunHeight <= 0);
        return hour;
    }

    /** Icon and summary from the figures. */
    private static void sky(Map<String, Object> weather, boolean night) {
        double cloud = (Double) weather.get("cloudCover");
        double humidity = (Double) weather.get("humidity");
        String icon = (Double) weather.get("precipProbability") >= 0.5 ? (String) weather.get("precipType")
                : (Double) weather.get("windSpeed") > 20 ? "wind"
                : humidity > 0.8 && cloud < 0.7 ? "fog"
                : cloud > 0.8 ? "cloudy"
                : (cloud > 0.4 ? "partly-cloudy-" : "clear-") + (night ? "night" : "day");
        // Summaries are the short icon names, such as Partly Cloudy, also for days, where Dark
        // Sky's daily summaries are full sentences.
        String summary = icon.startsWith("clear") ? "Clear" : icon.startsWith("partly") ? "Partly Cloudy"
                : icon.equals("cloudy") ? "Overcast" : icon.equals("wind") ? "Windy" : icon.equals("fog") ? "Foggy"
                : Character.toUpperCase(icon.charAt(0)) + icon.substring(1);
        boolean humid = humidity > 0.75 && (Double) weather.getOrDefault("temperature", weather.get("temperatureMax")) > 75;
        weather.put("icon", icon);
        weather.put("summary", humid ? "Humid and " + summary : summary);
    }

    private static double random(double lat, double lng, long slot, int salt) {
        return new SplittableRandom(Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lng) * 961 + slot * 29791 + salt).nextDouble();
    }

    private static double clamp(double x) {
        return Math.max(0, Math.min(1, x));
    }

    private static double round(double x, int places) {
        double scale = Math.pow(10, places);
        return Math.round(x * scale) / scale;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.length() == 0 ? "{}" : out.append('}').toString();
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) out.append(out.length() == 0 ? "[" : ",").append(json(item));
            return out.length() == 0 ? "[]" : out.append(']').toString();
        }
        if (value instanceof String) return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        return String.valueOf(value);
    }
}
