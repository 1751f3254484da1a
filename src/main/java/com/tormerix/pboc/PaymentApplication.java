/*
 * Plain holder for one payment application's AID and label.
 */
package com.tormerix.pboc;

public class PaymentApplication {
    public String AID;
    public String label;
}
