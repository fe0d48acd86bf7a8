package rennorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each job as a POS program runs it, against the payment-terminal stand-in (stubs/) in its own process.
public class ECRMainTest {

    /**
     * TID is the terminal id the PaymentTerminal process reports, and checkDevice2 returns it
     * after the prefix "55".
     */
    static final String IP = "127.0.0.1", TID = "1234567812345678";
    /**
     * ECRMain opens this link as its serial port, and a terminal process serves the other end,
     * target/ttyTerminal.
     */
    static final String SERIAL = new File("target/ttyECR").getAbsolutePath();
    // A serial port with no terminal on its other end.
    static final String UNPLUGGED = new File("target/ttyUnplugged").getAbsolutePath();
    /**
     * Holds the socat pairs and every terminal process started here, so stopTerminals can destroy
     * all of them.
     */
    static final List<Process> processes = new ArrayList<>();
    /**
     * The TCP terminal is also kept by itself, so the cancel test can stop it and start it again.
     */
    static Process terminal;

    @BeforeClass
    public static void startTerminals() throws Exception {
        // The terminal process opens this end of the first pair.
        String pty = new File("target/ttyTerminal").getAbsolutePath();
        processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, "pty,raw,echo=0,link=" + SERIAL).start());
        processes.add(new ProcessBuilder("socat", "pty,raw,echo=0", "pty,raw,echo=0,link=" + UNPLUGGED).start());
        // socat creates the links only after it starts, so the loop waits for all three before any
        // process or port list uses them.
        while (!new File(pty).exists() || !new File(SERIAL).exists() || !new File(UNPLUGGED).exists()) {
            Thread.sleep(100);
        }
        // RXTX reads this property for the ports it lists and opens, so both links must be named
        // before ECRMain enumerates ports.
        System.setProperty("gnu.io.rxtx.SerialPorts", SERIAL + File.pathSeparator + UNPLUGGED);
        // The serial terminal is kept only in processes. No test restarts it.
        start("serial", "--serial", pty);
        terminal = start("tcp");
    }

    @AfterClass
    public static void stopTerminals() {
        processes.forEach(Process::destroy);
    }

    static Process start(String name, String... args) throws Exception {
        // Uses the java launcher of the running JDK to run the single source file directly.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/PaymentTerminal.java"));
        command.addAll(Arrays.asList(args));
        File log = new File("target/terminal-" + name + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        processes.add(process);
        // The terminal prints one line once it is serving or listening, so a non-empty log is
        // taken as the sign that it is ready.
        while (log.length() == 0) {
            Thread.sleep(100);
        }
        return process;
    }

    /**
     * As the cashback test shows, fieldOne carries a cashback amount in halalas. The refund tests
     * pass a 12-digit RRN as fieldTwo.
     */
    static ResponseECR tcp(String msgId, String receiptNo, String amount, String fieldOne, String fieldTwo) {
        return ECRMain.sendECRTransactionTCP(msgId, "001", receiptNo, amount, fieldOne, fieldTwo, "", "", "", IP);
    }

    @Test
    public void listsAndChoosesSerialPort() {
        // SERIAL is in the list only because of the property set in startTerminals.
        assertTrue(Arrays.asList(ECRMain.getSerialPortList()).contains(SERIAL));
        ECRMain.setPortIdentifier(SERIAL);
        assertEquals(SERIAL, ECRMain.getPortIdentifierAU().getName());
    }

    @Test
    public void checkDeviceAnswersOverTcpAndSerial() {
        assertTrue(ECRMain.checkDevice(IP));
        ECRMain.setPortIdentifier(SERIAL);
        // The port chosen by setPortIdentifier answers, not the name passed in, so "COM3" succeeds
        // against SERIAL.
        assertTrue(ECRMain.checkDevice("COM3"));
        ECRMain.setPortIdentifier(UNPLUGGED);
        assertFalse(ECRMain.checkDevice("COM4"));
        // Over serial, a silent port gives an empty string, while an unreachable TCP host gives
        // null (see noTerminalIsAnsweredWithoutAnException).
        assertEquals("", ECRMain.checkDevice2("COM4"));
    }

    @Test
    public void checkDevice2ReadsTerminalId() {
        // trim removes the STX byte that the terminal sends before "55".
        assertEquals("55" + TID, ECRMain.checkDevice2(IP).trim());
    }

    @Test
    public void purchaseOverTcpGivesFieldsAndBilingualReceipt() {
        ResponseECR response = tcp("PUR", "000101", "12345", "", "");
        assertEquals(1, response.status);
        ResponseField field = response.getResponseField();
        assertEquals("000", field.response_code);
        assertEquals("000101", field.ecr_receipt);
        // The amount goes in as halalas and comes back in riyals: "12345" is 123.45.
        assertEquals("123.45", field.amount);
        assertEquals(TID, field.TID);
        assertEquals('C', field.card_data_input_type);
        Receipt receipt = response.getReceipt();
        assertEquals("TEST STORE", receipt.merchant.trim());
        // The terminal sends Arabic as ISO-8859-6 bytes, and the receipt holds it as the decoded
        // Arabic text.
        assertEquals("متجر الاختبار", receipt.arab_merchant.trim());
        assertEquals("mada", receipt.card_scheme_en);
        assertEquals("PURCHASE", receipt.transaction_type_en);
        assertEquals("شراء", receipt.transaction_type_ar);
        // The Arabic amount uses Arabic-Indic digits followed by the riyal word, for example 12345
        // halalas becomes "١٢٣.٤٥ريال".
        assertEquals("١٢٣.٤٥ريال", receipt.transaction_ar.trim());
        assertEquals("APPROVED", receipt.response_en);
        assertEquals("CARDHOLDER PIN VERIFIED", receipt.response_txt_en);
        // The approval code on the receipt is the same auth value that the response fields carry.
        assertEquals("APPROVAL CODE " + field.auth, receipt.auth_code_en);
        assertEquals("** CUSTOMER COPY **", receipt.footer_copyreceipt_en.trim());
        assertEquals(field.RRN, receipt.RRN);
    }

    @Test
    public void purchaseOverSerial() {
        ECRMain.setPortIdentifier(SERIAL);
        // sendECRTransaction takes no address and sends over the port chosen on the line above.
        // "2000" halalas comes back as "20.00".
        ResponseECR response = ECRMain.sendECRTransaction("PUR", "001", "000102", "2000", "", "", "", "", "");
        assertEquals(1, response.status);
        assertEquals("20.00", response.getResponseField().amount);
        assertEquals("APPROVED", response.getReceipt().response_en);
    }

    @Test
    public void purchaseWithCashbackShowsCashbackAmount() {
        // A cashback of 5000 halalas turns the purchase type into "PURCHASE WITH NAQD" and shows
        // "SAR 50.00".
        ResponseECR response = tcp("PUR", "000103", "15000", "5000", "");
        assertEquals("PURCHASE WITH NAQD", response.getReceipt().transaction_type_en);
        assertEquals("SAR 50.00", response.getReceipt().cashback_amount_en);
        assertEquals("٥٠.٠٠ريال", response.getReceipt().cashback_amount_ar.trim());
    }

    @Test
    public void refundCarriesRetailerSignatureLines() {
        // For a refund the last argument is the RRN of the original sale, and an approved refund
        // brings two retailer signature lines.
        ResponseECR response = tcp("REF", "000104", "2500", "", "000000000001");
        assertEquals(1, response.status);
        assertEquals("REFUND", response.getReceipt().transaction_type_en);
        assertEquals("RETAILER SIGN BELOW", response.getReceipt().signature_text1_en.trim());
        assertEquals("CREDIT CUSTOMER ACCOUNT FOR THE AMOUNT", response.getReceipt().signature_text2_en.trim());
        assertEquals('C', response.getResponseField().card_data_input_type);
    }

    @Test
    public void getFetchesDuplicateCopyOrNotAvailable() {
        ResponseECR original = tcp("PUR", "000105", "999", "", "");
        // GET asks for the receipt kept for the same ECR receipt number, so it repeats the RRN and
        // amount ("999" is 9.99) marked as a duplicate.
        ResponseECR copy = tcp("GET", "000105", "", "", "");
        assertEquals(original.getResponseField().RRN, copy.getResponseField().RRN);
        assertEquals("9.99", copy.getResponseField().amount);
        assertEquals("** DUPLICATE COPY **", copy.getReceipt().footer_copyreceipt_en.trim());
        // A receipt number the terminal never approved gives status 3.
        assertEquals(3, tcp("GET", "999999", "", "", "").status);
    }

    @Test
    public void declinedAboveTheCardLimit() {
        // 600000 halalas (6000.00) is above the terminal's default limit of 500000, so it is
        // declined with code 116.
        ResponseECR response = tcp("PUR", "000106", "600000", "", "");
        assertEquals("116", response.getResponseField().response_code);
        assertEquals("DECLINED", response.getReceipt().response_en);
        assertEquals("DECLINED", response.getReceipt().response_txt_en);
    }

    @Test
    public void reconciliationTotalsWhatWasApprovedSinceTheLast() throws Exception {
        // This REC empties the batch left by earlier tests, whose order is not fixed, so the
        // totals below count only this test's sales.
        tcp("REC", "000200", "0", "", "");
        tcp("PUR", "000201", "120500", "5", "");
        tcp("REF", "000202", "45", "", "000000000001");
        tcp("PUR", "000203", "600000", "", "");
        // Worked totals: debit 1205.00 from one purchase, cashback 0.05 and credit 0.45 from the
        // refund. The 6000.00 sale was declined and is not counted, and 1205.00 − 0.45 = 1204.55.
        ResponseECR response = tcp("REC", "000204", "0", "", "");
        assertEquals(1, response.status);
        assertEquals("500", response.responseField.response_code);
        // The terminal always reports eight schemes, and only the first (mada) carries totals
        // here.
        assertEquals(8, response.reconDatax.size());
        ReconData mada = (ReconData) response.reconDatax.get(0);
        assertEquals("mada", mada.card_scheme_en);
        assertEquals("1205.00", mada.mada_total_db);
        assertEquals("1", mada.mada_total_db_count);
        assertEquals("0.45", mada.mada_total_cr);
        assertEquals("0.05", mada.pos_total_cashback);
        assertEquals("1204.55", mada.pos_totals);
        assertEquals("1", mada.pos_details_refund_count);
        assertEquals("<NO TRANSACTIONS>", ((ReconData) response.reconDatax.get(1)).transaction_flag_en);
        tcp("PUR", "000205", "3000", "", "");
        // The REC at 000204 reset the batch, so only the later 30.00 purchase is counted.
        assertEquals("30.00", ((ReconData) tcp("REC", "000206", "0", "", "").reconDatax.get(0)).mada_total_db);
        // A count of 100, read as the 2-byte BCD field of a scheme's totals (a hundred transactions are too slow to run here).
        Method formatCount = ECRMain.class.getDeclaredMethod("formatCount", byte[].class);
        // formatCount is private, hence the reflection. BCD bytes 0x01 0x00 are the digits 0100,
        // and the expected "100" has the leading zero dropped.
        formatCount.setAccessible(true);
        assertEquals("100", formatCount.invoke(null, (Object) new byte[] {0x01, 0x00}));
    }

    @Test
    public void serialAnswerInSeveralChunksIsReadWhole() throws Exception {
        // read returns at most 8 bytes per call, so the 19-byte answer (STX, "55" and 16 digits)
        // arrives as 8, 8 and 3 bytes.
        InputStream chunks = new ByteArrayInputStream(("\00255" + TID).getBytes(StandardCharsets.ISO_8859_1)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 8));
            }
        };
        // Replaces the private static stream that the listener reads from, so no bytes come from
        // the port itself.
        Field inputStream = ECRMain.class.getDeclaredField("inputStream");
        inputStream.setAccessible(true);
        inputStream.set(null, chunks);
        // SerialPortE is a private nested listener class and is constructed by reflection.
        Constructor<?> listener = Class.forName("rennorel.ECRMain$SerialPortE").getDeclaredConstructor();
        listener.setAccessible(true);
        // Opening UNPLUGGED gives the event a real source port. Nothing arrives on it.
        SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(UNPLUGGED).open("test", 2000);
        try {
            ((SerialPortEventListener) listener.newInstance()).serialEvent(new SerialPortEvent(port, SerialPortEvent.DATA_AVAILABLE, false, true));
        } finally {
            port.close();
        }
        // The listener stores the whole answer, joined from all chunks, in the static ECRMain.TID.
        assertEquals("55" + TID, ECRMain.TID.trim());
    }

    @Test
    public void cancelAtTheTerminalGivesStatusTwo() throws Exception {
        terminal.destroy();
        // Waiting for exit frees TCP port 2000 before the cancelling terminal binds it.
        terminal.waitFor();
        // With --cancel the terminal answers every payment as cancelled.
        Process cancelling = start("cancel", "--cancel");
        try {
            ResponseECR response = tcp("PUR", "000107", "1000", "", "");
            assertEquals(2, response.status);
            assertEquals("CANCEL", response.getResponseField().card_type);
            assertEquals(TID, response.getResponseField().TID);
        } finally {
            cancelling.destroy();
            cancelling.waitFor();
            // Restarts the normal TCP terminal even if an assertion failed, so later tests still
            // have one.
            terminal = start("tcp");
        }
    }

    @Test
    public void noTerminalIsAnsweredWithoutAnException() {
        assertFalse(ECRMain.checkDevice("127.0.0.2"));
        assertNull(ECRMain.checkDevice2("127.0.0.2"));
        // An unreachable TCP terminal gives status 7.
        assertEquals(7, ECRMain.sendECRTransactionTCP("PUR", "001", "000108", "100", "", "", "", "", "", "127.0.0.2").status);
        // With no port chosen, the serial calls return false and status 8 instead of throwing.
        ECRMain.portIdentifier = null;
        assertFalse(ECRMain.checkDevice("COM1"));
        assertEquals(8, ECRMain.sendECRTransaction("PUR", "001", "000108", "100", "", "", "", "", "").status);
    }

    @Test
    public void dailyLogRecordsEachExchange() throws Exception {
        tcp("PUR", "000109", "100", "", "");
        // The log is one file per day, named by the current date under logs/ in the working
        // directory. It is read as ISO-8859-1 so that any byte decodes.
        String log = new String(Files.readAllBytes(Paths.get("logs/ECR_LOG_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt")), StandardCharsets.ISO_8859_1);
        assertTrue(log.contains("ECR_RECEIPT : 000109"));
        assertTrue(log.contains("RESPONSE RECEIVED"));
    }
}
