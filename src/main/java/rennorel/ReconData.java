/*
 * Holds reconciliation totals as public text fields that all start empty, so nothing is parsed and
 * any sum or comparison needs the caller to convert. The fields come in parallel groups: each
 * mada_ total has a pos_ counterpart with the same suffix, and each pos_details_ amount sits
 * beside its own _count field.
 */
package rennorel;

public class ReconData {

    public String card_scheme_short_name = "", card_scheme_ar = "", card_scheme_en = "";
    public String transaction_flag = "", transaction_flag_ar = "", transaction_flag_en = "";
    public String mada_total_db = "", mada_total_db_count = "", mada_total_cr = "", mada_total_cr_count = "";
    public String mada_total_cashback = "", mada_total_cashadvance = "", mada_auth_count = "", mada_totals = "";
    public String pos_total_db = "", pos_total_db_count = "", pos_total_cr = "", pos_total_cr_count = "";
    public String pos_total_cashback = "", pos_total_cashadvance = "", pos_auth_count = "", pos_totals = "";
    public String pos_details_purchase_off = "", pos_details_purchase_off_count = "";
    public String pos_details_purchase_on = "", pos_details_purchase_on_count = "";
    public String pos_details_cashback = "", pos_details_cashback_count = "";
    public String pos_details_reversal = "", pos_details_reversal_count = "";
    public String pos_details_refund = "", pos_details_refund_count = "";
    public String pos_details_completion = "", pos_details_completion_count = "";
}
