// Stand-in for the Diamond home-network box that BoxLocator discovers (startOhiyo/stopOhiyo) and
// AutoSwitchAgent checks the access code of (triggerAutoSwitch). Serves on this machine only:
//   UDP 24313  "Hello!Diamond" -> "DIAD", TLV 1 box id, TLV 5 status block XOR-ed with the app's
//              key holding LED status (bit 0 power, bit 1 set once an app proved the access code),
//              box time (epoch seconds) and model
//   TCP 25656  reads the app's 20-byte SHA-1 and answers SHA-1("Hello!Diamond" + access code)
// Start: java [-Dbox.id=ID] stubs/DiamondBox.java <access code> [bind address, default 127.0.0.1]
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

public class DiamondBox {
    static final int UDP_PORT = 24313;
    static final int TCP_PORT = 25656;
    static final String HELLO = "Hello!Diamond";
    // BoxLocator XORs the status block with this key; the box must do the same.
    static final byte[] STATUS_KEY = "9681784ADFC8A822".getBytes(StandardCharsets.US_ASCII);
    static final int MODEL = 2;

    static volatile boolean sCodeProved;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/DiamondBox.java <access code> [bind address]");
            System.exit(2);
        }
        String accessCode = args[0];
        InetAddress bind = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        if (!bind.isLoopbackAddress() && !bind.isSiteLocalAddress()) {
            throw new IllegalArgumentException("serves on loopback or a test namespace only: " + bind);
        }
        byte[] idBytes = new byte[6];
        new SecureRandom().nextBytes(idBytes);
        String boxId = System.getProperty("box.id", HexFormat.of().withUpperCase().formatHex(idBytes));

        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(bind, UDP_PORT));
        ServerSocket tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(bind, TCP_PORT));
        System.out.println("DiamondBox " + boxId + " on " + bind.getHostAddress() + " udp " + UDP_PORT
                + " tcp " + TCP_PORT);

        Thread tcpThread = new Thread(() -> serveAccessCode(tcp, accessCode));
        tcpThread.setDaemon(true);
        tcpThread.start();
        serveDiscovery(udp, boxId);
    }

    static void serveDiscovery(DatagramSocket udp, String boxId) throws IOException {
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            udp.receive(in);
            String text = new String(in.getData(), in.getOffset(), in.getLength(), StandardCharsets.US_ASCII);
            if (!text.equals(HELLO)) {
                System.out.println("udp: ignored " + in.getLength() + " bytes from " + in.getSocketAddress());
                continue;
            }
            byte[] answer = discoveryAnswer(boxId);
            udp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            System.out.println("udp: answered " + in.getSocketAddress());
        }
    }

    /** "DIAD", then the box id TLV, then the status TLV. */
    static byte[] discoveryAnswer(String boxId) {
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        tlv(status, 1, number(sCodeProved ? 3 : 1, 2));
        tlv(status, 2, number(System.currentTimeMillis() / 1000, 4));
        tlv(status, 3, number(MODEL, 1));
        byte[] block = status.toByteArray();
        for (int i = 0; i < block.length; i++) {
            block[i] ^= STATUS_KEY[i % STATUS_KEY.length];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("DIAD".getBytes(StandardCharsets.US_ASCII));
        tlv(out, 1, boxId.getBytes(StandardCharsets.US_ASCII));
        tlv(out, 5, block);
        return out.toByteArray();
    }

    static void tlv(ByteArrayOutputStream out, int type, byte[] value) {
        out.writeBytes(number(type, 2));
        out.writeBytes(number(value.length, 2));
        out.writeBytes(value);
    }

    /** Big-endian, as BoxLocator reads numbers. */
    static byte[] number(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>= 8) {
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    static void serveAccessCode(ServerSocket tcp, String accessCode) {
        byte[] expected = sha1(HELLO + accessCode);
        while (true) {
            try (Socket socket = tcp.accept()) {
                socket.setSoTimeout(10000);
                byte[] digest = new byte[20];
                new DataInputStream(socket.getInputStream()).readFully(digest);
                boolean match = Arrays.equals(digest, expected);
                sCodeProved |= match;
                socket.getOutputStream().write(expected);
                socket.getOutputStream().flush();
                System.out.println("tcp: " + socket.getRemoteSocketAddress() + " access code "
                        + (match ? "matches" : "does not match"));
            } catch (IOException e) {
                System.out.println("tcp: " + e);
            }
        }
    }

    static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
