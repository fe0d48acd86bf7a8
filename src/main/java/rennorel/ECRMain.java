/*
 * Drives a card payment terminal over a serial port (gnu.io) or a TCP socket on port 2000. It
 * opens the link and sends either a device inquiry, or an ENQ followed by an STX/FS/ETX/LRC
 * transaction frame, then waits while a listener thread parses what comes back. Replies arrive on
 * a gnu.io event thread or a polling socket thread, and all of them go through readData:
 * single-byte ACKs, 19-byte inquiry replies, and longer responses parsed into the shared
 * ResponseECR. The caller and the listener coordinate only through static flags: ACK_RECEIVED
 * gates sending the frame, and isProcessing holds the caller in a 2-second poll loop until the
 * parser or a 3-minute timeout thread clears it. For serial use, setPortIdentifier must run before
 * any check or transaction.
 */
package rennorel;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TooManyListenersException;

/**
 * All members are static, so there is one current connection, one response and one set of flags
 * per class loader. Every method reads and writes these shared fields rather than passing state
 * along.
 */
public class ECRMain {

    /**
     * Set by initPort through setSerialPort, and closed by disconnectSerial and by the serial
     * branch of the device checks.
     */
    public static SerialPort serialPort;
    /**
     * Opened by initPortTCP. TcpSocketEventListener keeps polling only while this socket is not
     * closed, so disconnectTCP also ends that thread.
     */
    public static Socket socket;
    /**
     * Port chosen through setPortIdentifier. initPort opens only this identifier and returns
     * NO_SERIAL_IS_SET while it is null, and disconnectSerial does nothing while it is null.
     */
    public static CommPortIdentifier portIdentifier;
    /**
     * Written by readData on the listener thread when a lone 0x06 arrives, and polled by sendENQ.
     * readData passes long replies to the parsers only while it is true.
     */
    private static boolean ACK_RECEIVED = false;
    /**
     * Holds the most recent thread from startTimeoutTimer, so the send methods can interrupt it
     * once their wait loop ends.
     */
    private static Thread timeoutThread;

    private static boolean INQUIRY_RECEIVED = false;
    /**
     * Result of the transaction in progress. Each send method creates it fresh; sendENQ, readData,
     * the parsers and the timeout thread then write into it from their threads before it is
     * returned.
     */
    private static ResponseECR response;
    /**
     * Output of the current link, serial or socket. writeData writes through it, so initPort or
     * initPortTCP must set it before any write.
     */
    private static OutputStream outputstream;
    /**
     * Replaced by a new 1000-byte array on each serial data event; the TCP listener keeps its own
     * buffer.
     */
    private static byte[] readBuffer; /* A buffer to read in data from the serial port */
    /**
     * Input of the current link. SerialPortE reads it on data events, and disconnectTCP closes it
     * before the socket.
     */
    private static InputStream inputStream;

    static BufferedWriter bw = null;
    static FileWriter fw = null;

    //Response Codes
    private static int PORT_CONNECTED = 0;
    /**
     * These values are what callers see in ResponseECR.status. PORT_CONNECTED (0) is also the
     * status left on a response after a successful serial open.
     */
    private static int STATUS_OK = 1;
    private static int CANCELLED_OR_TIMEOUT = 2;
    private static int COMMUNICATION_FAILURE = 3;
    private static int PORT_IN_USE = 4;
    private static int NO_SERIAL_PORT_AVAILABLE = 5;
    private static int TIMEOUT_SENDING_DATA = 6;
    private static int ERROR_OPENING_PORT = 7;
    private static int NO_SERIAL_IS_SET = 8;
    private static int INVALID_FORMAT_SENT = 9;
    /**
     * Time of the last log line, formatted HH:mm:ss by createLogText.
     */
    private static String current_time;

    private static boolean isAccessoryMode = false;
    private static ResponseECR reconResponse;

    private static int ACCESSORY_STRING_MANUFACTURER = 0;
    private static int ACCESSORY_STRING_MODEL = 1;
    private static int ACCESSORY_STRING_DESCRIPTION = 2;
    private static int ACCESSORY_STRING_VERSION = 3;
    private static int ACCESSORY_STRING_URI = 4;
    private static int ACCESSORY_STRING_SERIAL = 5;
    /**
     * Device-check result. readData sets isActive and stores TID when a 19-byte reply arrives;
     * checkDevice and checkDevice2 clear both first and read them after a 2-second wait.
     */
    static boolean isActive = false;
    /**
     * Cleared at the start of each transaction and set by readData once a long reply has been
     * accepted.
     */
    static boolean responseReceived = false;
    /**
     * Initial status copied into each new response; its starting value 0 equals PORT_CONNECTED.
     */
    static int status_code = 0;
    static String TID = "";
    private final String path = "";
    private static String interface_type;

