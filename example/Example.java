// How a POS program calls the library: check the terminal, read its TID, run a purchase and print the receipt.
// Run (see README): java -Dfile.encoding=Cp1252 -cp "target/classes:$(cat target/classpath.txt)" example/Example.java 127.0.0.1
import java.io.PrintStream;
import rennorel.ECRMain;
import rennorel.Receipt;
import rennorel.ResponseECR;
import rennorel.ResponseField;

public class Example {

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : "127.0.0.1";
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        if (!ECRMain.checkDevice(ip)) {
            out.println("The terminal does not answer at " + ip);
            return;
        }
        out.println("TID: " + ECRMain.checkDevice2(ip).trim().substring(2));

        // purchase of SAR 123.45: message id, ECR number, ECR receipt number, amount in halalas, five optional fields
        ResponseECR response = ECRMain.sendECRTransactionTCP("PUR", "001", "000123", "12345", "", "", "", "", "", ip);
        out.println("status: " + response.status);
        ResponseField field = response.getResponseField();
        out.println("response code: " + field.response_code + ", amount: " + field.amount + ", card: " + field.card_no
                + ", auth: " + field.auth + ", RRN: " + field.RRN + ", TID: " + field.TID);
        Receipt r = response.getReceipt();
        String[][] lines = {
            {r.merchant, r.arab_merchant}, {r.address, r.arab_address}, {r.city, r.city_arab},
            {r.start_date + " " + r.start_time, "TID " + r.TID + " MID " + r.MID + " STAN " + r.STAN + " RRN " + r.RRN},
            {r.card_scheme_en, r.card_scheme_ar}, {r.transaction_type_en, r.transaction_type_ar}, {r.card_detail, ""},
            {r.transaction_typetxt_en, r.transaction_typetxt_ar}, {r.transaction_en, r.transaction_ar},
            {r.response_en, r.response_ar}, {r.response_txt_en, r.response_txt_ar}, {r.auth_code_en, r.auth_code_ar},
            {r.end_date + " " + r.end_time, ""}, {r.footer_mada_en, r.footer_mada_ar}, {r.footer_rcpt_en, r.footer_rcpt_ar},
            {r.footer_copyreceipt_en, r.footer_copyreceipt_ar}, {r.campaign_message, ""}};
        for (String[] line : lines) {
            out.println(line[0].trim() + (line[1].isEmpty() ? "" : "  |  " + line[1].trim()));
        }
    }
}
