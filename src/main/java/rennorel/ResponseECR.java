/*
 * Bundles a status code with the parsed fields, the receipt and a list of reconciliation data;
 * every field is public, so the getters and setters only mirror direct access.
 */
package rennorel;

import java.util.ArrayList;

public class ResponseECR {

    public int status;
    public ResponseField responseField;
    public Receipt receipt;
    /**
     * Raw list, so callers must cast each element.
     */
    public ArrayList reconDatax;

    public ResponseField getResponseField() {
        return responseField;
    }

    public void setResponseField(ResponseField responseField) {
        this.responseField = responseField;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }
}
