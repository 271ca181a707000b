/*
 * Stand-in for the SMS billing SDK (com.cv.sms), which is not rebuilt here.
 * It sends no SMS: every fee answers unpaid, unless a test's own call to
 * setPaid has set it paid. Nothing in the game sets it paid.
 */
package com.cv.sms;

import javax.microedition.midlet.MIDlet;

public abstract class SmsFeeApi extends MIDlet {
    private static boolean paid;

    // a test's own switch; the game never calls it
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    // "sends" the fee SMS for feeType; throws when the fee is not paid
    public void a(String smsCode, int feeType) throws Exception {
        if (!paid) {
            throw new Exception("fee " + smsCode + " (type " + feeType + ") not paid");
        }
    }

    // the price in yuan shown for a fee type: the fee type is its price
    public static String c(int feeType) {
        return String.valueOf(feeType);
    }
}
