/*
 * Holds the text of one receipt as public fields, most of them English and Arabic pairs that a
 * caller prints side by side, as the example does. Every string starts as empty, so a reader can
 * trim or join any field without a null check, even when it was never filled.
 */
package rennorel;

public class Receipt {

    /**
     * No initializer, so this stays null until assigned, unlike the string fields.
     */
    public byte[] receipt_data;
    public String arab_merchant = "", merchant = "", arab_address = "", address = "", city_arab = "", city = "";
    public String start_date = "", start_time = "", end_date = "", end_time = "";
    public String bank = "", MID = "", TID = "", MCC = "", STAN = "", SW_VER = "", RRN = "";
    public String card_detail = "", emv_data = "", campaign_message = "";
    public String card_scheme_ar = "", card_scheme_en = "";
    public String transaction_type_ar = "", transaction_type_en = "";
    public String transaction_typetxt_ar = "", transaction_typetxt_en = "";
    public String transaction_ar = "", transaction_en = "";
    public String cashback_amount_ar = "", cashback_amount_en = "";
    public String response_ar = "", response_en = "";
    public String response_txt_ar = "", response_txt_en = "";
    public String auth_code_ar = "", auth_code_en = "";
    public String signature_text1_ar = "", signature_text1_en = "";
    public String signature_text2_ar = "", signature_text2_en = "";
    public String footer_mada_ar = "", footer_mada_en = "";
    public String footer_rcpt_ar = "", footer_rcpt_en = "";
    public String footer_copyreceipt_ar = "", footer_copyreceipt_en = "";
}
