/*
 * Holds the response values as text that starts empty; card_data_input_type defaults to zero.
 */
package rennorel;

public class ResponseField {

    public String response_code = "", ecr_no = "", ecr_receipt = "", amount = "", card_no = "", card_expire = "", card_type = "";
    public String auth = "", txt_date = "", txt_time = "", RRN = "", TID = "", MID = "";
    public byte card_data_input_type;
}
