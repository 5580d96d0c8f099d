// Stands in for the dispatch central the driver app talks to: its TCP/UDP protocol (frames of key=value lines,
// DESede-encrypted as TorvaRoBkgService.encrypt2/decrypt2 do) and its web report API. Local runs only (loopback).
// Run: java stubs/central/Central.java [tcpPort udpPort httpPort]   (defaults 5500 5501 5580)
// Each stdin line "key=value;key=value" goes to the connected app(s) as one frame, with Id added. Examples:
//   tp=sv2;o=1001;s=1;m=1;r=1;a=Calle 10 # 5-20;n=Centro;c=Lleva maleta;costo=9000
//   tp=sv;o=1001;t=5;z=1;s=1;m=1;a=Calle 10 # 5-20;n=Centro;u=Ana Pérez;ph=3001234567;r=Frente al parque;c=Lleva maleta;g=Centro;st=Taxi;mt=Sedán;pago=Efectivo;dest=Aeropuerto;la=-12.0464;lo=-77.0428;pax=2
//   tp=mg;i=1;m=Hola, repórtese en la zona norte
// Reports are computed from servicios.csv beside this file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Central {
    static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    static final int ID = 25;
    static final List<Conn> conns = new CopyOnWriteArrayList<>();
    static final InetAddress LOOP = InetAddress.getLoopbackAddress();
    static final String[] DIAS = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
    static Path data = Path.of("stubs/central/servicios.csv");
    static String sm;

    static class Conn {
        Socket s;
        int id = ID;
        Conn(Socket s) { this.s = s; }
    }

    record Sv(long orden, int movil, LocalDateTime fecha, String estado, double valor, String formaPago, String nombre,
              String origen, String destino, String obs, String reserva, String pax) {}

    public static void main(String[] a) throws Exception {
        int tcp = a.length > 0 ? Integer.parseInt(a[0]) : 5500, udp = a.length > 1 ? Integer.parseInt(a[1]) : 5501,
                http = a.length > 2 ? Integer.parseInt(a[2]) : 5580;
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        if (!Files.exists(data)) data = Path.of("servicios.csv");
        sm = "tp=sm\r\np1=1\r\np2=1\r\np3=1\r\np4=1\r\np5=1\r\np6=1\r\np7=1\r\np9=1\r\np10=1\r\np11=1\r\np12=30000\r\np14=1\r\n"
                + "p19=10000\r\np20=5000\r\np21=50\r\np22=100\r\np33=5\r\np34=5\r\np35=5\r\np36=300\r\np37=5\r\np38=5\r\np52=1\r\n"
                + "api1=http://localhost:" + http + "/ReporteServicios\r\napi2=http://localhost:" + http + "/ajax/";

        HttpServer hs = HttpServer.create(new InetSocketAddress(LOOP, http), 0);
        route(hs, "/ReporteServicios", Central::reporte);
        route(hs, "/ajax/GetPendingOrdersList_Week", Central::semana);
        route(hs, "/ajax/GetPendingOrdersList", Central::dia);
        route(hs, "/ajax/GetPassengersList", Central::pasajeros);
        hs.start();

        DatagramSocket ds = new DatagramSocket(new InetSocketAddress(LOOP, udp));
        thread(() -> udp(ds));
        ServerSocket ss = new ServerSocket(tcp, 50, LOOP);
        thread(() -> { while (true) { Conn c = new Conn(ss.accept()); conns.add(c); thread(() -> read(c)); } });
        thread(() -> { while (true) { Thread.sleep(30000); for (Conn c : conns) write(c, "\u00a1\u00a1\r\n\r\n"); } });
        System.out.println("Central: tcp " + tcp + ", udp " + udp + ", http " + http + " en " + LOOP.getHostAddress() + "; datos " + data);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            StringBuilder sb = new StringBuilder();
            boolean hasId = false;
            for (String kv : line.split(";")) {
                int i = kv.indexOf('=');
                if (i <= 0) continue;
                hasId |= kv.substring(0, i).trim().equalsIgnoreCase("id");
                sb.append("\r\n").append(kv.substring(0, i).trim()).append('=').append(kv.substring(i + 1).trim());
            }
            if (sb.length() == 0) continue;
            if (conns.isEmpty()) System.out.println("(no hay app conectada)");
            for (Conn c : conns) send(c, hasId ? sb.substring(2) : "Id=" + c.id + sb);
        }
    }

    interface Task { void run() throws Exception; }

    static void thread(Task t) {
        new Thread(() -> { try { t.run(); } catch (Exception e) { System.out.println("error: " + e); } }).start();
    }

    // ---- protocol ----
    static Cipher cipher(int mode) throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8));
        byte[] k3 = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, k3, 16, 8); // two-key 3DES: K1|K2|K1
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k3, "DESede"));
        return c;
    }

    static String b64(byte[] b) { // android.util.Base64.DEFAULT: lines of 76, ending in \n
        return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(b) + "\n";
    }

    static String encrypt(String s) throws Exception {
        return b64(cipher(Cipher.ENCRYPT_MODE).doFinal(b64(s.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String s) {
        if (s.contains("tp=")) return s; // the app sends plain text when bEncryptCommunications is off
        try {
            String d = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(s.trim())), StandardCharsets.UTF_8);
            try { return new String(Base64.getMimeDecoder().decode(d), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return d; }
        } catch (Exception e) { return s; }
    }

    static Map<String, String> fields(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String l : text.split("\n")) {
            int i = l.indexOf('=');
            if (i > 0) m.putIfAbsent(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
        }
        return m;
    }

    static String show(String text) { return String.join("; ", text.trim().split("\r?\n")); }

    static void write(Conn c, String raw) {
        try { synchronized (c) { c.s.getOutputStream().write(raw.getBytes(StandardCharsets.UTF_8)); } }
        catch (IOException e) { conns.remove(c); }
    }

    static void send(Conn c, String plain) throws Exception {
        System.out.println(">> tcp: " + show(plain));
        write(c, encrypt(plain) + "\r\n\r\n");
    }

    static void read(Conn c) throws Exception {
        System.out.println("app conectada: " + c.s.getRemoteSocketAddress());
        Reader r = new InputStreamReader(c.s.getInputStream(), StandardCharsets.UTF_8);
        StringBuilder buf = new StringBuilder();
        char[] cb = new char[4096];
        for (int n; (n = r.read(cb)) > 0; ) {
            buf.append(cb, 0, n);
            for (int i; (i = buf.indexOf("\r\n\r\n")) >= 0; ) {
                String frame = buf.substring(0, i);
                buf.delete(0, i + 4);
                if (!frame.isBlank()) frame(c, frame);
            }
        }
        conns.remove(c);
        System.out.println("app desconectada");
    }

    static void frame(Conn c, String frame) throws Exception {
        String text = decrypt(frame);
        System.out.println("<< tcp: " + show(text));
        Map<String, String> f = fields(text);
        String tp = f.getOrDefault("tp", "");
        int id = num(f.get("id"));
        if (tp.equalsIgnoreCase("imei")) {
            c.id = ID;
            send(c, "Id=" + ID + "\r\n" + sm);
        } else if (id > 0) c.id = id;
        if (tp.equalsIgnoreCase("sa")) send(c, "Id=" + c.id + "\r\ntp=cf\r\no=" + f.get("o"));
        if (num(f.get("ack")) > 0) send(c, "Id=" + c.id + "\r\ntp=ack\r\ni=" + f.get("ack"));
    }

    static void udp(DatagramSocket ds) throws Exception {
        byte[] b = new byte[4096];
        while (true) {
            DatagramPacket p = new DatagramPacket(b, b.length);
            ds.receive(p);
            String text = decrypt(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim());
            System.out.println("<< udp: " + show(text));
            Map<String, String> f = fields(text);
            if (!f.getOrDefault("tp", "").equalsIgnoreCase("sa")) continue;
            String reply = "Id=" + (num(f.get("id")) > 0 ? f.get("id") : ID) + "\r\ntp=cf\r\no=" + f.get("o");
            System.out.println(">> udp: " + show(reply));
            byte[] r = encrypt(reply).getBytes(StandardCharsets.UTF_8);
            ds.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
        }
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    // ---- web API ----
    static void route(HttpServer hs, String path, Function<Map<String, String>, String> f) {
        hs.createContext(path, ex -> {
            byte[] out;
            try {
                Map<String, String> p = params(ex);
                System.out.println("<< http: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + p);
                out = f.apply(p).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, out.length);
            } catch (Exception e) {
                out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(400, out.length);
            }
            ex.getResponseBody().write(out);
            ex.close();
        });
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        String q = Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&"
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static List<Sv> load(Map<String, String> p) {
        try {
            List<Sv> l = new ArrayList<>();
            LocalDate hoy = LocalDate.now();
            int movil = num(p.get("idMovil"));
            for (String s : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] c = s.split(";", -1);
                if (s.startsWith("#") || c.length < 13 || num(c[1]) != movil || num(c[0]) == 0) continue;
                l.add(new Sv(Long.parseLong(c[0]), movil, hoy.minusDays(num(c[2])).atTime(LocalTime.parse(c[3])), c[4],
                        Double.parseDouble(c[5]), c[6], c[7], c[8], c[9], c[10], c[11], c[12]));
            }
            return l;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static boolean fin(Sv s) { return s.estado().equalsIgnoreCase("Finalizado"); }

    // POST idMovil, fechaHoraInicial, fechaHoraFinal (yyyy-MM-dd'T'HH:mm:ss.SSSZ) -> [{"Estado","Total"}]
    static String reporte(Map<String, String> p) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        ZoneId z = ZoneId.systemDefault();
        LocalDateTime ini = OffsetDateTime.parse(p.get("fechaHoraInicial"), f).atZoneSameInstant(z).toLocalDateTime();
        LocalDateTime fin = OffsetDateTime.parse(p.get("fechaHoraFinal"), f).atZoneSameInstant(z).toLocalDateTime();
        Map<String, Integer> n = new LinkedHashMap<>();
        for (Sv s : load(p))
            if (!s.fecha().isBefore(ini) && !s.fecha().isAfter(fin)) n.merge(s.estado(), 1, Integer::sum);
        List<String> l = new ArrayList<>();
        n.forEach((e, t) -> l.add(obj("Estado", e, "Total", t)));
        return "[" + String.join(",", l) + "]";
    }

    // GET idMovil, cedula, fecha=yyyy-MM-dd -> Monday..Sunday of that week: [{"day","dayName","servicios","total"}]
    static String semana(Map<String, String> p) {
        LocalDate lunes = LocalDate.parse(p.get("fecha")).with(DayOfWeek.MONDAY);
        List<Sv> sv = load(p);
        List<String> l = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            int n = 0;
            double t = 0;
            for (Sv s : sv)
                if (fin(s) && s.fecha().toLocalDate().equals(lunes.plusDays(d))) { n++; t += s.valor(); }
            l.add(obj("day", d + 1, "dayName", DIAS[d], "servicios", n, "total", t));
        }
        return "[" + String.join(",", l) + "]";
    }

    // GET idMovil, fechaInicial=yyyy-MM-dd -> the day's finished orders
    static String dia(Map<String, String> p) {
        LocalDate d = LocalDate.parse(p.get("fechaInicial"));
        List<String> l = new ArrayList<>();
        for (Sv s : load(p))
            if (fin(s) && s.fecha().toLocalDate().equals(d))
                l.add(obj("idOrder", s.orden(), "nombre", s.nombre(), "direccion", s.origen(), "observacion", s.obs(),
                        "destino", s.destino(), "reserva", s.reserva(), "costo", fmt(s.valor()), "formaPago", s.formaPago(),
                        "finishTarifa", s.valor()));
        return "[" + String.join(",", l) + "]";
    }

    // GET idMovil, idOrden -> [{"id","nombre","direccion","observacion"}]
    static String pasajeros(Map<String, String> p) {
        List<String> l = new ArrayList<>();
        for (Sv s : load(p))
            if (String.valueOf(s.orden()).equals(p.get("idOrden")) && !s.pax().isEmpty()) {
                String[] px = s.pax().split("\\|");
                for (int i = 0; i < px.length; i++) {
                    String[] c = (px[i] + "::").split(":", -1);
                    l.add(obj("id", i + 1, "nombre", c[0], "direccion", c[1], "observacion", c[2]));
                }
            }
        return "[" + String.join(",", l) + "]";
    }

    static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v); }

    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":");
            if (v instanceof Double dv) sb.append(fmt(dv));
            else if (v instanceof Number) sb.append(v);
            else sb.append('"').append(v.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }
}
