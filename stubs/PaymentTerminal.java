// Stand-in for the card-payment terminal (a device these machines lack), not the real terminal's software.
// It speaks the frames of ../shared/terminal-frames.md: on TCP 127.0.0.1:2000, or on one end of a socat pty pair.
// Run: java stubs/PaymentTerminal.java [--serial PATH] [--limit AMOUNT] [--cancel]
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PaymentTerminal {

    static final String FS = "\034", GS = "\035", TID = "1234567812345678", MID = "000000654321";
    static final String[] SCHEMES = {"P1", "MC", "VC", "DM", "AX", "UP", "GN", "DC"};
    static long limit = 500000;
    static boolean cancel;
    static int stan;
    static Map<String, String[]> approved = new HashMap<>();
    // batch since the last REC: debit amount, count, credit amount, count, cashback amount, count
    static long[] batch = new long[6];

    public static void main(String[] args) throws Exception {
        String serial = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--serial")) {
                serial = args[++i];
            } else if (args[i].equals("--limit")) {
                limit = Math.round(Double.parseDouble(args[++i]) * 100);
            } else if (args[i].equals("--cancel")) {
                cancel = true;
            }
        }
        if (serial != null) {
            System.out.println("serving " + serial);
            serve(new FileInputStream(serial), new FileOutputStream(serial));
            return;
        }
        try (ServerSocket server = new ServerSocket(2000, 5, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("listening on 127.0.0.1:2000");
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    System.out.println("connection ended: " + e.getMessage());
                }
            }
        }
    }

    // Reads STX ... ETX LRC frames (a lone ACK from the ECR is passed over) and answers each in one write;
    // like a terminal, it leaves a frame whose check byte is wrong unanswered.
    static void serve(InputStream in, OutputStream out) throws IOException, InterruptedException {
        int b;
        while ((b = in.read()) != -1) {
            if (b != 0x02) {
                continue;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int lrc = 0x03;
            while ((b = in.read()) != 0x03) {
                if (b == -1) {
                    return;
                }
                frame.write(b);
                lrc ^= b;
            }
            String request = frame.toString("ISO-8859-1");
            System.out.println("request: " + request.replace(FS, "|"));
            if (in.read() != lrc) {
                System.out.println("wrong check byte: no answer");
                continue;
            }
            if (request.equals("\005")) {
                out.write(0x06);
            } else if (request.equals("\013")) {
                out.write(("\00255" + TID).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                Thread.sleep(1000);
                out.write(withLRC(answer(request)));
            }
            out.flush();
        }
    }

    static byte[] withLRC(String body) {
        byte[] bytes = ("\002" + body + "\003\000").getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 1; i < bytes.length - 1; i++) {
            bytes[bytes.length - 1] ^= bytes[i];
        }
        return bytes;
    }

    static String answer(String request) {
        String[] f = request.split(FS, -1);
        String msgId = f[0].substring(0, 3), ecr = f[0].substring(3), receiptNo = f[1];
        String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        if (msgId.equals("REC")) {
            return recon(ecr, receiptNo, now);
        }
        if (msgId.equals("GET")) {
            String[] kept = approved.get(receiptNo.substring(4));
            return kept != null ? kept[0] + "3" + kept[1]
                    : header("GET", ecr, "NA", receiptNo, "000000000000", "XXXXXXXXXXXXXXXX", "000000", now, "000000000000") + "X" + FS;
        }
        String amount = f[2];
        String rrn = String.format("%012d", ++stan);
        if (cancel) {
            return msgId + ecr + FS + "CAN" + FS + ecr + FS + receiptNo + FS + amount + FS + "XXXXXXXXXXXXXXXX" + FS + "0000" + FS
                    + "XX" + FS + now.substring(0, 6) + FS + now.substring(6) + FS + "000000000000" + FS + TID + FS;
        }
        boolean refund = msgId.equals("REF");
        long value = Long.parseLong(amount);
        long cashback = refund || f[3].trim().isEmpty() ? 0 : Long.parseLong(f[3].trim());
        boolean ok = value <= limit;
        String auth = ok ? String.format("%06d", 100000 + stan) : "000000";
        String card = "588845******4321";
        String head = header(msgId, ecr, ok ? "000" : "116", receiptNo, amount, card, auth, now, rrn)
                + (refund ? (f[4].trim().isEmpty() ? "000000000000" : f[4]) + FS : "") + "C" + FS;
        String receipt = GS + retailer() + GS + now + GS + eid(rrn) + GS + "P1mada" + GS + (refund ? "2" : cashback > 0 ? "6" : "1")
                + GS + card + GS + amount + GS + cashback + GS + (ok ? "1" : "3");
        if (!ok) {
            return head + receipt + GS + "05" + GS + now + GS + "2" + GS + "A0000002282010";
        }
        receipt += GS + (refund ? "02" + GS + "6;2" : "03") + GS + auth + GS + now + GS;
        String after = GS + "A0000002282010" + GS + arabic("شكرا لتسوقكم");
        approved.put(receiptNo, new String[]{head + receipt, after});
        int i = refund ? 2 : 0;
        batch[i] += value;
        batch[i + 1]++;
        if (cashback > 0) {
            batch[4] += cashback;
            batch[5]++;
        }
        return head + receipt + "2" + after;
    }

    static String header(String msgId, String ecr, String code, String receiptNo, String amount, String card, String auth, String now, String rrn) {
        return msgId + ecr + FS + code + FS + ecr + FS + receiptNo + FS + amount + FS + card + FS + "2812" + FS + "P1" + FS
                + auth + FS + now.substring(0, 6) + FS + now.substring(6) + FS + rrn + FS + TID + FS;
    }

    static String recon(String ecr, String receiptNo, String now) {
        String out = header("REC", ecr, "500", receiptNo, "000000000000", "XXXXXXXXXXXXXXXX", "000000", now, "000000000000")
                + "000" + MID + FS + "C" + FS + "0" + GS + retailer() + GS + now + GS
                + eid("00000000000") + GS + (char) SCHEMES.length;
        for (String scheme : SCHEMES) {
            if (!scheme.equals("P1") || batch[1] + batch[3] == 0) {
                out += scheme + "NO" + FS;
                continue;
            }
            String totals = bcd(batch[0], 12) + bcd(batch[1], 4) + bcd(batch[2], 12) + bcd(batch[3], 4) + bcd(batch[4], 12)
                    + bcd(0, 12) + bcd(batch[1] + batch[3], 4) + bcd(Math.abs(batch[0] - batch[2]), 12);
            out += scheme + totals + totals + bcd(0, 16) + bcd(batch[0], 12) + bcd(batch[1], 4) + bcd(batch[4], 12) + bcd(batch[5], 4)
                    + bcd(0, 16) + bcd(batch[2], 12) + bcd(batch[3], 4) + bcd(0, 16) + FS;
        }
        batch = new long[6];
        return out + now;
    }

    // bank, MID, 3 spare, TID, MCC, STAN, SW version, then the RRN (or, in a reconciliation, 11 more bytes)
    static String eid(String rest) {
        return "0001" + MID + "   " + TID + "5411" + String.format("%06d", stan) + "010203" + rest;
    }

    static String bcd(long value, int digits) {
        String text = String.format("%0" + digits + "d", value), out = "";
        for (int i = 0; i < digits; i += 2) {
            out += (char) ((text.charAt(i) - '0') << 4 | (text.charAt(i + 1) - '0'));
        }
        return out;
    }

    static String retailer() {
        return slot(arabic("متجر الاختبار")) + slot("TEST STORE") + slot(arabic("شارع الملك فهد")) + slot("KING FAHD ROAD")
                + slot(arabic("الرياض")) + slot("RIYADH");
    }

    static String slot(String text) {
        return String.format("%-32s", text);
    }

    // Arabic text as its ISO-8859-6 bytes, one char a byte, as the frame carries it
    static String arabic(String text) {
        return new String(text.getBytes(Charset.forName("ISO-8859-6")), StandardCharsets.ISO_8859_1);
    }
}
