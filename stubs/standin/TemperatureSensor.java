// Stand-in for the branch's temperature sensor (the device behind APISensor: GET /temperature/1 on
// http://<sensor address>), bound to 127.0.0.1 because no such device is on these machines. It reports the
// reading it is given, and a "warning" status while it has none.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class TemperatureSensor {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String reading;

    private TemperatureSensor(int port, String reading) throws IOException {
        this.reading = reading;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 = any free port); reading may be null (no reading yet). */
    public static TemperatureSensor start(int port, String reading) throws IOException {
        TemperatureSensor sensor = new TemperatureSensor(port, reading);
        sensor.server.start();
        return sensor;
    }

    public void setReading(String reading) {
        this.reading = reading;
    }

    /** How many GET /temperature/1 it has answered. */
    public int requests() {
        return requests.get();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        JsonObject answer = new JsonObject();
        String current = reading;
        if (!"GET".equals(ex.getRequestMethod()) || !"/temperature/1".equals(ex.getRequestURI().getPath())) {
            code = 404;
            answer.addProperty("status", "error");
            answer.add("temperatura", null);
            answer.addProperty("message", "Ruta no encontrada");
        } else {
            requests.incrementAndGet();
            answer.addProperty("status", current == null ? "warning" : "success");
            answer.addProperty("temperatura", current);
            answer.addProperty("message", current == null
                    ? "Sin lectura: acérquese al sensor e intente de nuevo" : "Lectura correcta");
        }
        AttendanceServer.reply(ex, code, answer);
    }

    /** Args: [port, default 8090] [reading, default "36.5"]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        TemperatureSensor sensor = start(port, args.length > 1 ? args[1] : "36.5");
        System.out.println("Sensor de temperatura (stand-in): http://127.0.0.1:" + sensor.port() + "/temperature/1");
        Thread.currentThread().join();
    }
}
