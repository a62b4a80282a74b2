// Stand-in for a Sentinel sensor on its own WiFi access point (a device, not rebuilt). It binds
// 127.0.0.2:50001, so it never shares the app's wildcard ports 54521 and 50001, and once a second
// sends the status message it is given to the app at 127.0.0.1:54521. "ScanAp=1&" received on
// 50001 is answered, on the next second and in the status's place, with the access-point records
// it is given; every other command it receives is printed.
//
//   java stubs/sensor/SentinelSensor.java STATUS RECORDS
//
// STATUS and RECORDS are the texts themselves, or @FILE to read one from a file.
package sensor;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SentinelSensor implements Runnable, Closeable {
    public static final String ADDRESS = "127.0.0.2";

    private final String status;
    private final String records;
    private final PrintStream out;
    private final DatagramSocket socket;
    private final InetSocketAddress app = new InetSocketAddress(InetAddress.getLoopbackAddress(), 54521);

    public SentinelSensor(String status, String records, PrintStream out) throws IOException {
        this.status = status;
        this.records = records;
        this.out = out;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), 50001));
    }

    /** Sends the status every second and listens in between, until closed. */
    @Override
    public void run() {
        boolean scanRequested = false;
        byte[] buffer = new byte[2048];
        try {
            while (!socket.isClosed()) {
                // While it scans for access points, its reply takes the place of the status.
                send(scanRequested ? records : status);
                scanRequested = false;
                long next = System.currentTimeMillis() + 1000;
                for (long wait; (wait = next - System.currentTimeMillis()) > 0; ) {
                    socket.setSoTimeout((int) wait);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    String command = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                    if (command.equals("ScanAp=1&")) {
                        scanRequested = true;
                    } else {
                        out.println(command);
                    }
                }
            }
        } catch (IOException e) {
            if (!socket.isClosed()) {
                e.printStackTrace(out);
            }
        }
    }

    private void send(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(bytes, bytes.length, app));
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/sensor/SentinelSensor.java STATUS|@FILE RECORDS|@FILE");
            System.exit(2);
        }
        new SentinelSensor(read(args[0]), read(args[1]), System.out).run();
    }

    private static String read(String arg) throws IOException {
        return arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), StandardCharsets.US_ASCII).trim() : arg;
    }
}