    private static byte ENDPOINT_AOA_OUT = 0x02;    // endpoint for sending data to the Android device
    private static byte ENDPOINT_AOA_IN = (byte) 0x81;     // endpoint for reading data from the Android device
    private Timer timer;
    /**
     * Holds the calling thread in the send methods' wait loop. The send methods set it after the
     * frame is built; it is cleared by formatResponse, by the REC branch of readData, or by the
     * timeout thread.
     */
    private static boolean isProcessing = false;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }

    /**
     * Returns true when a 19-byte reply arrived within 2 seconds of the 4-byte inquiry. The result
     * comes only from readData on the listener thread setting isActive; this method just opens,
     * sends, sleeps and closes.
     */
    public static boolean checkDevice(String comOrIP) {       
        createLogText("---------Checking device : " + comOrIP + " ------------");
        isActive = false;
        TID = "";

        // A name starting with "COM", in any case, selects serial, but the port opened is the one
        // stored by setPortIdentifier, not comOrIP. Any other value is used as the TCP host.
        if (comOrIP.toUpperCase().startsWith("COM")) {
            if (initPort() != PORT_CONNECTED) {
                return false;
            }

            // Inquiry frame is STX, 0x0B, ETX, LRC. The LRC is the XOR of every byte after STX;
            // the loop also XORs index 3, which is still 0, so LRC = 0x0B ^ 0x03 = 0x08.
            byte[] inquiry = new byte[4];
            int LRC = 0x00;
            inquiry[0] = 0x02; //STX 
            inquiry[1] = 0x0B; //Inquiry
            inquiry[2] = 0x03; //ETX
            for (int x = 1; x < inquiry.length; x++) {
                LRC ^= inquiry[x];
            }
            inquiry[3] = (byte) LRC;

            writeData(inquiry);

            try {
                // The 2-second sleep is the whole reply window; isActive is read only after the
                // port is closed below.
                Thread.sleep(2000);
                inputStream = null;
                outputstream = null;
                // Streams are dropped and the port closed directly here, as disconnectSerial does,
                // but without its portIdentifier check.
                serialPort.close();
                serialPort.removeEventListener();
                createLogText("CLOSING PORT CONNECTION");
            } catch (InterruptedException ex) {
                createLogText(ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            // initPortTCP returns -1 on failure and 1 on success, so only -1 is tested.
            int connectStatus = initPortTCP(comOrIP);
            if (connectStatus == -1) {
                createLogText("Connection failed");
                return false;
            }
            
            
        // Same inquiry frame as the serial branch, with LRC 0x08.
        byte[] inquiry = new byte[4];
        int LRC = 0x00;
        inquiry[0] = 0x02; //STX 
        inquiry[1] = 0x0B; //Inquiry
        inquiry[2] = 0x03; //ETX
        for (int x = 1; x < inquiry.length; x++) {
            LRC ^= inquiry[x];
        }   
        inquiry[3] = (byte) LRC;
        
                  writeData(inquiry);

        
            try {
                Thread.sleep(2000);
                // disconnectTCP closes the socket, which also ends the polling loop of the
                // listener thread started by initPortTCP.
                disconnectTCP();
                createLogText("CLOSING SOCKET CONNECTION");
            } catch (InterruptedException ex) {
                createLogText(ex.getMessage());
                ex.printStackTrace();
            }            
        }
        
        createLogText("IS TID OK : " + isActive);
        return isActive;
    }

    /**
     * Same inquiry exchange as checkDevice, but returns the TID text that readData stored from the
     * 19-byte reply. It returns null when the link could not be opened, and an empty string when
     * no such reply arrived within 2 seconds.
     */
    public static String checkDevice2(String comOrIP) {
       
        createLogText("---------Checking device : " + comOrIP + " ------------");
        isActive = false;
        TID = "";

        // Same "COM" prefix rule as checkDevice: the serial port opened is the stored identifier.
        if (comOrIP.toUpperCase().startsWith("COM")) {
            if (initPort() != PORT_CONNECTED) {
                return null;
            }

            byte[] inquiry = new byte[4];
            int LRC = 0x00;
            inquiry[0] = 0x02; //STX 
            inquiry[1] = 0x0B; //Inquiry
            inquiry[2] = 0x03; //ETX
            for (int x = 1; x < inquiry.length; x++) {
                LRC ^= inquiry[x];
            }
            inquiry[3] = (byte) LRC;

            writeData(inquiry);

            try {
                Thread.sleep(2000);
                inputStream = null;
                outputstream = null;
                serialPort.close();
                serialPort.removeEventListener();
                createLogText("CLOSING PORT CONNECTION");
            } catch (InterruptedException ex) {
                createLogText(ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            int connectStatus = initPortTCP(comOrIP);
            if (connectStatus == -1) {
                createLogText("Connection failed");
                return null;
            }
            
            
        byte[] inquiry = new byte[4];
        int LRC = 0x00;
        inquiry[0] = 0x02; //STX 
        inquiry[1] = 0x0B; //Inquiry
        inquiry[2] = 0x03; //ETX
        for (int x = 1; x < inquiry.length; x++) {
            LRC ^= inquiry[x];
        }   
        inquiry[3] = (byte) LRC;
        
                  writeData(inquiry);

        
            try {
                Thread.sleep(2000);
                disconnectTCP();
                createLogText("CLOSING SOCKET CONNECTION");
            } catch (InterruptedException ex) {
                createLogText(ex.getMessage());
                ex.printStackTrace();
            }
            
        }
        
        // The trim applies only to the logged text; the returned TID is the string exactly as
        // readData built it.
        createLogText("TID : " + TID.trim());        
        return TID;
    }

    /**
     * Left-pads the amount with '0' to the 12-character width of the amount field. For example,
     * "1500" gets 8 zeros and becomes "000000001500". A 12-character amount is returned unchanged.
     */
    private static String paddAmount(String amount) {
        String paddedAmount = "";
        if (amount.length() < 13) {
            int sizeToPadd = 12 - amount.length();
            for (int x = 0; x < sizeToPadd; x++) {
                paddedAmount += "0";
            }
            paddedAmount += amount;
            return paddedAmount;
        }
        return paddedAmount;
    }

    /**
     * Runs one transaction over TCP and blocks until it finishes. It connects to ipAddress, sends
     * ENQ until an ACK arrives, then sends the framed request. It waits in a 2-second poll loop
     * until the reply parser or the 3-minute timeout clears isProcessing, then disconnects and
     * returns the shared response.
     */
    public static ResponseECR sendECRTransactionTCP(String MSGID, String ECR_NO, String ECRRecptNo, String amount, String fieldOne, String fieldTwo, String fieldThree, String fieldFour, String fieldFive, String ipAddress) {
        createLogText("-----------------------------START OF TXN ---------------------------");

        responseReceived = false;
        int STX = 0x02;
        int FS = 0x1C;
        int ETX = 0x03;
        int LRC = 0x00;

        // A new ResponseECR per call. The listener thread writes into this same object, so it must
        // exist before the link opens and before sendENQ, which also sets its status.
        response = new ResponseECR();

        byte[] Msg_ID = MSGID.getBytes();
        byte[] ECR_No = ECR_NO.getBytes();
        byte[] ECR_Recpt_No;
        byte[] Trans_Amount;
        // A GET request sends "0001" in front of the receipt number and a 12-zero amount, ignoring
        // the amount argument. Any other message ID sends the receipt number as given and the
        // zero-padded amount.
        if (MSGID.equals("GET")) {
            ECR_Recpt_No = ("0001" + ECRRecptNo).getBytes();
            Trans_Amount = "000000000000".getBytes();
        } else {
            ECR_Recpt_No = ECRRecptNo.getBytes();
            Trans_Amount = paddAmount(amount).getBytes();
        }

        // Optional fields default to empty, so an empty argument still produces its FS separator
        // with nothing between the separators.
        byte[] field1 = {};
        byte[] field2 = {};
        byte[] field3 = {};
        byte[] field4 = {};
        byte[] field5 = {};

        response.status = status_code;

        ACK_RECEIVED = false;

        // A failed connection makes the result ERROR_OPENING_PORT (7) without sending anything.
        if (initPortTCP(ipAddress) == -1) {
            response.status = ERROR_OPENING_PORT;
            return response;
        }

        //send ENQ

        sendENQ();

        // If the ENQ was never acknowledged, the frame is not sent. With isProcessing false the
        // call goes straight to disconnect and returns the TIMEOUT_SENDING_DATA status left by
        // sendENQ.
        if (ACK_RECEIVED) {

            // Set before sending so the wait loop below holds the caller until a reply is parsed
            // or the timeout fires.
            isProcessing = true;

            if (fieldOne.length() > 0) {
                field1 = fieldOne.getBytes();
            }
            if (fieldTwo.length() > 0) {
                // The second optional field is left-padded with spaces to 12 bytes by
                // paddSpaceRRN.
                field2 = paddSpaceRRN(fieldTwo);
            }
            if (fieldThree.length() > 0) {
                field3 = fieldThree.getBytes();
            }
            if (fieldFour.length() > 0) {
                field4 = fieldFour.getBytes();
            }

            if (fieldFive.length() > 0) {
                field5 = fieldFive.getBytes();
            }

            // Frame layout: STX, then message ID and ECR number with no separator between them.
            // Next come the FS-separated receipt, amount and five optional fields, then ETX and
            // one LRC byte.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                out.write(STX);
                out.write(Msg_ID);
                out.write(ECR_No);
                out.write(FS);
                out.write(ECR_Recpt_No);
                out.write(FS);
                out.write(Trans_Amount);
                out.write(FS);
                out.write(field1);
                out.write(FS);
                out.write(field2);
                out.write(FS);
                out.write(field3);
                out.write(FS);
                out.write(field4);
                out.write(FS);
                out.write(field5);
                out.write(ETX);

                // LRC is the XOR of every byte after STX up to and including ETX. It is computed
                // on a snapshot of the frame and then appended as the last byte.
                byte[] LRCByte = out.toByteArray();

                for (int x = 1; x < LRCByte.length; x++) {
                    LRC ^= LRCByte[x];
                }
                out.write(LRC);

                //sending transaction
                createLogText("MSG ID : " + MSGID
                        + " ECR_NO : " + ECR_NO
                        + " ECR_RECEIPT : " + ECRRecptNo
                        + " AMOUNT : " + amount
                        + " Field 1 : " + fieldOne
                        + " Field2 : " + fieldTwo
                        + " Field3 : " + fieldThree
                        + " Field 4 : " + fieldFour
                        + " Field5 : " + fieldFive);
                // The whole frame goes out in one write and flush through the shared output
                // stream.
                writeData(out.toByteArray());

                try {
                    // The timeout starts only after the frame is out. After 180000 ms (3 minutes)
                    // it stops the wait with status CANCELLED_OR_TIMEOUT.
                    startTimeoutTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        //Check interruption here while running the transactions
        while (isProcessing) {
            try {
                // Polling every 2 seconds means the call can return up to 2 seconds after the
                // reply has been parsed.
                Thread.sleep(2000);
                System.out.print("Transaction on going \n");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // After a normal reply, the interrupt makes the timeout thread leave through its catch
        // without touching the status. A thread that already fired has ended, and the interrupt
        // has no further effect.
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            System.out.println("TIMEOUT FORCE STOP");
        }
        //DISCONNECT PORT

        disconnectTCP();
        System.out.print("\n RESPONSE STATUS : " + response.status + "\n");
        createLogText(" RESPONSE STATUS : " + response.status);
        createLogText("-----------------------------END OF TXN ---------------------------");
        return response;

    }

    /**
     * Serial counterpart of sendECRTransactionTCP: same frame, ENQ handshake, wait loop and
     * timeout. It opens the port stored by setPortIdentifier and closes it with disconnectSerial.
     */
    public static ResponseECR sendECRTransaction(String MSGID, String ECR_NO, String ECRRecptNo, String amount, String fieldOne, String fieldTwo, String fieldThree, String fieldFour, String fieldFive) {
        createLogText("-----------------------------START OF TXN ---------------------------");

        responseReceived = false;
        int STX = 0x02;
        int FS = 0x1C;
        int ETX = 0x03;
        int LRC = 0x00;

        response = new ResponseECR();

        byte[] Msg_ID = MSGID.getBytes();
        byte[] ECR_No = ECR_NO.getBytes();
        byte[] ECR_Recpt_No;
        byte[] Trans_Amount;
        if (MSGID.equals("GET")) {
            ECR_Recpt_No = ("0001" + ECRRecptNo).getBytes();
            Trans_Amount = "000000000000".getBytes();
        } else {
            ECR_Recpt_No = ECRRecptNo.getBytes();
            Trans_Amount = paddAmount(amount).getBytes();
        }

        byte[] field1 = {};
        byte[] field2 = {};
        byte[] field3 = {};
        byte[] field4 = {};
        byte[] field5 = {};

        response.status = status_code;

        ACK_RECEIVED = false;

        // The initPort result becomes the status. A failed open returns NO_SERIAL_IS_SET,
        // ERROR_OPENING_PORT or PORT_IN_USE with nothing sent; success leaves it at PORT_CONNECTED
        // (0).
        if ((response.status = initPort()) != PORT_CONNECTED) {
            return response;
        }

        //send ENQ
        sendENQ();

        // Same gating on the ENQ acknowledgement as the TCP path.
        if (ACK_RECEIVED) {

            // Set before sending; cleared by formatResponse, the REC branch of readData or the
            // timeout thread.
            isProcessing = true;

            if (fieldOne.length() > 0) {
                field1 = fieldOne.getBytes();
            }
            if (fieldTwo.length() > 0) {
                field2 = paddSpaceRRN(fieldTwo);
            }
            if (fieldThree.length() > 0) {
                field3 = fieldThree.getBytes();
            }
            if (fieldFour.length() > 0) {
                field4 = fieldFour.getBytes();
            }

            if (fieldFive.length() > 0) {
                field5 = fieldFive.getBytes();
            }

            // Same frame layout and LRC rule as sendECRTransactionTCP.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                out.write(STX);
                out.write(Msg_ID);
                out.write(ECR_No);
                out.write(FS);
                out.write(ECR_Recpt_No);
                out.write(FS);
                out.write(Trans_Amount);
                out.write(FS);
                out.write(field1);
                out.write(FS);
                out.write(field2);
                out.write(FS);
                out.write(field3);
                out.write(FS);
                out.write(field4);
                out.write(FS);
                out.write(field5);
                out.write(ETX);

                byte[] LRCByte = out.toByteArray();

                for (int x = 1; x < LRCByte.length; x++) {
                    LRC ^= LRCByte[x];
                }
                out.write(LRC);

                //sending transaction
                createLogText("MSG ID : " + MSGID
                        + " ECR_NO : " + ECR_NO
                        + " ECR_RECEIPT : " + ECRRecptNo
                        + " AMOUNT : " + amount
                        + " Field 1 : " + fieldOne
                        + " Field2 : " + fieldTwo
                        + " Field3 : " + fieldThree
                        + " Field 4 : " + fieldFour
                        + " Field5 : " + fieldFive);
                writeData(out.toByteArray());

                try {
                    startTimeoutTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        //Check interruption here while running the transactions
        while (isProcessing) {
            try {
                // Same 2-second polling as the TCP path, so the return can lag the parsed reply by
                // up to 2 seconds.
                Thread.sleep(2000);
                System.out.print("Transaction on going \n");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Stops the pending 3-minute timer so it cannot later overwrite the status of this
        // response.
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            System.out.println("TIMEOUT FORCE STOP");
        }
        //DISCONNECT PORT

        disconnectSerial();
        System.out.print("\n RESPONSE STATUS : " + response.status + "\n");
        createLogText(" RESPONSE STATUS : " + response.status);
        createLogText("-----------------------------END OF TXN ---------------------------");
        return response;

    }

    /**
     * Starts a thread that sleeps 180000 ms (3 minutes). If it wakes normally, it sets status
     * CANCELLED_OR_TIMEOUT (2) and clears isProcessing, releasing the waiting caller. If it is
     * interrupted first, it only clears isProcessing. Each call replaces timeoutThread, so the
     * send methods can interrupt only the latest thread.
     */
    private static void startTimeoutTimer() {
        System.out.println("TIMEOUT STARTING FOR LIBRARY");
        int timeout = 180000;
        timeoutThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeout);
                    // Written from this thread into the shared response, overriding whatever
                    // status it had.
                    response.status = CANCELLED_OR_TIMEOUT;
                    isProcessing = false;
                    timeoutThread.interrupt();
                    System.out.println("TIMEOUT FORCE STOP");
                    createLogText("TIMEOUT DONE.. ");
                    System.out.println("TIMEOUT DONE..");
                } catch (InterruptedException ex) {
                    System.out.println(ex);
                    // Interruption is the normal stop path: the send methods interrupt this thread
                    // once their wait loop ends.
                    isProcessing = false;
                }
            }
        };
        timeoutThread.start();
    }

    /**
     * Writes and flushes the bytes on the current link, serial or socket, then logs them as text.
     * An IOException is only logged, so callers carry on as if the data were sent. initPort or
     * initPortTCP must have set outputstream beforehand, since a null stream is not checked.
     */
    private static void writeData(byte[] bytes) {
        try {
            outputstream.write(bytes);
            outputstream.flush();
            createLogText("SENDING DATA... ");
            System.out.print("SENDING DATA... ");
            createLogText(new String(bytes));
            createLogText("DATA SENT SUCCESSFULLY");
        } catch (IOException ex) {
            createLogText("ERROR WRITING TO SERIAL :" + ex.getMessage());
            System.out.print("Error geting outputstream");
        }
    }


    /**
     * Connects to port 2000 on ipAddress, keeps both socket streams in the shared fields and
     * starts a TcpSocketEventListener thread on the input. Returns 1 on success and -1 on any
     * IOException, such as an unknown host or a refused connection. These values differ from the
     * status codes used elsewhere.
     */
    public static int initPortTCP(String ipAddress) {
        try {
            socket = new Socket(ipAddress,2000);
            inputStream = socket.getInputStream();
            outputstream = socket.getOutputStream();
            
           
            // The listener runs on its own thread and feeds readData, so ACKs and replies are
            // handled while the caller sleeps in sendENQ or in the wait loop.
            TcpSocketEventListener tcpSocketEventListener = new TcpSocketEventListener(inputStream);
            Thread listenerThread = new Thread(tcpSocketEventListener);
            listenerThread.start();
            
            
            createLogText("PORT CONNECTED SUCCESSFULLY");
            System.out.println("PORT_CONNECTED");
            return 1;
            
        } catch (IOException ex) {
            createLogText("ERROR INIT PORT: " + ex.getMessage());
            System.out.println("ERROR_OPENING_PORT");
            return -1;
        }

    }
    
    
    
    /**
     * Polls the socket input every 500 ms while the shared socket is open and hands each chunk
     * read to readData.
     */
    public static class TcpSocketEventListener implements Runnable {

    private InputStream inputStream;
    /**
     * One 1000-byte buffer reused for every read; readData receives the array together with the
     * byte count.
     */
    private byte[] readBuffer;
    private int numBytes;

    public TcpSocketEventListener(InputStream inputStream) {
        this.inputStream = inputStream;
        this.readBuffer = new byte[1000];
    }

    @Override
    public void run() {
        try {
            // The loop ends once disconnectTCP closes the socket. A read on the closed stream
            // throws IOException, which is printed and also ends the thread.
            while (!socket.isClosed()) {
                // A read takes only what is available at that moment. A reply split across two
                // polls therefore reaches readData as two calls with separate counts.
                if (inputStream.available() > 0) {
                    numBytes = inputStream.read(readBuffer);
                    handleEventData(readBuffer, numBytes);
                    
                }
                Thread.sleep(500); // Adjust sleep duration as needed
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the chunk straight to the shared dispatcher, where all protocol decisions are made.
     */
    private void handleEventData(byte[] data, int length) {
        ECRMain.readData(data, length);
        
        
    }
    
    }
    
    

    /**
     * Opens the identifier stored by setPortIdentifier at 19200 baud, 8 data bits, 1 stop bit, no
     * parity and no flow control. It stores the streams, attaches SerialPortE for data-available
     * events and records the port in serialPort. Returns PORT_CONNECTED (0), NO_SERIAL_IS_SET when
     * no identifier is set, ERROR_OPENING_PORT when the parameters are rejected, or PORT_IN_USE
     * when the port stays owned.
     */
    private static int initPort() {
        try {
            if (getPortIdentifierAU() == null) {
                createLogText("NO_SERIAL_IS_SET");
                System.out.println("NO_SERIAL_IS_SET");
                return NO_SERIAL_IS_SET;
            }
            createLogText("Initializing Port...." + portIdentifier.getName());
            // The 2000 passed to open is the wait, in milliseconds, for the port to become free
            // before PortInUseException is thrown.
            SerialPort serial = (SerialPort) getPortIdentifierAU().open("LandMarkApp", 2000);
            try {
                serial.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE); // speed per second
                serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

            } catch (UnsupportedCommOperationException ex) {
                createLogText("ERROR INIT PORT : " + ex.getMessage());
                System.out.println("ERROR_OPENING_PORT");
                return ERROR_OPENING_PORT;
            }
            try {
                inputStream = serial.getInputStream();
                outputstream = serial.getOutputStream();
            } catch (IOException ex) {
                createLogText("ERROR INIT PORT : " + ex.getMessage());
                ex.printStackTrace();
            }
            try {
                // notifyOnDataAvailable must be enabled for SerialPortE to receive DATA_AVAILABLE
                // events; without it no reply would reach readData.
                serial.addEventListener(new SerialPortE());
                serial.notifyOnDataAvailable(true);
                setSerialPort(serial);
            } catch (TooManyListenersException tmlex) {
                createLogText("ERROR INIT PORT : " + tmlex.getMessage());
                tmlex.printStackTrace();
            }
            createLogText("PORT CONNECTED SUCCESSFULLY");
            System.out.println("PORT_CONNECTED");
            return PORT_CONNECTED;
        } catch (PortInUseException e) {
            createLogText("ERROR INIT PORT : " + e.getMessage());
            System.out.println("PORT_IN_USE");
            return PORT_IN_USE;
        }
    }

    /**
     * Left-pads the text with spaces (0x20) to 12 bytes; for example, "123456" becomes six spaces
     * followed by "123456". Text of exactly 12 characters is returned as is. Longer text gives a
     * negative pad count, so the loop adds nothing and the bytes come back unpadded.
     */
    private static byte[] paddSpaceRRN(String field2) {
        byte[] paddedRRN = new byte[0];
        if (field2.length() != 12) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();

            //fill array with padd space
            int paddCount = 12 - field2.length();
            for (int i = 0; i < paddCount; i++) {
                bs.write(0x20);
            }
            try {
                bs.write(field2.getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return bs.toByteArray();
        } else {
            return field2.getBytes();
        }
    }

    /**
     * Appends 'F' (0x46) bytes so the length becomes a multiple of 8. The pad is 8 minus the
     * remainder: 5 bytes get 3 F's for 8 in total. A length that is already a multiple of 8 gets a
     * full block of 8 more, so 8 becomes 16.
     */
    private static byte[] paddF(byte[] message) {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        try {
            outputstream.write(message);
            int modulus = message.length % 8;
            int countPadF = 8 - modulus;
            if (countPadF > 0) {
                for (int x = 0; x < countPadF; x++) {
                    outputstream.write(0x46);
                }
            }
        } catch (Exception e) {
        }
        return outputstream.toByteArray();
    }

    /**
     * Copies from[start, end) into a new array of end - start bytes. If the range runs past the
     * source, arraycopy throws, the error is logged, and the zero-filled array of the requested
     * length is returned, so parsers see NUL bytes rather than an exception. An end below start
     * throws NegativeArraySizeException before the try.
     */
    private static byte[] copyOfRange(byte[] from, int start, int end) {
        int length = end - start;
        byte[] result = new byte[length];
        try {
            System.arraycopy(from, start, result, 0, length);
        } catch (Exception ex) {
            createLogText("ERROR :" + ex.getMessage());
        }
        return result;
    }

    /**
     * Drops the shared streams and closes serialPort. It tests portIdentifier, not serialPort, so
     * initPort must have stored a port whenever an identifier exists.
     */
    public static void disconnectSerial() {
        if (portIdentifier != null) {
            inputStream = null;
            outputstream = null;
            serialPort.close();
            serialPort.removeEventListener();
            createLogText("CLOSING PORT CONNECTION");
            System.out.println("CLOSING PORT CONNECTION \n");
        }
    }
    
    
    /**
     * Closes input, output and socket while the socket is open; with no socket, or on a second
     * call, it does nothing. Closing the socket also stops the TcpSocketEventListener loop.
     */
    public static void disconnectTCP() {
        if (socket != null && !socket.isClosed()) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputstream != null) {
                    outputstream.close();
                }

                // Finally, close the socket
                socket.close();
                createLogText("CLOSING SOCKET CONNECTION");
                System.out.println("CLOSING SOCKET CONNECTION \n");

            } catch (IOException e) {
                createLogText("ERROR CLOSING SOCKET CONNECTION: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Dispatches each chunk from either listener by its byte count. Exactly 1 byte is a control
     * code and exactly 19 bytes is a device-check reply. Anything else is a transaction or
     * reconciliation response, parsed only once ACK_RECEIVED is set. Runs on the listener thread,
     * so the waiting caller sees its writes to the shared flags and response.
     */
    private static void readData(byte[] buffer, int readedBytes) {
        System.out.println("\n DATA LENGTH RECEIVED : " + readedBytes + "\n");
        createLogText("DATA LENGTH RECEIVED :" + readedBytes);
        if (readedBytes == 1) {
            // 0x00 clears the ACK flag and a lone 0x02 (STX) is ignored. 0x06 is the ACK that
            // sendENQ waits for. Any other single byte marks the shared response
            // INVALID_FORMAT_SENT (9).
            switch (buffer[0]) {
                case 0x00:
                    createLogText("Data Null Received: " + buffer[0]);
                    System.out.println("Data Null \n");
                    ACK_RECEIVED = false;
                    break;
                case 0x02:
                    break;
                case 0x06: //ACK
                    createLogText("ACK Received : " + buffer[0]);
                    System.out.println("ACK Received\n");
                    ACK_RECEIVED = true;
                    break;
                default: //PARSE ERROR
                    System.out.println("Invalid format sent\n");
                    createLogText("Invalid format sent : " + buffer);
                    response.status = INVALID_FORMAT_SENT;
                    ACK_RECEIVED = false;
                    break;

            }
        } else if (readedBytes == 19) {
            // isActive and TID are what checkDevice and checkDevice2 read after their 2-second
            // wait. This branch returns without touching ACK_RECEIVED or isProcessing.
            isActive = true;
            // TID is decoded from the whole array passed in, whose length is the buffer size
            // rather than readedBytes.
            TID = new String(buffer);
            System.out.print("Check device : ");
            for (int b = 0; b < buffer.length; b++) {
                System.out.print((char) buffer[b]);
            }
            createLogText("CHECK DEVICE RESULT : " + TID);
            if (buffer[1] == 0x35 && buffer[2] == 0x35) {
                INQUIRY_RECEIVED = true;
            }
            return;
        } else {

            // Long data received before an ACK is dropped, so a reply is parsed only after
            // sendENQ's handshake has succeeded.
            if (ACK_RECEIVED) {

                // Bytes 1 to 3 spelling "REC" in ASCII (82, 69, 67) select the reconciliation
                // parser; all other long replies go to formatResponse.
                if (buffer[1] == 82 && buffer[2] == 69 && buffer[3] == 67) {
                    createLogText("RECON RESPONSE RECEIVED:" + new String(buffer).trim());
                    responseReceived = true;
                    // The ACK goes back before parsing, so the terminal is acknowledged even if
                    // parsing later throws.
                    sendACK();
                    // parseReconResponse writes its results into the shared response; its own
                    // return value is kept in reconResponse.
                    reconResponse = parseReconResponse(buffer, "REC");
                    String datareceived = "";
                    for (int b = 0; b < buffer.length; b++) {
                        datareceived += buffer[b] + " ";
                    }
                    createLogText(datareceived);
                    // The recon path clears isProcessing here; for other replies formatResponse
                    // clears it at its end.
                    isProcessing = false;
                } else {
                    String datareceived = "";
                    for (int b = 0; b < buffer.length; b++) {
                        datareceived += buffer[b] + " ";
                    }
                    createLogText(datareceived);
                    createLogText("RESPONSE RECEIVED: " + new String(buffer).trim());
                    responseReceived = true;
                    sendACK();
                    formatResponse(buffer);
                }

            }
        }
    }

    /**
     * Splits a reconciliation reply on FS (0x1C) and GS (0x1D) into numbered fields and fills a
     * ResponseField and a Receipt. It then decodes the per-scheme totals that follow the 62-byte
     * details block. Empty fields between two separators do not advance the field index. Results
     * go into the shared response with STATUS_OK; the method returns the fresh ecrResponse, or
     * null when every byte is zero.
     */
    private static ResponseECR parseReconResponse(byte[] ECRData, String MSGID) {

        ResponseECR ecrResponse = new ResponseECR();

        // Current local time, used as the start and end stamp for "SNA" and "RUN" in place of the
        // times carried in the data.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Calendar dateCal = Calendar.getInstance();
        String formatteddDate = dateFormat.format(dateCal.getTime());

        int index = 0;
        int countData = 0;
        int indexOfCardSchemes = 0;
        if (isResultOk(ECRData)) {
            ResponseField responseField = new ResponseField();
            Receipt receipt = new Receipt();
            // countData counts bytes since the last separator, so a separator at x closes the
            // field ECRData[x - countData, x).
            for (int x = 0; x < ECRData.length; x++) {
                if (ECRData[x] == 0x1C || ECRData[x] == 0x1D) {
                    if (countData > 0) {
                        switch (index) {
                            // The first populated field is skipped; field numbering for values
                            // starts at the response code.
                            case 0: // start
                                index++;
                                break;
                            case 1: //RESPONSE CODE
                                responseField.response_code = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 2: //ECR NO
                                responseField.ecr_no = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 3: //RECEIPT
                                responseField.ecr_receipt = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 4: //AMOUNT
                                responseField.amount = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 5: //CARD NO
                                responseField.card_no = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 6: //CARD EXP
                                responseField.card_expire = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 7: //CARD CARD TYPE
                                responseField.card_type = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 8: //CARD AUTH
                                responseField.auth = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 9: //TXT DATE
                                responseField.txt_date = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 10: //TXT TIME;
                                responseField.txt_time = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 11: //RRN;
                                responseField.RRN = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 12: //TID;
                                responseField.TID = new String(copyOfRange(ECRData, x - countData, x));
                                index++;
                                break;
                            case 13: //MID OR CARD INPUT;
                                // A 15-byte field here is taken as MID. Any other length is read
                                // as the card input type, and index advances by two, skipping case
                                // 14.
                                if (countData == 15) {
                                    responseField.MID = new String(copyOfRange(ECRData, x - countData, x));
                                    index++;
                                } else {
                                    index++;
                                    byte[] inputType = copyOfRange(ECRData, x - countData, x);
                                    responseField.card_data_input_type = inputType[0];
                                    index++;
                                }
                                break;
                            case 14: //CARD INPUT
                                byte[] inputType = copyOfRange(ECRData, x - countData, x);
                                responseField.card_data_input_type = inputType[0];
                                index++;
                                break;
                            case 15:
                                index++;
                                break;

                            case 16: //RETAILER
                                // The retailer block is sliced at fixed offsets. Arabic parts are
                                // decoded as ISO-8859-6 and the others with the platform default
                                // charset.
                                byte[] retailer = copyOfRange(ECRData, x - countData, x);
                                try {
                                    receipt.arab_merchant = new String(copyOfRange(retailer, 0, 31), "ISO-8859-6");
                                    receipt.merchant = new String(copyOfRange(retailer, 32, 63));
                                    receipt.arab_address = new String(copyOfRange(retailer, 64, 95), "ISO-8859-6");
                                    receipt.address = new String(copyOfRange(retailer, 96, 127));
                                    receipt.city_arab = new String(copyOfRange(retailer, 128, 160), "ISO-8859-6");
                                    receipt.city = new String(copyOfRange(retailer, 161, 191));
                                } catch (UnsupportedEncodingException ex) {
                                    ex.printStackTrace();
                                }
                                index++;
                                break;
                            case 17: //START DATE TIME
                                // For other message IDs, the field starts with YYMMDDhhmmss and is
                                // rearranged to DD/MM/20YY and hh:mm:ss. A field shorter than 12
                                // bytes is zero-padded by copyOfRange, which yields NUL
                                // characters.
                                if (MSGID.equals("SNA") || MSGID.equals("RUN")) {
                                    String[] dateArray = formatteddDate.split(" ");
                                    receipt.start_date = dateArray[0];
                                    receipt.start_time = dateArray[1];
                                    index++;
                                } else {
                                    byte[] transactdttm = copyOfRange(ECRData, x - countData, x);
                                    String date = "";
                                    String time = "";
                                    date += (char) transactdttm[4];
                                    date += (char) transactdttm[5];
                                    date += "/";
                                    date += (char) transactdttm[2];
                                    date += (char) transactdttm[3];
                                    date += "/";
                                    date += "20" + (char) transactdttm[0];
                                    date += (char) transactdttm[1];

                                    time += (char) transactdttm[6];
                                    time += (char) transactdttm[7];
                                    time += ":";
                                    time += (char) transactdttm[8];
                                    time += (char) transactdttm[9];
                                    time += ":";
                                    time += (char) transactdttm[10];
                                    time += (char) transactdttm[11];

                                    receipt.start_date = date;
                                    receipt.start_time = time;
                                    index++;
                                }
                                break;
                            case 18: //DETAILS
                                // The details block is a fixed 62 bytes from the field start,
                                // whatever bytes it contains. indexOfCardSchemes is set one byte
                                // past the block's end index, where the scheme count is read.
                                int lengthOfDetails = x - countData + 62;
                                byte[] details = copyOfRange(ECRData, x - countData, lengthOfDetails);

                                receipt.bank = new String(copyOfRange(details, 0, 4));
                                receipt.MID = new String(copyOfRange(details, 4, 16));
                                receipt.TID = new String(copyOfRange(details, 19, 35));
                                receipt.MCC = new String(copyOfRange(details, 35, 39));
                                receipt.STAN = new String(copyOfRange(details, 39, 45));
                                receipt.SW_VER = new String(copyOfRange(details, 45, 51));
                                receipt.RRN = new String(copyOfRange(details, 51, 63));

                                indexOfCardSchemes = lengthOfDetails + 1;
                                index++;
                                break;
                        }
                        countData = 0;
                    }
                } else {
                    // The last byte of the data closes no field, so the end stamp is taken from
                    // the run that ends there. For "REC", its first 12 bytes (YYMMDDhhmmss) become
                    // DD/MM/20YY and hh:mm:ss; other message IDs use the current time.
                    if (x == ECRData.length - 1) {
                        byte[] data = copyOfRange(ECRData, x - countData, x);
                        byte[] endtransactdttm = copyOfRange(data, 0, 12);
                        if (MSGID.equals("REC")) {
                            String end_date = "";
                            String end_time = "";
                            end_date += (char) endtransactdttm[4];
                            end_date += (char) endtransactdttm[5];
                            end_date += "/";
                            end_date += (char) endtransactdttm[2];
                            end_date += (char) endtransactdttm[3];
                            end_date += "/";
                            end_date += "20" + (char) endtransactdttm[0];
                            end_date += (char) endtransactdttm[1];

                            end_time += (char) endtransactdttm[6];
                            end_time += (char) endtransactdttm[7];
                            end_time += ":";
                            end_time += (char) endtransactdttm[8];
                            end_time += (char) endtransactdttm[9];
                            end_time += ":";
                            end_time += (char) endtransactdttm[10];
                            end_time += (char) endtransactdttm[11];
                            receipt.end_date = end_date;
                            receipt.end_time = end_time;
                        } else {
                            String[] dateArray = formatteddDate.split(" ");
                            receipt.end_date = dateArray[0];
                            receipt.end_time = dateArray[1];
                        }
                    }
                    countData++;
                }
            }

            char[] recondata = new char[3000];
            int cardSchemIndex = 0;
            int cardschemecount = 0;
            ArrayList reconDataList = new ArrayList();
            for (int i = indexOfCardSchemes; i < ECRData.length; i++) {
                if (i == indexOfCardSchemes) {
                    // The byte at indexOfCardSchemes is read as a raw binary count of scheme
                    // groups, not as an ASCII digit.
                    cardschemecount = ECRData[i];
                }
                recondata[cardSchemIndex] = (char) ECRData[i];
                cardSchemIndex++;
            }            
            // Scheme totals are decoded only for response code "500" or "501", or message ID "SNA"
            // or "RUN", and only when the count is 1 to 9; a negative byte fails the range.
            if ((responseField.response_code.equals("501") || responseField.response_code.equals("500") || MSGID.equals("SNA") || MSGID.equals("RUN")) && cardschemecount > 0 && cardschemecount < 10) {
                int countWithData = 0;
                int countGroupSeparator = 0;
                int startIndex = indexOfCardSchemes + 1;
                // Groups start after the count byte and end at FS. Parsing stops once
                // cardschemecount non-empty groups have been read, ignoring any further bytes.
                for (int i = startIndex; i < ECRData.length; i++) {
                    if (countGroupSeparator == cardschemecount) {
                        break;
                    }
                    if (ECRData[i] == 0x1C) {

                        if (countWithData > 0) {
                            //process next to get card scheme details
                            ReconData rec = new ReconData();
                            // Each group begins with a 2-character scheme code and a 2-character
                            // transaction flag. Known codes get fixed English and Arabic names;
                            // unknown ones leave those names unset.
                            int lengthOfShortCardScheme = 2;
                            int indexToStartCopy = i - countWithData;
                            int indexStartTransactionFlag = (i - countWithData) + 2;
                            rec.card_scheme_short_name = new String(copyOfRange(ECRData, indexToStartCopy, indexToStartCopy + lengthOfShortCardScheme));
                            rec.transaction_flag = new String(copyOfRange(ECRData, indexStartTransactionFlag, indexStartTransactionFlag + lengthOfShortCardScheme));
                            if (rec.card_scheme_short_name.equals("P1")) {
                                rec.card_scheme_ar = "مدى";
                                rec.card_scheme_en = "mada";
                            } else if (rec.card_scheme_short_name.equals("MC")) {
                                rec.card_scheme_ar = "ماستر كارد";
                                rec.card_scheme_en = "MASTERCARD";
                            } else if (rec.card_scheme_short_name.equals("VC")) {
                                rec.card_scheme_ar = "فيزا";
                                rec.card_scheme_en = "VISA";
                            } else if (rec.card_scheme_short_name.equals("DM")) {
                                rec.card_scheme_ar = "مايسترو";
                                rec.card_scheme_en = "MAESTRO";
                            } else if (rec.card_scheme_short_name.equals("AX")) {
                                rec.card_scheme_ar = "امركان اكسبرس";
                                rec.card_scheme_en = "AMERICAN EXPRESS";
                            } else if (rec.card_scheme_short_name.equals("UP")) {
                                rec.card_scheme_ar = "يونيون باي";
                                rec.card_scheme_en = "UNION PAY";
                            } else if (rec.card_scheme_short_name.equals("GN")) {
                                rec.card_scheme_ar = "الشبكة الخليجية";
                                rec.card_scheme_en = "GCCNET";
                            } else if (rec.card_scheme_short_name.equals("DC")) {
                                rec.card_scheme_ar = "دسكفر";
                                rec.card_scheme_en = "DISCOVER";
                            }

                            // Flag "NO" means an empty group with fixed labels. Any other flag
                            // means the group carries totals, which getValuesCardSchemeValue reads
                            // from the group start.
                            if (rec.transaction_flag.equals("NO")) {
                                rec.transaction_flag_en = "<NO TRANSACTIONS>";
                                rec.transaction_flag_ar = "<لايوجد عمليات>";
                            } else {
                                rec.transaction_flag_en = "";
                                rec.transaction_flag_ar = "";
                                rec = getValuesCardSchemeValue(rec, ECRData, countWithData, i, MSGID);
                            }

                            countGroupSeparator++;
                            countWithData = 0;
                            reconDataList.add(rec);
                        }
                    } else {
                        countWithData++;
                    }
                }
                //end of combined card scheme
            }

            // Results go into the shared response seen by the waiting caller, not into
            // ecrResponse.
            response.status = STATUS_OK;
            response.responseField = responseField;
            response.receipt = receipt;
            response.reconDatax = reconDataList;
            return ecrResponse;
        } else {
            ecrResponse = null;
            return ecrResponse;
        }

    }

    /**
     * get values for recon
     *
     */
    private static ReconData getValuesCardSchemeValue(ReconData rec, byte[] ECRData, int countWithData, int index, String MSGID) {
        // Reads fixed-width fields starting two bytes after the group start. Each amount is 6
        // bytes decoded by formatAmount and each count is 2 bytes decoded by formatCount. For
        // "REC", an extra 36-byte block of eight totals comes first (6+2+6+2+6+6+2+6), shifting
        // everything after it.
        int indexToStart = (index - countWithData);
        indexToStart += 2;

        if (MSGID.equals("REC")) {
            rec.mada_total_db = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
            indexToStart += 6;
            rec.mada_total_db_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
            indexToStart += 2;

            rec.mada_total_cr = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
            indexToStart += 6;
            rec.mada_total_cr_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
            indexToStart += 2;

            rec.mada_total_cashback = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
            indexToStart += 6;
            rec.mada_total_cashadvance = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
            indexToStart += 6;

            rec.mada_auth_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
            indexToStart += 2;
            rec.mada_totals = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
            indexToStart += 6;
        }

        // The pos_ totals follow in the same 36-byte order, then six 8-byte amount and count
        // pairs: 84 bytes from the start offset in all, or 120 for "REC". Past the end of the
        // data, copyOfRange yields zeros, which become "0.00" and "0".
        rec.pos_total_db = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_total_db_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;

        rec.pos_total_cr = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_total_cr_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;

        rec.pos_total_cashback = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_total_cashadvance = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;

        rec.pos_auth_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;
        rec.pos_totals = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;

        rec.pos_details_purchase_off = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_details_purchase_off_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;

        rec.pos_details_purchase_on = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_details_purchase_on_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;

        rec.pos_details_cashback = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_details_cashback_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;

        rec.pos_details_reversal = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_details_reversal_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;

        rec.pos_details_refund = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_details_refund_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        indexToStart += 2;

        rec.pos_details_completion = formatAmount(copyOfRange(ECRData, indexToStart, indexToStart + 6));
        indexToStart += 6;
        rec.pos_details_completion_count = formatCount(copyOfRange(ECRData, indexToStart, indexToStart + 2));
        return rec;
    }

    /**
     * Treats the bytes as packed decimal: each byte becomes two hex digits, and the result is read
     * as a number of hundredths. For example, 00 00 00 01 50 00 gives "000000015000", then 15000,
     * then "150.00". A value of 5 gives "0.05" and 45 gives "0.45". All-zero or empty input
     * returns "0.00"; a nibble above 9 yields a letter, and Long.parseLong throws
     * NumberFormatException.
     */
    private static String formatAmount(byte[] data) {
        String amount = "";
        if (isResultOk(data)) {
            for (byte b : data) {
                amount += String.format("%02x", b);
            }
            long amountValue = Long.parseLong(amount);
            String mAmount = String.valueOf(amountValue);

            int length = mAmount.length();
            if (length > 0) {
                if (length == 1) {
                    amount = "0.0" + amount.substring(amount.length() - 1, amount.length());
                } else if (length == 2) {
                    amount = "0." + mAmount.substring(0, 2);
                } else {
                    // DecimalFormat uses the default locale's decimal separator, so the point may
                    // differ from the "." used by the shorter branches.
                    DecimalFormat decimalFormat = new DecimalFormat("#.00");
                    amount = decimalFormat.format(amountValue / 100.0);
                }
            }
        } else {
            amount = "0.00";
        }
        return amount;
    }

    /**
     * True when at least one byte is non-zero. It is false for all-zero data and, since 0 of 0
     * bytes match, also for an empty array.
     */
    private static boolean isResultOk(byte[] eCRData) {
        int size = 0;
        int sizeData = eCRData.length;
        for (byte b : eCRData) {
            if (b == 0x00) {
                size++;
            }
        }
        if (size == sizeData) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Prints the bytes as hex digits with leading zero bytes dropped: the first non-zero byte has
     * no padding and later ones have two digits. For example, 00 12 gives "12", 01 05 gives "105",
     * and all zeros give "0".
     */
    private static String formatCount(byte[] data) {
        String count = "";
        int hasCount = 0;
        for (byte b : data) {
            if (b != 0 || hasCount > 0) {
                hasCount++;
                count += String.format(hasCount == 1 ? "%x" : "%02x", b);
            }
        }
        if (hasCount == 0) {
            return "0";
        } else {
            return count;
        }

    }

    /**
     * Replies with a lone ACK (0x06) on the current link; readData calls it for each long reply it
     * accepts.
     */
    private static void sendACK() {
        byte[] ACK = new byte[1];
        ACK[0] = 0x06;
        System.out.print("RESPONSE RECEIVED. SENDING  ACK TO TERMINAL ");
        createLogText("RESPONSE RECEIVED FROM DEVICE. SENDING  ACK TO TERMINAL ");
        writeData(ACK);
    }

    /**
     * Parses a transaction reply and fills the shared response, then clears isProcessing to
     * release the waiting caller. The header after byte 6 is split on FS up to the first GS, and
     * the status follows from the response code. If a GS exists, the bytes from it onward become
     * bilingual receipt fields. An exception escaping before the end leaves the caller waiting
     * until the timeout thread clears isProcessing.
     */
    private static void formatResponse(byte[] responseBuffer) {
        int counterData = 0;
        int counterReceiptData = 0;
        int count = 0;
        byte[] response_code = new byte[0];
        byte[] ecr_no = new byte[0];
        byte[] ecr_receipt = new byte[0];
        byte[] amount = new byte[0];
        byte[] card_no = new byte[0];
        byte[] card_type = new byte[0];
        byte[] auth = new byte[0];
        byte[] txt_date = new byte[0];
        byte[] txt_time = new byte[0];
        byte[] RRN = new byte[0];
        byte[] TID = new byte[0];
        byte[] card_expire = new byte[0];
        byte[] card_data_input_type = new byte[0];

        // Bytes 1 to 3 hold the message ID. It changes the header layout only for "REF", where one
        // extra field comes before the card input type.
        byte[] msgIdArry = copyOfRange(responseBuffer, 1, 4);
        String msgId = new String(msgIdArry);
        System.out.print("Data received : ");
        for (int x = 0; x < responseBuffer.length; x++) {
            // Bytes 0 to 6 are skipped. A field is stored only when an FS follows it, so empty
            // fields do not advance counterReceiptData, and bytes between the last FS and the GS
            // are not stored.
            if (x > 6) {
                byte d = responseBuffer[x];
                if (d == 0x1C) {
                    if (counterData > 0) {
                        switch (counterReceiptData) {
                            case 0://Response Code  
                                response_code = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 1://Ecr No   
                                ecr_no = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 2://Receipt     
                                ecr_receipt = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 3://Amount   
                                amount = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 4://CardNo  
                                card_no = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 5://Card Exp     
                                card_expire = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 6://Card Type    
                                card_type = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 7:  //Auth    
                                auth = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 8: //TXTDATE
                                txt_date = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 9: //TXT TIME
                                txt_time = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 10: //RRN
                                RRN = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 11: //TID
                                TID = copyOfRange(responseBuffer, x - counterData, x);
                                counterReceiptData++;
                                break;
                            case 12: //Card_data_input_type
                                if (msgId.equals("REF")) {
                                    counterReceiptData++;
                                } else {
                                    card_data_input_type = copyOfRange(responseBuffer, x - counterData, x);
                                    counterReceiptData++;
                                }
                                break;
                            case 13: //Card_data_input_type for REF
                                if (msgId.equals("REF")) {
                                    card_data_input_type = copyOfRange(responseBuffer, x - counterData, x);
                                    counterReceiptData++;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                        counterData = 0;
                    }

                } else if (d == 0x1D) {
                    // The first GS ends the header; its position is kept as the start of the
                    // receipt section and the scan stops there.
                    count = x;
                    break;
                } else {
                    counterData++;
                }

            }
        }

        String sAmount = "";
        if (amount.length > 0) {
            // The amount is digits in hundredths: "000000001500" parses to 1500 and is shown as
            // "15.00", while 5 gives "0.05" and 50 gives "0.50". A non-numeric amount makes
            // Integer.parseInt throw.
            int amountValue = Integer.parseInt(new String(amount));
            if (String.valueOf(amountValue).length() == 1) {
                sAmount = "0.0" + amountValue;
            } else if (String.valueOf(amountValue).length() == 2) {
                sAmount = "0." + amountValue;
            } else {
                String amountText = String.valueOf(amountValue);
                sAmount = amountText.substring(0, amountText.length() - 2) + "." + amountText.substring(amountText.length() - 2, amountText.length());
            }
        }

        response.setResponseField(new ResponseField());
        response.getResponseField().response_code = new String(response_code);
        response.getResponseField().ecr_no = new String(ecr_no);
        response.getResponseField().ecr_receipt = new String(ecr_receipt);
        response.getResponseField().amount = sAmount;
        response.getResponseField().card_no = new String(card_no);
        response.getResponseField().card_type = new String(card_type);
        response.getResponseField().auth = new String(auth);
        response.getResponseField().txt_date = new String(txt_date);
        response.getResponseField().txt_time = new String(txt_time);
        response.getResponseField().RRN = new String(RRN);
        response.getResponseField().TID = new String(TID);
        response.getResponseField().card_expire = new String(card_expire);
        // For a response code containing "CAN", several values come from the neighbouring slot:
        // txt_date from auth, txt_time from txt_date, and TID from RRN. Card type and auth become
        // "CANCEL", RRN is emptied, and the amount is the raw digits without a decimal point.
        if (response.getResponseField().response_code.indexOf("CAN") > -1) {
            response.getResponseField().ecr_no = new String(ecr_no);
            response.getResponseField().ecr_receipt = new String(ecr_receipt);
            response.getResponseField().amount = new String(amount);
            response.getResponseField().card_no = new String(card_no);
            response.getResponseField().card_type = "CANCEL";
            response.getResponseField().auth = "CANCEL";
            response.getResponseField().txt_date = new String(auth);
            response.getResponseField().txt_time = new String(txt_date);
            response.getResponseField().RRN = "";
            response.getResponseField().TID = new String(RRN);
            response.getResponseField().card_expire = new String(card_expire);
        }
        if (card_data_input_type.length > 0) {
            response.getResponseField().card_data_input_type = card_data_input_type[0];
        }

        //for status
        String codeText = new String(response_code);
        // Checked in order: a code containing "NA" gives COMMUNICATION_FAILURE (3), then "CAN"
        // gives CANCELLED_OR_TIMEOUT (2), and anything else gives STATUS_OK (1).
        response.status = codeText.indexOf("NA") > -1 ? COMMUNICATION_FAILURE : (codeText.indexOf("CAN") > -1 ? CANCELLED_OR_TIMEOUT : STATUS_OK);

        if (count > 0) {
            response.setReceipt(new Receipt());
            // The receipt section runs from the GS to the end of the buffer array, so it includes
            // the ETX, the LRC and any bytes after them.
            byte[] receipt_data = copyOfRange(responseBuffer, count, responseBuffer.length);
            response.getReceipt().receipt_data = receipt_data;
            Receipt receipt = response.getReceipt();
            ArrayList dataReceipt = new ArrayList();
            int counter = 0;
            byte[] tempData = new byte[400];
            // Each non-empty run between GS or ETX bytes becomes one list entry. A run after the
            // last GS or ETX is never added, so the LRC and trailing buffer bytes are dropped.
            for (int i = 0; i < receipt_data.length; i++) {
                if (receipt_data[i] == 0x1D || receipt_data[i] == 0x03) {
                    if (counter > 0) {
                        if (counter > 1) {
                            tempData = copyOfRange(receipt_data, i - counter, i);
                        } else {
                            tempData = copyOfRange(receipt_data, i - counter, i);
                        }
                        dataReceipt.add(tempData);
                        tempData = new byte[400];
                        counter = 0;
                    }
                } else {
                    counter++;
                }
            }

            byte[] retailer = new byte[0];
            byte[] start_dttm = new byte[0];
            byte[] EID_Data = new byte[0];
            byte[] card_scheme = new byte[0];
            byte[] txn_type = new byte[0];
            byte[] card_details = new byte[0];
            byte[] amount_receipt = new byte[0];
            byte[] cashback = new byte[0];
            byte[] response_cd = new byte[0];
            byte[] response_txt = new byte[0];
            byte[] copy_receipt = new byte[0];
            byte[] emv_data = new byte[0];
            byte[] auth_code_receipt = new byte[0];
            byte[] end_date_time_receipt = new byte[0];
            byte[] campaign_message = new byte[0];

            // The first nine entries have fixed meanings by position; from entry 9 onward the
            // layout depends on the receipt response code.
            for (int i = 0; i < dataReceipt.size(); i++) {
                byte[] bytesData = (byte[]) dataReceipt.get(i);
                switch (i) {
                    case 0: //retailer
                        retailer = bytesData;
                        break;
                    case 1: //start date time
                        start_dttm = bytesData;
                        break;
                    case 2: //EID_Data
                        EID_Data = bytesData;
                        break;
                    case 3: //card scheme
                        card_scheme = bytesData;
                        break;
                    case 4: //txn type
                        txn_type = bytesData;
                        break;
                    case 5: //card detail
                        card_details = bytesData;
                        break;
                    case 6: //amount
                        amount_receipt = bytesData;
                        break;
                    case 7: //cashback amount
                        cashback = bytesData;
                        break;
                    case 8: //response code
                        response_cd = bytesData;
                        break;
                    default:
                        break;
                }
            }

            String res = new String(response_cd);

            // Code "1": entry 9 is the response text. Entry 10 is either a signature marker of up
            // to 3 characters, whose first and third characters pick the signature lines, or the
            // auth code itself.
            if (res.equals("1")) {
                int indexToGet = 0;
                for (int i = 0; i < dataReceipt.size(); i++) {
                    byte[] bytesData = (byte[]) dataReceipt.get(i);
                    switch (i) {
                        case 9: //response txt
                            response_txt = bytesData;
                            break;
                        case 10: //auth code or signature
                            if (bytesData.length <= 3) {
                                String sign = new String(bytesData);
                                char char1 = sign.charAt(0);
                                char char2 = sign.charAt(2);
                                try {
                                    if (char1 == '0') {
                                        receipt.signature_text1_ar = new String("             \u00c7\u00e4\u00d9\u00e5\u00ea\u00e4 \u00ea\u00e8\u00e2\u00d9 \u00c8\u00c7\u00e4\u00c7\u00d3\u00e1\u00e4".getBytes(), "ISO8859_6");
                                        receipt.signature_text1_en = "CUSTOMER SIGN BELOW             ";
                                    } else if (char1 == '6') {
                                        receipt.signature_text1_ar = new String("             \u00c7\u00e4\u00ca\u00c7\u00cc\u00d1 \u00ea\u00e8\u00e2\u00d9 \u00c8\u00c7\u00e4\u00c7\u00d3\u00e1\u00e4".getBytes(), "ISO8859_6");
                                        receipt.signature_text1_en = "RETAILER SIGN BELOW             ";
                                    }

                                    if (char2 == '1') {
                                        receipt.signature_text2_ar = new String("     \u00c3\u00e8\u00c7\u00e1\u00e2 \u00d9\u00e4\u00e9 \u00c7\u00e4\u00ce\u00d5\u00e5 \u00e5\u00e6 \u00cd\u00d3\u00c7\u00c8\u00ea \u00e4\u00e4\u00e5\u00c8\u00e4\u00da      ".getBytes(), "ISO8859_6");
                                        receipt.signature_text2_en = "     DEBIT MY ACCOUNT FOR THE AMOUNT      ";
                                    } else if (char2 == '2') {
                                        receipt.signature_text2_ar = new String("    \u00c3\u00e8\u00c7\u00e1\u00e2 \u00d9\u00e4\u00e9 \u00c5\u00d6\u00c7\u00e1\u00c9 \u00c7\u00e4\u00e5\u00c8\u00e4\u00da \u00e4\u00cd\u00d3\u00c7\u00c8\u00c7 \u00e4\u00d9\u00e5\u00ea\u00e4   ".getBytes(), "ISO8859_6");
                                        receipt.signature_text2_en = "  CREDIT CUSTOMER ACCOUNT FOR THE AMOUNT  ";
                                    }

                                } catch (Exception e) {
                                }
                                // With a signature marker, the auth code is the next entry, and
                                // indexToGet moves two places so the later entries shift by one.
                                auth_code_receipt = (byte[]) dataReceipt.get(i + 1);
                                indexToGet = i + 2;
                            } else {
                                indexToGet = i + 1;
                                auth_code_receipt = (byte[]) dataReceipt.get(i);
                            }
                            break;

                        case 11: //end date time                    
                            // Entries 11 to 14 are read at indexToGet rather than i. A missing
                            // campaign message is caught and left empty.
                            end_date_time_receipt = (byte[]) dataReceipt.get(indexToGet);
                            indexToGet++;
                            break;
                        case 12: //copy receipt                    
                            copy_receipt = (byte[]) dataReceipt.get(indexToGet);
                            indexToGet++;
                            break;
                        case 13: //emv data                    
                            emv_data = (byte[]) dataReceipt.get(indexToGet);
                            indexToGet++;
                            break;
                        case 14: //campaignmessage                    
                            try {
                                campaign_message = (byte[]) dataReceipt.get(indexToGet);
                            } catch (IndexOutOfBoundsException ioex) {
                            }
                            indexToGet++;
                            break;
                        default:
                            break;
                    }
                }

            } else if (res.equals("2")) {
                // Code "2" has no signature choice: entries 9 to 13 are response text, auth code,
                // end time, copy flag and EMV data.
                for (int i = 0; i < dataReceipt.size(); i++) {
                    byte[] bytesData = (byte[]) dataReceipt.get(i);
                    switch (i) {
                        case 9: //response txt
                            response_txt = bytesData;
                            break;
                        case 10: //auth code
                            auth_code_receipt = bytesData;
                            break;
                        case 11: //end date time                    
                            end_date_time_receipt = bytesData;
                            break;
                        case 12: //copy receipt                    
                            copy_receipt = bytesData;
                            break;
                        case 13: //emv data                    
                            emv_data = bytesData;
                            break;

                        default:
                            break;
                    }
                }

            } else if (res.equals("3")) {
                // Code "3" has no auth code or end time; entry 10 is skipped, and the copy flag
                // and EMV data sit at 11 and 12.
                for (int i = 0; i < dataReceipt.size(); i++) {
                    byte[] bytesData = (byte[]) dataReceipt.get(i);
                    switch (i) {
                        case 9: //response txt
                            response_txt = bytesData;
                            break;
                        case 11: //copy receipt                    
                            copy_receipt = bytesData;
                            break;
                        case 12: //emv data                    
                            emv_data = bytesData;
                            break;
                        default:
                            break;
                    }
                }

            } else if (res.equals("4")) {
                // Code "4" starts with the end time at entry 9, followed by the copy flag and EMV
                // data.
                for (int i = 0; i < dataReceipt.size(); i++) {
                    byte[] bytesData = (byte[]) dataReceipt.get(i);
                    switch (i) {
                        case 9: //end date time
                            end_date_time_receipt = bytesData;
                            break;
                        case 10: //copy receipt                    
                            copy_receipt = bytesData;
                            break;
                        case 11: //emv data                    
                            emv_data = bytesData;
                            break;
                        default:
                            break;
                    }
                }

            }

            //other data processing
            byte[] arab_merchant = copyOfRange(retailer, 0, 31);
            // The retailer entry is sliced at fixed 32-byte line offsets: merchant, address and
            // city, each with an Arabic and a Latin line. A short entry yields zero bytes through
            // copyOfRange.
            byte[] merchant = copyOfRange(retailer, 32, 63);
            byte[] arab_address = copyOfRange(retailer, 64, 95);
            byte[] address = copyOfRange(retailer, 96, 127);
            byte[] city_arab = copyOfRange(retailer, 128, 159);
            byte[] city = copyOfRange(retailer, 160, 191);
            // Arabic lines are decoded as ISO8859_6 and the Latin ones with the platform default
            // charset.
            try {
                //receipt start
                receipt.arab_merchant = new String(arab_merchant, "ISO8859_6");
                receipt.merchant = new String(merchant);
                receipt.arab_address = new String(arab_address, "ISO8859_6");
                receipt.address = new String(address);
                receipt.city_arab = new String(city_arab, "ISO8859_6");
                receipt.city = new String(city);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The start stamp YYMMDDhhmmss is rearranged through a ";"-joined string into
            // DD/MM/20YY and hh:mm:ss. With a short or missing entry, copyOfRange supplies NUL
            // characters instead of throwing.
            String txndatetime = "20" + new String(copyOfRange(start_dttm, 0, 6)) + ";" + new String(copyOfRange(start_dttm, 6, 12));
            String[] txndatetimeArray = txndatetime.split(";");
            receipt.start_date = txndatetimeArray[0].substring(6, 8) + "/" + txndatetimeArray[0].substring(4, 6) + "/" + txndatetimeArray[0].substring(0, 4);
            receipt.start_time = txndatetimeArray[1].substring(0, 2) + ":" + txndatetimeArray[1].substring(2, 4) + ":" + txndatetimeArray[1].substring(4, 6);

            // Same fixed-offset layout as the details block in parseReconResponse: bank 4 bytes,
            // MID 12, TID 16 starting at 19, MCC 4, STAN 6, software version 6, RRN 12.
            receipt.bank = new String(copyOfRange(EID_Data, 0, 4));
            receipt.MID = new String(copyOfRange(EID_Data, 4, 16));
            receipt.TID = new String(copyOfRange(EID_Data, 19, 35));
            receipt.MCC = new String(copyOfRange(EID_Data, 35, 39));
            receipt.STAN = new String(copyOfRange(EID_Data, 39, 45));
            receipt.SW_VER = new String(copyOfRange(EID_Data, 45, 51));
            receipt.RRN = new String(copyOfRange(EID_Data, 51, 63));

            // Card Scheme
            String cs = new String(card_scheme);
            try {
                // Schemes are detected by substring in a fixed order, so the first match wins. The
                // English name is the field minus its first two characters, except that "AX" sets
                // only the Arabic name. A field containing "SPAN" then overrides both names.
                if (cs.indexOf("P1") > -1 || cs.indexOf("mada") > -1 || cs.indexOf("MADA") > -1) {
                    receipt.card_scheme_ar = new String("\u00e5\u00cf\u00e9".getBytes(), "ISO8859_6");
                    receipt.card_scheme_en = cs.substring(2, cs.length());
                } else if (cs.indexOf("MC") > -1 || cs.indexOf("MASTERCARD") > -1) {
                    receipt.card_scheme_ar = new String("\u00e5\u00c7\u00d3\u00ca\u00d1 \u00e3\u00c7\u00d1\u00cf".getBytes(), "ISO8859_6");
                    receipt.card_scheme_en = cs.substring(2, cs.length());
                } else if (cs.indexOf("VC") > -1 || cs.indexOf("VISA") > -1) {
                    receipt.card_scheme_ar = new String("\u00e1\u00ea\u00d2\u00c7".getBytes(), "ISO8859_6");
                    receipt.card_scheme_en = cs.substring(2, cs.length());
                } else if (cs.indexOf("DM") > -1 || cs.indexOf("MAESTRO") > -1) {
                    receipt.card_scheme_ar = new String("\u00e5\u00c7\u00ea\u00d3\u00ca\u00d1\u00e8".getBytes(), "ISO8859_6");
                    receipt.card_scheme_en = cs.substring(2, cs.length());
                } else if (cs.indexOf("AX") > -1) {
                    receipt.card_scheme_ar = new String("\u00c7\u00e5\u00d1\u00e3\u00c7\u00e6 \u00c7\u00e3\u00d3\u00c8\u00d1\u00d3".getBytes(), "ISO8859_6");
                } else if (cs.indexOf("UP") > -1) {
                    receipt.card_scheme_ar = new String("\u00ea\u00e8\u00e6\u00ea\u00e8\u00e6 \u00c8\u00c7\u00ea".getBytes(), "ISO8859_6");
                    receipt.card_scheme_en = cs.substring(2, cs.length());
                }

                if (cs.indexOf("SPAN") > -1) {
                    receipt.card_scheme_ar = new String("\u00c7\u00e4\u00d4\u00c8\u00e3\u00c9 \u00c7\u00e4\u00d3\u00d9\u00e8\u00cf\u00ea\u00c9 \u00e4\u00e4\u00e5\u00cf\u00e1\u00e8\u00d9\u00c7\u00ca".getBytes(), "ISO8859_6");
                    receipt.card_scheme_en = "MADA";
                }

                // When the English name is an empty string, the whole field is used; any exception
                // in this block is swallowed and leaves the names as they were.
                if (receipt.card_scheme_en.equals("")) {
                    receipt.card_scheme_en = new String(card_scheme);
                }
            } catch (Exception e) {
            }
            response.receipt.card_detail = new String(card_details);

            //transaction type
            try {
                // Transaction type codes "1", "2" and "6" set the type and amount captions; other
                // codes leave them untouched.
                String txtype = new String(txn_type);
                if (txtype.equals("1")) {
                    receipt.transaction_type_ar = new String("\u00d4\u00d1\u00c7\u00c1".getBytes(), "ISO8859_6");
                    receipt.transaction_type_en = "PURCHASE";
                    receipt.transaction_typetxt_ar = new String("\u00e5\u00c8\u00e4\u00da \u00c7\u00e4\u00d4\u00d1\u00c7\u00c1".getBytes(), "ISO8859_6");
                    receipt.transaction_typetxt_en = "PURCHASE AMOUNT";
                } else if (txtype.equals("2")) {
                    receipt.transaction_type_ar = new String("\u00c5\u00d3\u00ca\u00d1\u00cf\u00c7\u00cf".getBytes(), "ISO8859_6");
                    receipt.transaction_type_en = "REFUND";
                    receipt.transaction_typetxt_ar = new String("\u00e5\u00c8\u00e4\u00da \u00c7\u00e4\u00e5\u00d3\u00ca\u00d1\u00cf".getBytes(), "ISO8859_6");
                    receipt.transaction_typetxt_en = "REFUND AMOUNT";
                } else if (txtype.equals("6")) {
                    receipt.transaction_type_ar = new String("\u00d4\u00d1\u00c7\u00c1 \u00e5\u00d9 \u00e5\u00c8\u00e4\u00da \u00e6\u00e2\u00cf\u00ea".getBytes(), "ISO8859_6");
                    receipt.transaction_type_en = "PURCHASE WITH NAQD";
                    receipt.transaction_typetxt_ar = new String("\u00e5\u00c8\u00e4\u00da \u00c7\u00e4\u00c5\u00cc\u00e5\u00c7\u00e4\u00ea".getBytes(), "ISO8859_6");
                    receipt.transaction_typetxt_en = "TOTAL AMOUNT";
                }
            } catch (Exception e) {
            }

            try {
                //amount
                receipt.transaction_en = "SAR " + response.getResponseField().amount;
                String arab_amnt = convertNumToArabic(response.getResponseField().amount);
                receipt.transaction_ar = arab_amnt + new String("\u00d1\u00ea\u00c7\u00e4 ".getBytes(), "ISO8859_6");
            } catch (Exception e) {
            }

            // Cashback is formatted like the header amount, in hundredths with the point before
            // the last two digits, only for the type whose English caption contains "NAQD".
            if (receipt.transaction_type_en.indexOf("NAQD") > -1) {
                String cAmount = "";
                int cAmountValue = Integer.parseInt(new String(cashback));
                if (String.valueOf(cAmountValue).length() == 1) {
                    cAmount = "0.0" + cAmountValue;
                } else if (String.valueOf(cAmountValue).length() == 2) {
                    cAmount = "0." + cAmountValue;
                } else {
                    String cbk = String.valueOf(cAmountValue);
                    cAmount = cbk.substring(0, cbk.length() - 2) + "." + cbk.substring(cbk.length() - 2, cbk.length());
                }
                try {
                    //cash back amount
                    receipt.cashback_amount_en = "SAR " + cAmount;
                    String cAmountArab = convertNumToArabic(cAmount);
                    receipt.cashback_amount_ar = cAmountArab + new String("\u00d1\u00ea\u00c7\u00e4 ".getBytes(), "ISO8859_6");
                } catch (Exception e) {
                }
            }

            //response status
            String rsp = new String(response_cd);
            try {
                // Receipt response codes "1" to "5" map to fixed captions; other codes leave them
                // unset.
                if (rsp.equals("1")) {
                    receipt.response_en = "APPROVED";
                    receipt.response_ar = new String("\u00e5\u00e2\u00c8\u00e8\u00e4\u00c9".getBytes(), "ISO8859_6");
                } else if (rsp.equals("2")) {
                    receipt.response_en = "OFFLINE APPROVED";
                    receipt.response_ar = new String("(\u00e5\u00e2\u00c8\u00e8\u00e4\u00c9(\u00c8".getBytes(), "ISO8859_6");
                } else if (rsp.equals("3")) {
                    receipt.response_en = "DECLINED";
                    receipt.response_ar = new String("\u00e5\u00d1\u00e1\u00e8\u00d6\u00c9".getBytes(), "ISO8859_6");
                } else if (rsp.equals("4")) {
                    receipt.response_en = "OFFLINE DECLINED";
                    receipt.response_ar = new String("(\u00e5\u00d1\u00e1\u00e8\u00d6\u00c9(\u00c8".getBytes(), "ISO8859_6");
                } else if (rsp.equals("5")) {
                    receipt.response_en = "ACCEPTED";
                    receipt.response_ar = new String("\u00e5\u00d3\u00ca\u00e4\u00e5\u00c9".getBytes(), "ISO8859_6");
                }
            } catch (Exception e) {
            }

            //response txt
            char rsp_text;
            if (response_txt.length > 0) {
                // Only the second character of the response text selects the verification caption,
                // "1" to "6".
                rsp_text = (char) response_txt[1];
                try {
                    if (rsp_text == '1') {
                        receipt.response_txt_en = "NO VERIFICATION REQUIRED";
                        receipt.response_txt_ar = new String("\u00e4\u00c7 \u00ea\u00ca\u00d7\u00e4\u00c8 \u00c7\u00e4\u00ca\u00cd\u00e2\u00e2".getBytes(), "ISO8859_6");
                    } else if (rsp_text == '2') {
                        receipt.response_txt_en = "CARDHOLDER VERIFIED BY SIGNATURE";
                        receipt.response_txt_ar = new String("\u00ca\u00e5 \u00c7\u00e4\u00ca\u00cd\u00e2\u00e2 \u00c8\u00ca\u00e8\u00e2\u00ea\u00d9 \u00c7\u00e4\u00d9\u00e5\u00ea\u00e4".getBytes(), "ISO8859_6");
                    } else if (rsp_text == '3') {
                        receipt.response_txt_en = "CARDHOLDER PIN VERIFIED";
                        receipt.response_txt_ar = new String("\u00ca\u00e5 \u00c7\u00e4\u00ca\u00cd\u00e2\u00e2 \u00e5\u00e6 \u00c7\u00e4\u00d1\u00e2\u00e5 \u00c7\u00e4\u00d3\u00d1\u00ea \u00e4\u00e4\u00d9\u00e5\u00ea\u00e4".getBytes(), "ISO8859_6");
                    } else if (rsp_text == '4') {
                        receipt.response_txt_en = "COMMUNICATION FAILURE";
                        receipt.response_txt_ar = new String("\u00c7\u00e4\u00d1\u00cc\u00c7\u00c1 \u00e5\u00e6 \u00c7\u00e4\u00ca\u00c7\u00cc\u00d1 \u00c7\u00e4\u00ca\u00cd\u00e2\u00e2\u00e5\u00e6\u00c7\u00e4\u00c5\u00ca\u00d5\u00c7\u00e4".getBytes(), "ISO8859_6");
                    } else if (rsp_text == '5') {
                        receipt.response_txt_en = "DECLINED";
                        receipt.response_txt_ar = new String("\u00e5\u00d1\u00e1\u00e8\u00d6\u00c9".getBytes(), "ISO8859_6");
                    } else if (rsp_text == '6') {
                        receipt.response_txt_en = "CANCELLATION";
                        receipt.response_txt_ar = new String("\u00c5\u00e4\u00da\u00c7".getBytes(), "ISO8859_6");
                    }
                } catch (Exception e) {
                }
            }

            //AUTH CODE
            if (auth_code_receipt.length > 0) {
                try {
                    // The auth code is shown as "APPROVAL CODE" plus its value, and in Arabic with
                    // its digits converted.
                    String auth_value = new String(auth_code_receipt);
                    String arab_auth_code_num = convertNumToArabic(auth_value);
                    receipt.auth_code_ar = arab_auth_code_num + new String(" \u00d1\u00e5\u00d2 \u00c7\u00e4\u00e5\u00e8\u00c7\u00e1\u00e2\u00c9".getBytes(), "ISO8859_6");
                    receipt.auth_code_en = "APPROVAL CODE " + auth_value;
                } catch (Exception e) {
                }
            }

            //end date time
            if (end_date_time_receipt.length > 0) {
                // Same YYMMDDhhmmss to DD/MM/20YY and hh:mm:ss rearrangement as the start stamp.
                String enddatettime = "20" + new String(copyOfRange(end_date_time_receipt, 0, 6)) + ";" + new String(copyOfRange(end_date_time_receipt, 6, 12));

                String[] endDateTimeArray = enddatettime.split(";");
                receipt.end_date = endDateTimeArray[0].substring(6, 8) + "/" + endDateTimeArray[0].substring(4, 6) + "/" + endDateTimeArray[0].substring(0, 4);
                receipt.end_time = endDateTimeArray[1].substring(0, 2) + ":" + endDateTimeArray[1].substring(2, 4) + ":" + endDateTimeArray[1].substring(4, 6);
            }

            //footers
            try {
                // Footers are fixed texts set on every receipt, independent of the reply content.
                receipt.footer_mada_ar = new String("      \u00d4\u00e3\u00d1\u00eb\u00c7 \u00e4\u00c7\u00d3\u00ca\u00ce\u00cf\u00c7\u00e5\u00e3\u00e5 \u00e5\u00cf\u00e9      ".getBytes(), "ISO8859_6");
                receipt.footer_mada_en = "    THANK YOU FOR USING mada    ";

                receipt.footer_rcpt_ar = new String("      \u00ea\u00d1\u00cc\u00ea \u00c7\u00e4\u00c7\u00cd\u00ca\u00e1\u00c7\u00d8 \u00c8\u00c7\u00e4\u00c7\u00ea\u00d5\u00c7\u00e4      ".getBytes(), "ISO8859_6");
                receipt.footer_rcpt_en = "     PLEASE RETAIN RECEIPT      ";
            } catch (Exception e) {
            }

            //Copies
            String copy_code = new String(copy_receipt);
            try {
                // Copy flags "1" and "2" pick two fixed captions; any other value, including an
                // empty entry, gives the duplicate caption.
                if (copy_code.equals("1")) {
                    receipt.footer_copyreceipt_ar = new String("       ** \u00e6\u00d3\u00ce\u00c9 \u00c7\u00e4\u00ca\u00c7\u00cc\u00d1 **      ".getBytes(), "ISO8859_6");
                    receipt.footer_copyreceipt_en = "       ** RETAILER COPY **      ";
                } else if (copy_code.equals("2")) {
                    receipt.footer_copyreceipt_ar = new String("       ** \u00e6\u00d3\u00ce\u00c9 \u00c7\u00e4\u00d9\u00e5\u00ea\u00e4 **      ".getBytes(), "ISO8859_6");
                    receipt.footer_copyreceipt_en = "       ** CUSTOMER COPY **       ";
                } else {
                    receipt.footer_copyreceipt_ar = new String("      ** \u00e6\u00d3\u00ce\u00c9 \u00c5\u00d6\u00c7\u00e1\u00ea\u00c9 **      ".getBytes(), "ISO8859_6");
                    receipt.footer_copyreceipt_en = "      ** DUPLICATE COPY **      ";
                }
            } catch (Exception e) {
            }

            //EMV
            if (emv_data.length > 0) {
                receipt.emv_data = new String(emv_data);
            }
            //Campaign message
            if (campaign_message.length > 0) {
                try {
                    // The campaign message is decoded as ISO8859_6.
                    receipt.campaign_message = new String(campaign_message, "ISO8859_6");
                } catch (Exception e) {
                }
            }
        }
        // Clearing isProcessing ends the wait loop in the send methods; it runs whether or not a
        // receipt section was present.
        isProcessing = false;
    }

    /**
     * Replaces ASCII digits with Arabic-Indic digits (U+0660 to U+0669) and keeps every other
     * character, so "15.00" becomes "١٥.٠٠".
     */
    private static String convertNumToArabic(String amount) {
        String amnt = "";
        for (int i = 0; i < amount.length(); i++) {
            switch (amount.charAt(i)) {
                case '0':
                    amnt += '٠';
                    break;
                case '1':
                    amnt += '١';
                    break;
                case '2':
                    amnt += '٢';
                    break;
                case '3':
                    amnt += '٣';
                    break;
                case '4':
                    amnt += '٤';
                    break;
                case '5':
                    amnt += '٥';
                    break;
                case '6':
                    amnt += '٦';
                    break;
                case '7':
                    amnt += '٧';
                    break;
                case '8':
                    amnt += '٨';
                    break;
                case '9':
                    amnt += '٩';
                    break;
                default:
                    amnt += amount.charAt(i);
                    break;
            }
        }
        return amnt;
    }

    /**
     * Sends the 4-byte status frame STX, 0x05, ETX, LRC until readData reports an ACK; the LRC is
     * 0x05 ^ 0x03 = 0x06. After any one-second wait that ends without an ACK, response.status
     * becomes TIMEOUT_SENDING_DATA (6). A later ACK does not reset it, and the reply parser sets
     * the final status.
     */
    private static boolean sendENQ() {
        createLogText("-------Sending Inquiry--------");
        int enqlrc = 0x00;
        byte[] sENQ = new byte[4];
        sENQ[0] = 0x02; //STX 
        sENQ[1] = 0x05;   //STATUS CHECK
        enqlrc ^= sENQ[1];
        sENQ[2] = 0x03; //ETX
        enqlrc ^= sENQ[2];
        sENQ[3] = (byte) enqlrc;

        // i runs from 1 to 9, so at most nine ENQs go out, about nine seconds in all, before the
        // callers check ACK_RECEIVED.
        for (int i = 1; i < 10; i++) {
            if (!ACK_RECEIVED) {
                writeData(sENQ);
                createLogText("Countdown : " + i);
                System.out.println("Countdown : " + i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                createLogText("ACK RECEIVED SUCCESS ending countdown ");
                System.out.println("ACK RECEIVED SUCCESS ending countdown");
                break;
            }

            if (!ACK_RECEIVED) {
                createLogText("TIMEOUT_SENDING_ACK");
                response.status = TIMEOUT_SENDING_DATA;
            }
        }

        try {
            createLogText("Countdown is finished!");
            return true;
        } catch (Exception ex) {
            createLogText(ex.getMessage());
            createLogText("Error in countdown ENQ");
            System.out.println("Error in countdown ENQ");
            return false;
        }
    }
    
    /**
     * Returns the names of all ports the gnu.io driver reports, in its enumeration order, with no
     * filter on port type. These names are what setPortIdentifier accepts.
     */
    public static String[] getSerialPortList() {
        createLogText("Getting serial port list");
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        java.util.ArrayList portList = Collections.list(portEnum);
        String[] serialPortList = new String[portList.size()];
        createLogText("Serial list : " + portList.size());
        for (int x = 0; x < portList.size(); x++) {
            CommPortIdentifier port = (CommPortIdentifier) portList.get(x);
            serialPortList[x] = port.getName();
        }

        return serialPortList;
    }

    public static CommPortIdentifier getPortIdentifierAU() {
        return portIdentifier;
    }

    /**
     * Looks up the named port and keeps it for initPort. If the name is unknown, the exception is
     * logged and any previously stored identifier stays in place.
     */
    public static void setPortIdentifier(String serialPort) {
        createLogText("Setting port Identifier");
        interface_type = serialPort;
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(serialPort);
            createLogText("Port Identifier : " + portIdentifier.getName());
        } catch (NoSuchPortException ex) {
            createLogText(ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void setSerialPort(SerialPort serial) {
        serialPort = serial;
    }

    public static SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Listener registered by initPort. Only DATA_AVAILABLE is handled; every other gnu.io event
     * type listed falls through to break. It runs on the driver's event thread and feeds readData.
     */
    private static class SerialPortE implements SerialPortEventListener {

        @Override
        public void serialEvent(SerialPortEvent event) {
            switch (event.getEventType()) {
                case SerialPortEvent.BI:
                case SerialPortEvent.OE:
                case SerialPortEvent.FE:
                case SerialPortEvent.PE:
                case SerialPortEvent.CD:
                case SerialPortEvent.CTS:
                case SerialPortEvent.DSR:
                case SerialPortEvent.RI:
                case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                    break;
                case SerialPortEvent.DATA_AVAILABLE:

                    try {
                        if (inputStream.available() > 0) {
                            try {
                                // The 500 ms pause lets more of a frame arrive so it is usually
                                // read in one piece; a frame still split by timing reaches
                                // readData as separate chunks.
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                System.out.print("Error Reading");
                            }
                            readBuffer = new byte[1000];
                            int numBytes = 0;
                            // Reads until nothing more is available or 1000 bytes are stored.
                            // numBytes is the total passed to readData along with the full buffer.
                            while (inputStream.available() > 0 && numBytes < readBuffer.length) {
                                numBytes += inputStream.read(readBuffer, numBytes, readBuffer.length - numBytes);
                            }
                            readData(readBuffer, numBytes);

                        } else {
                            System.out.println("No Data is available");
                        }

                    } catch (IOException ex) {
                        System.out.print("Error Reading");

                    }
            }
        }

    }

    /**
     * Appends "HH:mm:ss : message" with CRLF to logs/ECR_LOG_yyyy-MM-dd.txt, creating the folder
     * and file when missing, so each day gets its own file. The file is opened and closed on every
     * call. An IOException is printed and not rethrown, so logging never stops the caller.
     */
    private static void createLogText(String message) {

        String logMessage = "";

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dateFormatTime = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        // The path is relative to the working directory of the running process.
        String filename = "logs/ECR_LOG_" + dateFormat.format(date) + ".txt";

        try {
            File file = new File(filename);
            File folderFile = new File("logs");
            if (!folderFile.exists()) {
                folderFile.mkdir();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fr = new FileWriter(file, true);
            BufferedWriter br = new BufferedWriter(fr);

            current_time = dateFormatTime.format(date);
            logMessage = current_time + " : " + message;
            br.write(logMessage + "\r\n");
            br.close();
            fr.close();
        } catch (IOException e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
        }
    }

}
