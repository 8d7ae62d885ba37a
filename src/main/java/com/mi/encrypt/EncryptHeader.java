/*
 * Shared names of the encryption protocol's HTTP headers and the three flag values carried in
 * X-MI-XFLAG, each a distinct power of two.
 */
package com.mi.encrypt;

public class EncryptHeader {
    public static final String NAME_X_MI_XKEY = "X-MI-XKEY";
    public static final String NAME_X_MI_XFLAG = "X-MI-XFLAG";
    public static final String NAME_X_MI_XPROTOCOL = "X-MI-XPROTOCOL";
    public static final String NAME_X_MI_XVERSION = "X-MI-XVERSION";

    public static final int VALUE_REQ_1_RESP_1 = 1;
    public static final int VALUE_REQ_1_RESP_0 = 2;
    public static final int VALUE_REQ_0_RESP_0 = 4;

}
